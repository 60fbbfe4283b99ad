/*
 * Serializes a double[] as its count followed by each double in order, 8 bytes apiece with no
 * padding between them. MultipleHandler handles the count and adds 8 bytes for the id and count,
 * so 3 doubles take 8 + 24 = 32 bytes.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.ByteBuffer;

/**
 * TYPE_FLOAT_VECTOR (Vector of float, equivalent to a double[] in Java)
 * {@code &lt;type id:INT32&gt; &lt;length:INT32&gt; &lt;double:64&gt;&#42;}
 *
 * Double vectors are not padded. Therefore there is no prefix or suffix,
 * and sizeAll is 8 bytes per element.
 */
final class FloatVectorHandler extends MultipleHandler<double[]> {

    static final FloatVectorHandler INSTANCE = new FloatVectorHandler();

    /**
     * The KDB type of this serializer.
     */
    private final static int FLOAT_VECTOR_TYPE_ID = -2;

    /**
     * The wire representation of a single double value.
     */
    private final static int FLOAT_VECTOR_UNIT_SIZE = 8;

    /**
     * Build the single FloatVectorHandler instance.
     */
    private FloatVectorHandler() { super(FLOAT_VECTOR_TYPE_ID); }

    int count(double[] array) { return array.length; }

    double[] readAll(ByteBuffer in, int length) {
        double[] array = new double[length];
        // MultipleHandler has already checked that length is non-negative and no larger than the
        // remaining bytes. A buffer with fewer than 8 bytes per element still throws
        // BufferUnderflowException partway through this loop.
        for(int i=0 ; i < length ; i++)
            array[i] = in.getDouble();

        return array;
    }

    void writeAll(ByteBuffer out, double[] array) {
        int i = 0;
        for(final int length = array.length ; i<length ; i++)
            out.putDouble(array[i]);
    }

    Class<double[]> getRepresentationClass() { return double[].class; }

    /**
     * Determine the size of the given double[] when serialized.
     *
     * @param array     The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold array.
     */
    int sizeAll(double[] array) { return FLOAT_VECTOR_UNIT_SIZE*array.length; }

}
