/*
 * Absorbs floating-point error before a value is floored or truncated: a value within a millionth
 * of a whole number becomes that whole number.
 */
package com.torneno.util;

public final class Tolerance {

  private static final double EPSILON = 1e-6;

  private Tolerance() {
  }

  public static double prepareToFloor(double x) {
    double whole = Math.rint(x);
    return Math.abs(x - whole) < EPSILON ? whole : x;
  }
}
