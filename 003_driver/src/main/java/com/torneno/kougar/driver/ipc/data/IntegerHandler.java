/*
 * Serializes one Integer as a plain 4-byte int right after the type id. Each value takes 8 bytes,
 * so in a mixed list the next element already starts on an 8-byte boundary and needs no padding.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.ByteBuffer;

/**
 * TYPE_INTEGER (Integer, equivalent to a java.lang.Integer)
 * {@code &lt;type id:INT32&gt; &lt;int32&gt;}
 *
 * The value follows the 4 byte type id, giving 8 bytes per value.
 */
final class IntegerHandler extends DataHandler<Integer> {

    static final IntegerHandler INSTANCE = new IntegerHandler();

    /**
     * TYPE_INTEGER (Integer, equivalent to a java.lang.Integer)
     */
    private static final int INTEGER_TYPE_ID = 1;

    /**
     * Serialized size of an integer, including its type id.
     */
    private static final int INTEGER_SIZE = 8;

    /**
     * Build the single IntegerHandler instance.
     */
    private IntegerHandler() { super(INTEGER_TYPE_ID); }

    Integer readValue(ByteBuffer in) { return in.getInt(); }

    /**
     * Unboxing needs a non-null Integer; DataHandler.write sends null to NullOrSignalHandler, so
     * it never reaches this method.
     */
    void writeValue(ByteBuffer out, Integer i) { out.putInt(i.intValue()); }

    Class<Integer> getRepresentationClass() { return Integer.class; }

    /**
     * Determine the size of the given Integer when serialized.
     *
     * @param i The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold i
     *     assuming that it will be padded out to the nearest 8 byte boundry.
     */
    int sizeValue(Integer i) { return INTEGER_SIZE; }

}
