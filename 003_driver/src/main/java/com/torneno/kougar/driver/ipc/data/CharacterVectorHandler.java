/*
 * Serializes a byte[] as a count, the raw bytes and one trailing zero byte. MultipleHandler writes
 * the count and adds 8 bytes for the id and count to sizeAll, so a 3-byte array takes 4 + 4 + 3 +
 * 1 = 12 bytes.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.ByteBuffer;

/**
 * TYPE_CHARACTER_VECTOR (Vector of characters, equivalent to an array of
 *     char or an array of Java bytes)</p>
 * {@code &lt;type id:INT32&gt; &lt;length:INT32&gt; &lt;character:length&gt; 0}
 *
 * <p>Character vectors are a length-prefixed array of 1 byte each with a
 * mandatory 0 suffix.</p>
 */
final class CharacterVectorHandler extends MultipleHandler<byte[]> {

    static final CharacterVectorHandler INSTANCE = new CharacterVectorHandler();

    /**
     * TYPE_CHARACTER_VECTOR (Vector of characters, equivalent to
     *     an array of char)</p>
     */
    private static final int CHARACTER_VECTOR_TYPE_ID = -3;

    /**
     * Build the single CharacterVectorHandler instance.
     */
    private CharacterVectorHandler() { super(CHARACTER_VECTOR_TYPE_ID); }

    byte[] readAll(ByteBuffer in, int length) {
        byte[] array = new byte[length];
        in.get(array);
        // Consumes the terminator so the next value starts after it. The stored length, not a
        // search for 0, bounds the data, so zero bytes inside the array are read back unchanged.
        in.get();   /* skip the trailing \0 */
        return array;
    }

    int count(byte[] array) { return array.length; }

    void writeAll(ByteBuffer out, byte[] array) {
        out.put(array);
        out.put((byte)0);
    }

    Class<byte[]> getRepresentationClass() { return byte[].class; }

    /**
     * Determine the size of the given byte[] when serialized.
     *
     * @param bytes The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold
     *     bytes and the trailing 0.
     */
    int sizeAll(byte[] bytes) { return 1+bytes.length; }

}
