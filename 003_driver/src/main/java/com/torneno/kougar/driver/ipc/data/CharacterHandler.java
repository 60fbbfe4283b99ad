/*
 * Serializes a single Byte as one 4-byte word after its type id: the byte goes first, then three
 * zero bytes. DataHandler picks this singleton for Byte values and for type id 3 on reads, and
 * sizeValue always reports 8 bytes, 4 for the id plus 4 for the word.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.ByteBuffer;

/**
 * TYPE_CHARACTER (Characters, equivalent to <tt>char</tt> in C and
 *     <tt>byte</tt> in Java)</p>
 * {@code &lt;type id:INT32&gt; &lt;character&gt; 0 0 0}
 *
 * <p>Characters are 1 byte each. The value takes 4 bytes, so the data
 * will be padded with 0's.</p>
 */
final class CharacterHandler extends DataHandler<Byte> {

    static final CharacterHandler INSTANCE = new CharacterHandler();

    /**
     * TYPE_CHARACTER (Characters, equivalent to <tt>char</tt> in C and
     *     <tt>byte</tt> in Java)</p>
     */
    private static final int CHARACTER_TYPE_ID = 3;

    /**
     * Serialized size of a character, including its type id.
     */
    private static final int CHARACTER_SIZE = 8;

    /**
     * Build the single CharacterHandler instance.
     */
    private CharacterHandler() { super(CHARACTER_TYPE_ID); }

    Byte readValue(ByteBuffer in) {
        // The byte comes first in either byte order; the three padding bytes are skipped.
        byte b = in.get();
        in.position(in.position() + 3);
        return b;
    }

    void writeValue(ByteBuffer out, Byte b) {
        out.put(b.byteValue());
        out.put((byte)0).put((byte)0).put((byte)0);
    }

    Class<Byte> getRepresentationClass() { return Byte.class; }

    /**
     * Determine the size of the given Byte when serialized.
     *
     * @param b The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold b
     *     assuming that it will be padded out to the nearest 8 byte boundry.
     */
    int sizeValue(Byte b) { return CHARACTER_SIZE; }

}
