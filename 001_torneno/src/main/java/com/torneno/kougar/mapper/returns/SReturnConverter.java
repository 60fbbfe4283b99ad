/*
 * Converts returned values to a primitive short. Integer, double, byte and numeric-string inputs
 * are coerced with a warning, and a null return becomes Short.MIN_VALUE.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

public class SReturnConverter extends AtomReturnConverter {
  private static final Logger LOG = Logger.getLogger(SReturnConverter.class);
  protected final static Short NULL_SHORT = Short.MIN_VALUE;

  @Override
  public Object convert(Class ctype, Integer value, ReturnConversionMap rcMap) {
    LOG.warn("the return value <" + value
        + "> is not of type <short>, coercing to <" + ctype + ">");
    // shortValue keeps only the low 16 bits, so 70000 becomes 4464.
    return value.shortValue();
  }

  @Override
  public Object convert(Class ctype, Double value, ReturnConversionMap rcMap)
      throws ReturnException {
    LOG.warn("the return value <" + value
        + "> is not of type <short>, coercing to <" + ctype + ">");
    // The fractional part is dropped toward zero, so 3.9 becomes 3.
    return value.shortValue();
  }

  @Override
  public Object convert(Class ctype, Byte value, ReturnConversionMap rcMap)
      throws ReturnException {
    LOG.warn("the return value <" + value
        + "> is not of type <short>, coercing to <" + ctype + ">");
    return value.shortValue();
  }

  @Override
  public Object convert(Class ctype, String value, ReturnConversionMap rcMap)
      throws ReturnException {
    LOG.warn("the return value <" + value
        + "> is not of type <short>, attempting coercion to <" + ctype + ">");

    try {
      // Only decimal text in short range parses: "12" works, while "40000" or "1.5" end up as a
      // ReturnException.
      return Short.valueOf(value);
    } catch (NumberFormatException e) {
      throw new ReturnException(ctype, value, rcMap);
    }
  }

  @Override
  public Object convert(Class ctype, ReturnConversionMap rcMap) {
    return NULL_SHORT;
  }

  @Override
  public Class getConversionClass() {
    return Short.TYPE;
  }
}
