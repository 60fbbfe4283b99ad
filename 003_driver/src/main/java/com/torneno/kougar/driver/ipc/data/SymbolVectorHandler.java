/*
 * Serializes a String[] as a count followed by each string as a zero-terminated UTF-8 symbol with
 * no type id per element, by calling SymbolHandler's readValue and writeValue directly.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.ByteBuffer;

/**
 * TYPE_SYMBOL_VECTOR (Vector of symbols, equivalent to a String[] in Java.)
 * {@code &lt;type id:INT32&gt; &lt;length:INT32&gt; {&lt;symbol name&gt; 0}&#42;}
 *
 * <p>Each symbol is terminated by a 0 byte; no padding is added.</p>
 */
final class SymbolVectorHandler extends MultipleHandler<String[]> {

    static final SymbolVectorHandler INSTANCE = new SymbolVectorHandler();

    /**
     * TYPE_SYMBOL_VECTOR (Vector of symbols, equivalent to a String[] in Java.)
     */
    private static final int SYMBOL_VECTOR_TYPE_ID = -4;

    /**
     * Build the single SymbolVectorHandler instance.
     */
    private SymbolVectorHandler() { super(SYMBOL_VECTOR_TYPE_ID); }

    int count(String[] array) { return array.length; }

    String[] readAll(ByteBuffer in, final int length) {
        final String[] value = new String[length];
        final SymbolHandler symbolHandler = SymbolHandler.INSTANCE;
        for(int i=0 ; i < length ; i++)
            value[i] = symbolHandler.readValue(in);
        return value;
    }

    void writeAll(ByteBuffer out, String[] array) {
        final SymbolHandler symbolHandler = SymbolHandler.INSTANCE;
        for(final String s : array)
            symbolHandler.writeValue(out, s);
    }

    Class<String[]> getRepresentationClass() { return String[].class; }

    int sizeAll(String[] array) {
        int size = 0;
        byte[] bytes;
        for(final String value : array) {
            bytes = SymbolHandler.getBytes(value);
            // Each element costs its encoded length up to any embedded zero, plus 1 for the
            // terminator; no type id is counted because elements carry none. For {"ab", null} that
            // is 3 + 1 = 4, and sizeValue adds 8.
            size += 1 + SymbolHandler.strlen(bytes);
        }
        return size;
    }

}
