/*
 * Serializes an Object[] as a count followed by each element as a full typed value through
 * DataHandler. After each element it pads to the next position that is a multiple of 8, and
 * reading skips to the same position. Alignment is measured from the buffer's absolute position,
 * so the writer and the reader must agree on where position 0 is.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.ByteBuffer;

/**
 * TYPE_LIST (Mixed list, equivalent to an Object[] in Java)
 * {@code &lt;type id:INT32&gt; &lt;length:INT32&gt; (&lt;value of type&gt;)*}
 *
 * <p>Each element in the list is padded to the nearest 8 byte boundry.
 */
final class ListHandler extends MultipleHandler<Object[]> {

    static final ListHandler INSTANCE = new ListHandler();

    /**
     * TYPE_LIST (Mixed list, equivalent to an Object[] in Java)
     */
    private final static int LIST_VECTOR_TYPE_ID = 0;

    /**
     * Build the single ListHandler instance.
     */
    private ListHandler() { super(LIST_VECTOR_TYPE_ID); }

    int count(Object[] array) { return array.length; }

    Object[] readAll(ByteBuffer in, int length) {
        Object[] array = new Object[length];
        for(int i=0 ; i < length ; i++) {
            array[i] = DataHandler.read(in);
            in.position(pad8(in.position()));
        }
        return array;
    }

    void writeAll(ByteBuffer out, Object[] array) {
        int n;
        for(final Object o : array) {
            DataHandler.write(out, o);
            int i = out.position();
            for( n = pad8(i); i < n ; i++ ) {
                out.put((byte)0);
            }
        }
    }

    @SuppressWarnings("unchecked")
    Class<Object[]> getRepresentationClass() { return Object[].class; }

    /**
     * Determine the size of the given Object[] when serialized.
     *
     * @param array     The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold array
     *     assuming that each element will be padded out to the nearest 8 byte
     *     boundry.
     */
    int sizeAll(Object[] array) {
        int size = 0;
        for(final Object o : array) {
            // Padding each element's size matches the written layout only while each element
            // starts aligned, which the padding in writeAll ensures.
            size += pad8(DataHandler.size(o));
        }
        return size;
    }

    private static final int PAD8_MASK = 7;
    /**
     * Round position up to the next multiple of 8.
     */
    private static int pad8(final int position) {
        // Adds the distance to the next multiple of 8; in two's complement, -position & 7 is that
        // distance. For example, 13 gives 13 + 3 = 16, and 16 gives 16 + 0 = 16, so an aligned
        // position stays the same.
        return position + (PAD8_MASK & -position);
    }

}
