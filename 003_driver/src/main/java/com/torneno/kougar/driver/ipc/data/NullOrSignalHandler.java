/*
 * Handles null and Signal under one type id: null is four zero bytes, and a Signal is its message
 * written as a zero-terminated symbol. On read, the first byte decides which: zero means null, and
 * anything else starts a symbol that is wrapped in a new Signal.
 */
package com.torneno.kougar.driver.ipc.data;

import com.torneno.kougar.driver.exceptions.Signal;

import java.nio.ByteBuffer;

/**
 * TYPE_NULL_OR_SIGNAL (Null or Signal, when found during a read, is
 *     <tt>null</tt> or a Signal.)<br />
 * Null is written as 4 zero bytes; a Signal as its message symbol.
 */
final class NullOrSignalHandler extends DataHandler<Signal> {

    static final NullOrSignalHandler INSTANCE = new NullOrSignalHandler();

    /**
     * See {@link #getRepresentationClass()}
     */
    private final static int NULL_OR_SIGNAL_TYPE_ID = 6;

    private static final int NULL_SIZE = 8;
    /**
     * Build the single NullOrSignalHandler instance.
     */
    private NullOrSignalHandler() { super(NULL_OR_SIGNAL_TYPE_ID); }

    Signal readValue(ByteBuffer in) {
        // The mark allows the first byte to be peeked; if it is not zero, reset rewinds so the
        // symbol reader sees the first character.
        in.mark();
        if(in.get() == 0) {
            in.get(); /* skip */
            in.get(); /* skip */
            in.get(); /* skip */
            return null;
        } else {
            in.reset();
            return new Signal(SymbolHandler.INSTANCE.readValue(in));
        }
    }

    void writeValue(ByteBuffer out, Signal signal) {
        if(signal == null)
            out.putInt(0);
        else
            SymbolHandler.INSTANCE.writeValue(out, signal.getMessage());
    }

    Class<Signal> getRepresentationClass() {
        return Signal.class;
    }

    /**
     * Determine the size of the given Signal when serialized.
     *
     * @param signal     The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold
     *     signal.
     */
    int sizeValue(Signal signal) {
        // Null takes 8 bytes, the 4-byte type id plus 4 zero bytes. A Signal goes through
        // DataHandler.size on its message String, which gives SymbolHandler's 5 plus the encoded
        // length.
        return signal == null ?
            NULL_SIZE : SymbolHandler.size(signal.getMessage());
    }

}
