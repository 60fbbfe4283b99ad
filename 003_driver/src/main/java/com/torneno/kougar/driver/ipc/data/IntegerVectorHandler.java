/*
 * Serializes an int[] as its count and then each int, 4 bytes apiece with no padding. For example,
 * 3 ints take 8 + 12 = 20 bytes, which ListHandler pads to 24 inside a mixed list. MultipleHandler
 * handles the count.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.ByteBuffer;

/**
 * TYPE_INTEGER_VECTOR (Vector of integers, equivalent to an int[] in Java)
 *
 * {@code &lt;type id:INT32&gt; &lt;length:INT32&gt; &lt;int32&gt;&#42;}
 *
 * Integer vectors are not padded.
 */
final class IntegerVectorHandler extends MultipleHandler<int[]> {

    static final IntegerVectorHandler INSTANCE = new IntegerVectorHandler();

    /**
     * TYPE_INTEGER_VECTOR (Vector of integers, equivalent to an
     *     int[] in Java)
     */
    private final static int INTEGER_VECTOR_TYPE_ID = -1;

    /**
     * The byte size of int in kdb's line protocol.
     */
    private final static int INTEGER_VECTOR_UNIT_SIZE = 4;

    /**
     * Build the single IntegerVectorHandler instance.
     */
    private IntegerVectorHandler() { super(INTEGER_VECTOR_TYPE_ID); }

    int count(int[] array) { return array.length; }

    int[] readAll(ByteBuffer in, int length) {
        final int[] array = new int[length];
        for(int i=0 ; i < length ; i++) {
            // Values are read in the buffer's own byte order. MultipleHandler's check only ensures
            // one byte per element, so a short buffer throws BufferUnderflowException from getInt
            // partway through.
            array[i] = in.getInt();
        }

        return array;
    }

    void writeAll(ByteBuffer out, int[] vector) {
        int i = 0;
        for(final int length = vector.length ; i < length ; i++) {
            out.putInt(vector[i]);
        }
    }

    Class<int[]> getRepresentationClass() { return int[].class; }

    /**
     * Determine the size of the given int[] when serialized.
     *
     * @param array The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold
     *     array, 4 bytes per element.
     */
    int sizeAll(int[] array) { return INTEGER_VECTOR_UNIT_SIZE*array.length; }

}
