/*
 * Converts Strings to and from zero-terminated UTF-8 bytes, with no length prefix and no padding.
 * The static helpers getBytes and strlen are shared with SymbolVectorHandler, so a string's size
 * is always computed from the same bytes that would be written. A null String is written as just
 * the terminator.
 */
package com.torneno.kougar.driver.ipc.data;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * TYPE_SYMBOL (Symbol, equivalent to a String in Java.)<br />
 * {@code &lt;type id:INT32&gt; &lt;UTF-8 encoded String&gt; 0}<p />
 *
 * Symbols are not padded; they end at the first 0 byte.
 */
final class SymbolHandler extends DataHandler<String> {

    /**
     * Encoding that used by KDB+ when sending Strings.
     */
    final static String CHARACTER_ENCODING = "UTF-8";

    static final SymbolHandler INSTANCE = new SymbolHandler();

    /**
     * TYPE_SYMBOL (Symbol, equivalent to a String in Java.)<br />
     */
    private static final int SYMBOL_TYPE_ID = 4;

    /**
     * The 4 byte type id plus the trailing 0 byte.
     */
    private static final int SYMBOL_SIZE_OFFSET = 5;

    /**
     * Build the single SymbolHandler instance.
     */
    private SymbolHandler() { super(SYMBOL_TYPE_ID); }

    String readValue(ByteBuffer in) {
        // Searching a slice leaves the position of in unchanged; after the loop, the slice's
        // position is the byte count including the terminator. For the bytes a, b, 0 the loop
        // stops at 3, giving a length of 2. If there is no zero byte before the end, get throws
        // BufferUnderflowException.
        ByteBuffer temp = in.slice();
        /* find the terminating 0 byte */
        do {} while(temp.get() != 0);
        byte[] bytes = new byte[temp.position()-1];
        // Copies the string bytes from the original buffer, then consumes the terminator so the
        // next value starts after it.
        in.get(bytes);
        in.get(); /* skip */
        try  {
            return new String(bytes, CHARACTER_ENCODING);
        } catch (final UnsupportedEncodingException uee) {
            assert(false); /* CHARACTER_ENCODING must be supported. */
            /*
             * Fall through to decode using the system default encoding.
             */
            return new String(bytes);
        }
    }

    void writeValue(ByteBuffer out, String value) {
        final byte[] bytes = getBytes(value);
        // strlen stops at the first zero byte, so a String containing the NUL character is cut
        // there and only the part before it is written, followed by the terminator.
        out.put(bytes, 0, strlen(bytes));
        out.put((byte)0);
    }

    Class<String> getRepresentationClass() { return String.class; }

    /**
     * Determine the size of the given String when serialized.
     *
     * @param value     The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold
     *     value, its type id and the trailing 0.
     */
    int sizeValue(String value) {
        return SYMBOL_SIZE_OFFSET + strlen(getBytes(value));
    }

    /**
     * Get the bytes of the string according to the character encoding.
     */
    static byte[] getBytes(final String value) {
        try {
            return value == null ? new byte[0] : value.getBytes(CHARACTER_ENCODING);
        } catch (final UnsupportedEncodingException uee) {
            throw new AssertionError(
                new StringBuilder()
                        .append(SymbolHandler.class.getName())
                            .append(".CHARACTER_ENCODING ")
                        .append("must be UTF-8 or another universally supported encoding. ")
                            .append(CHARACTER_ENCODING)
                        .append(" not supported.")
                        .toString());
        }
    }

    /**
     * The C compatability method to get the length of a string.
     */
    static int strlen(final byte[] bytes) {
        int length = 0;
        while( length < bytes.length && bytes[length] != 0 ) {
            length++;
        }
        return length;
    }

}
