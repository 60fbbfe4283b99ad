/*
 * Stand-in for the engine client's transaction id (the real client is not available). The wire
 * has no 64-bit type, so the K format holds the high and the low 32 bits as two ints.
 */
package com.appian.komodo.api;

public final class TransactionId {

  private final long id;

  private TransactionId(long id) {
    this.id = id;
  }

  public static TransactionId from(long id) {
    return new TransactionId(id);
  }

  public static TransactionId fromKFormat(int[] kFormat) {
    return new TransactionId(((long) kFormat[0] << 32) | (kFormat[1] & 0xFFFFFFFFL));
  }

  public int[] toKFormat() {
    return new int[] { (int) (id >>> 32), (int) id };
  }

  public long getId() {
    return id;
  }
}
