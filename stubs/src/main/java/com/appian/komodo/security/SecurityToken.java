/*
 * Stand-in for the engine client's security token (the real client is not available): the 8 bytes
 * a connection sends first, taken from a 256-byte token file.
 */
package com.appian.komodo.security;

import java.io.IOException;
import java.io.InputStream;

public final class SecurityToken {

  private static final int FILE_LENGTH = 256;
  private static final int[] TOKEN_INDICES = { 8, 13, 21, 34, 55, 89, 144, 233 };

  private final byte[] bytes;

  private SecurityToken(byte[] bytes) {
    this.bytes = bytes;
  }

  public static SecurityToken fromInputStream(InputStream in) throws IOException {
    byte[] data = in.readNBytes(FILE_LENGTH);
    if (data.length < FILE_LENGTH || in.read() != -1) {
      throw new IOException("Not a valid security token file");
    }
    byte[] token = new byte[TOKEN_INDICES.length];
    for (int i = 0; i < token.length; i++) {
      token[i] = data[TOKEN_INDICES[i]];
    }
    return new SecurityToken(token);
  }

  public static SecurityToken defaultToken() {
    return new SecurityToken(new byte[TOKEN_INDICES.length]);
  }

  public byte[] getBytes() {
    return bytes.clone();
  }
}
