/*
 * Encodes a String as its UTF-8 bytes followed by one zero byte under type id 4, and decodes it by
 * scanning for that zero. getBytes and strlen are the helpers writeValue and sizeValue use to get
 * the bytes and the length up to the terminator.
 */
package com.torneno.kougar.driver.ipc.data;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

final class SymbolHandler extends DataHandler<String> {

  static final String CHARACTER_ENCODING = "UTF-8";
  static final SymbolHandler INSTANCE = new SymbolHandler();
  private static final int SYMBOL_TYPE_ID = 4;
  /**
   * The 4-byte type id plus 1 terminator byte, so "abc" sizes to 8.
   */
  private static final int SYMBOL_SIZE_OFFSET = 5;

  private SymbolHandler() {
    super(SYMBOL_TYPE_ID);
  }

  @Override
  String readValue(final ByteBuffer buffer) {
    // Scans a slice so the real buffer's position does not move. For bytes 'a','b',0 the slice
    // stops at position 3, giving a 2-byte array. With no zero byte the scan throws
    // BufferUnderflowException.
    ByteBuffer temp = buffer.slice();
    while (temp.get() != 0) {
      ;
    }

    byte[] bytes = new byte[temp.position() - 1];
    buffer.get(bytes);
    buffer.get(); // Skip 0 byte

    try {
      return new String(bytes, CHARACTER_ENCODING);
    } catch (final UnsupportedEncodingException e) {
      assert false;
      return new String(bytes);
    }
  }

  @Override
  void writeValue(final ByteBuffer buffer, final String value) {
    byte[] bytes = getBytes(value);
    // Writes only up to the first zero byte, so a string containing U+0000, the only character
    // UTF-8 encodes as 0, is cut there. sizeValue uses the same strlen.
    buffer.put(bytes, 0, strlen(bytes));
    buffer.put((byte) 0);
  }

  @Override
  Class<String> getRepresentationClass() {
    return String.class;
  }

  @Override
  int sizeValue(final String value) {
    return SYMBOL_SIZE_OFFSET + strlen(getBytes(value));
  }

  static byte[] getBytes(final String value) {
    try {
      return (value == null) ? new byte[0] :
        value.getBytes(CHARACTER_ENCODING);
    } catch (final UnsupportedEncodingException e) {
      throw new AssertionError(SymbolHandler.class.getName()
        + ".CHARACTER_ENCODING must be UTF-8 or another universally supported encoding. "
        + CHARACTER_ENCODING + " not supported.");
    }
  }

  static int strlen(final byte[] bytes) {
    int length = 0;
    while (length < bytes.length && bytes[length] != 0) {
      ++length;
    }
    return length;
  }
}
