/*
 * Encodes and decodes typed values in a ByteBuffer, each as a 4-byte type id followed by that
 * type's payload. The static read, write and size methods pick one singleton subclass handler and
 * delegate to its readValue, writeValue and sizeValue. read selects the handler by the id found in
 * the buffer, while write and size select it by the Java type of the value. Each handler's typeId
 * must therefore match its position in the types table.
 */
package com.torneno.kougar.driver.ipc.data;

import com.appian.komodo.api.exceptions.SignalException;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class DataHandler<T> {

  private static final Logger LOG = Logger.getLogger(DataHandler.class);
  /**
   * Indexed by typeId + 4, so ids run from -4 to 6: SymbolHandler, id 4, sits at index 8 and
   * NullOrSignalHandler, id 6, at index 10. Reordering the entries breaks read.
   */
  private static final DataHandler<?>[] types = {
      SymbolVectorHandler.INSTANCE, CharacterVectorHandler.INSTANCE, FloatVectorHandler.INSTANCE,
      IntegerVectorHandler.INSTANCE, ListHandler.INSTANCE, IntegerHandler.INSTANCE,
      FloatHandler.INSTANCE, CharacterHandler.INSTANCE, SymbolHandler.INSTANCE,
      DictionaryHandler.INSTANCE, NullOrSignalHandler.INSTANCE,
  };

  /**
   * Tests run in order, and String[] must come before Object[] because a String[] is also an
   * Object[]. Both null and SignalException map to NullOrSignalHandler, and any other type yields
   * null.
   */
  @SuppressWarnings("unchecked")
  private static <V> DataHandler<? super V> getHandler(final V value) {
    return (value instanceof Integer) ? (DataHandler<? super V>) IntegerHandler.INSTANCE
      : (value instanceof String[]) ? (DataHandler<? super V>) SymbolVectorHandler.INSTANCE
      : (value instanceof Object[]) ? (DataHandler<? super V>) ListHandler.INSTANCE
      : (value instanceof String) ? (DataHandler<? super V>) SymbolHandler.INSTANCE
      : (value instanceof int[]) ? (DataHandler<? super V>) IntegerVectorHandler.INSTANCE
      : (value == null) ? (DataHandler<? super V>) NullOrSignalHandler.INSTANCE
      : (value instanceof Double) ? (DataHandler<? super V>) FloatHandler.INSTANCE
      : (value instanceof double[]) ? (DataHandler<? super V>) FloatVectorHandler.INSTANCE
      : (value instanceof List) ? (DataHandler<? super V>) DictionaryHandler.INSTANCE
      : (value instanceof Byte) ? (DataHandler<? super V>) CharacterHandler.INSTANCE
      : (value instanceof byte[]) ? (DataHandler<? super V>) CharacterVectorHandler.INSTANCE
      : (value instanceof SignalException)
        ? (DataHandler<? super V>) NullOrSignalHandler.INSTANCE : null;
  }

  @SuppressWarnings("unchecked")
  public static <V> V read(final ByteBuffer buffer) {
    // Reads the 4-byte type id, advancing past it before the handler reads the payload; an id
    // outside -4..6 throws ArrayIndexOutOfBoundsException.
    DataHandler<V> handler = (DataHandler<V>) types[buffer.getInt() + 4];
    return handler.readValue(buffer);
  }

  public static <V> void write(final ByteBuffer buffer, final V value) {
    DataHandler<? super V> handler = getHandler(value);
    buffer.putInt(handler.typeId);
    handler.writeValue(buffer, value);
  }

  /**
   * In the two handlers shown, sizeValue counts the 4-byte type id as well, matching what write
   * puts. A value with no handler raises NullPointerException naming its class, and a Throwable is
   * logged with its stack trace first.
   */
  public static <V> int size(final V value) {
    DataHandler<? super V> handler = getHandler(value);
    if (handler == null) {
      final String msg =
        "No DataHandler for " + ((value != null) ? value.getClass() : ("null"));
      if (value instanceof Throwable) {
        LOG.error("Throwable w/o DataHandler", (Throwable) value);
      }
      throw new NullPointerException(msg);
    }
    return handler.sizeValue(value);
  }

  final int typeId;

  DataHandler(final int typeId) {
    this.typeId = typeId;
  }

  abstract Class<T> getRepresentationClass();

  abstract T readValue(final ByteBuffer buffer);

  abstract void writeValue(final ByteBuffer buffer, final T value);

  abstract int sizeValue(final T value);
}
