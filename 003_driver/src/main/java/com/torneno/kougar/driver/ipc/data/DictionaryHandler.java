/*
 * Serializes a List of Object[] as a count followed by each element as a full typed value. Writing
 * and sizing are passed to ListHandler, so each element is padded to 8 bytes. Reading skips the same
 * padding and rebuilds a fixed-size list backed by an array.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * TYPE_DICTIONARY (Dictionary)
 * {@code &lt;type id:INT32&gt; &lt;length:INT32&gt; (&lt;value of type&gt;)*}
 *
 * Elements are written like those of a mixed list.
 */
final class DictionaryHandler extends MultipleHandler<List<Object[]>> {

    static final DictionaryHandler INSTANCE = new DictionaryHandler();

    /**
     * TYPE_DICTIONARY (Dictionary)
     */
    private static final int DICTIONARY_TYPE_ID = 5;

    /**
     * Build the single DictionaryHandler instance.
     */
    private DictionaryHandler() { super(DICTIONARY_TYPE_ID); }


    List<Object[]> readAll(ByteBuffer in, int length) {
        Object[][] array = new Object[length][];
        for(int i=0 ; i<length ; i++) {
            // Each element is decoded by its own type id through DataHandler.read and stored as
            // Object[]. A null element is allowed, but any other type fails the cast with
            // ClassCastException.
            array[i] = DataHandler.read(in);
            in.position(in.position() + (7 & -in.position())); // skip the element's padding to 8
        }
        return Arrays.asList(array);
    }

    int count(List<Object[]> list) { return list.size(); }

    void writeAll(ByteBuffer out, List<Object[]> list) {
        // toArray hands the list's elements to ListHandler, which writes and pads them;
        // MultipleHandler.writeValue has already written the count.
        ListHandler.INSTANCE.writeAll(out, list.toArray());
    }

    @SuppressWarnings("unchecked")
    Class<List<Object[]>> getRepresentationClass() { return (Class<List<Object[]>>)(Class)List.class; }

    /**
     * Determine the size of the given List when serialized.
     *
     * @param array     The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold array
     *     assuming that each element will be padded out to the nearest 8 byte
     *     boundry.
     */
    int sizeAll(List<Object[]> array) {
        return ListHandler.INSTANCE.sizeAll(
            array.toArray(new Object[array.size()]));
    }

}
