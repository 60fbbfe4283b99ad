/*
 * Encodes either a null or a SignalException under type id 6. A null is written as four zero
 * bytes, and a signal as its message written as a NUL-terminated symbol. readValue tells the two
 * apart by the first payload byte.
 */
package com.torneno.kougar.driver.ipc.data;

import com.appian.komodo.api.exceptions.SignalException;
import com.appian.komodo.codec.types.Signal;

import java.nio.ByteBuffer;

final class NullOrSignalHandler extends DataHandler<SignalException> {

  static final NullOrSignalHandler INSTANCE = new NullOrSignalHandler();

  private static final int NULL_OR_SIGNAL_TYPE_ID = 6;
  /**
   * The 4-byte type id plus the four zero bytes that writeValue puts for null.
   */
  private static final int NULL_SIZE = 8;

  private NullOrSignalHandler() {
    super(NULL_OR_SIGNAL_TYPE_ID);
  }

  @Override
  SignalException readValue(final ByteBuffer buffer) {
    buffer.mark();

    // A zero first byte means null, and the three bytes after it are skipped to consume the rest
    // of the zero int. Otherwise reset rewinds to the mark, so the symbol is read from its first
    // byte.
    if (buffer.get() == 0) {
      buffer.get(); // ATTRIBUTES
      buffer.get();
      buffer.get();
      return null;
    } else {
      buffer.reset();
      return new SignalException(Signal.of(SymbolHandler.INSTANCE.readValue(buffer)));
    }

  }

  @Override
  void writeValue(final ByteBuffer buffer, final SignalException value) {
    if (value == null) {
      buffer.putInt(0);
    } else {
      SymbolHandler.INSTANCE.writeValue(buffer, value.getMessage());
    }
  }

  @Override
  Class<SignalException> getRepresentationClass() {
    return SignalException.class;
  }

  @Override
  int sizeValue(final SignalException value) {
    return (value == null) ? NULL_SIZE : SymbolHandler.size(value.getMessage());
  }
}
