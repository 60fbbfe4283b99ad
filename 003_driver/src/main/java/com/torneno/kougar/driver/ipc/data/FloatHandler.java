/*
 * Serializes one Double as a 4-byte zero word followed by the 8-byte value, after the 4-byte type
 * id. The zero word places the double 8 bytes after the start of the type id, so the size is
 * always 16: 4 for the id, 4 for padding and 8 for the value.
 */
package com.torneno.kougar.driver.ipc.data;

import java.nio.ByteBuffer;

/**
 * TYPE_FLOAT (Float, equivalent to a java.lang.Double)
 * {@code &lt;type id:INT32&gt; 0 0 0 0 &lt;double:64&gt;}
 *
 * <p>Doubles are preceded with 4 bytes of padding, giving 16 bytes per
 * value including the type id.</p>
 */
final class FloatHandler extends DataHandler<Double> {

    static final FloatHandler INSTANCE = new FloatHandler();

    /**
     * TYPE_FLOAT (Float, equivalent to a java.lang.Double)
     */
    private final static int FLOAT_TYPE_ID = 2;

    /**
     * Serialized size of a double, including its type id and padding.
     */
    private final static int FLOAT_SIZE = 16;

    /**
     * Build the single FloatHandler instance.
     */
    private FloatHandler() { super(FLOAT_TYPE_ID); }

    Double readValue(ByteBuffer in) {
        // Discards the 4 padding bytes; without this the double would be read 4 bytes early and
        // every value after it would be misaligned.
        in.getInt();
        return in.getDouble();
    }

    void writeValue(ByteBuffer out, Double f) {
        out.putInt(0);
        out.putDouble(f.doubleValue());
    }

    Class<Double> getRepresentationClass() { return Double.class; }

    /**
     * Determine the size of the given Double when serialized.
     *
     * @param f The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold f
     *     assuming that it will be padded out to the nearest 8 byte boundry.
     */
    int sizeValue(Double f) { return FLOAT_SIZE; }

}
