/*
 * Implements the layout shared by the counted types. writeValue puts a 4-byte count and then calls
 * writeAll; readValue reads and checks the count and then calls readAll; sizeValue adds 8 bytes
 * for the type id and count to sizeAll. Subclasses supply only count, readAll, writeAll and
 * sizeAll, and these final methods fix the count-before-data order.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * This class is used as a base class for all the types that encode an
 * integer number of elements after their type identifier:</p>
 *
 * <ul>
 *     <li>TYPE_SYMBOL_VECTOR (Vector of symbols, equivalent to a String[]
 *                             in Java.)</p>
 *     <li>TYPE_CHARACTER_VECTOR (Vector of characters, equivalent to
 *                                an array of char or an array of Java bytes)</p>
 *     <li>TYPE_FLOAT_VECTOR (Vector of float, equivalent to a double[]
 *                            in Java)</p>
 *     <li>TYPE_INTEGER_VECTOR (Vector of integers, equivalent to an int[]
 *                              in Java)</p>
 *     <li>TYPE_LIST (Mixed list, equivalent to an Object[] in Java)</p>
 * </ul>
 *
 */
abstract class MultipleHandler<T> extends DataHandler<T> {

    /**
     * TYPE_xxx_VECTOR's are encoded with a 4 byte type id followed by
     * a 4 byte count.
     */
    private final static int MULTIPLE_SIZE_OFFSET = 8;

    /**
     * Create a DataHandler for the specifed type_id having
     * multiple values.
     * @param typeId The KDB type that this DataHandler will handle.
     */
    MultipleHandler(final int typeId) { super(typeId); }

    final T readValue(ByteBuffer in) {
        // The count comes straight from the wire, so it is checked before any subclass allocates
        // an array of that size.
        final int count = in.getInt();
        /* every element occupies at least one byte of the buffer */
        if (count < 0 || count > in.remaining()) {
            throw new BufferUnderflowException();
        }
        return readAll(in, count);
    }

    final void writeValue(ByteBuffer out, T values) {
        out.putInt(count(values));
        writeAll(out, values);
    }

    final int sizeValue(T values) {
        return MULTIPLE_SIZE_OFFSET + sizeAll(values);
    }

    /**
     * Count how many elements are there in the values.
     * @param values Values to be counted
     * @return The number of elements in that list.
     */
    abstract int count(T values);


    /**
     * Read values from a ByteBuffer where we already know the
     * value of the count.
     * @param in ByteBuffer to read from
     * @param count The count of values to be read.
     * @return The values read
     */
    abstract T readAll(ByteBuffer in, int count);


    /**
     * Write all the elements to a ByteBuffer. The count is written
     * beforehand by {@link #writeValue}.
     * @param out ByteBufer to be written to.
     * @param values The values to be written.
     */
    abstract void writeAll(ByteBuffer out, T values);


    /**
     * Calculate the number of bytes to serialize the given list of
     * values, not counting the type id and count.
     * @param values The values to be serialized.
     * @return Size in bytes needed to hold the entire list of valuess.
     */
    abstract int sizeAll(T values);

}
