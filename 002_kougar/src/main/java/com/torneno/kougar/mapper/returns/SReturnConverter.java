/*
 * Converts returned atoms to primitive short values, narrowing integers, doubles and bytes and
 * parsing strings, with a warning each time the returned type is not short. An absent value
 * becomes the NULL_SHORT sentinel, since a primitive cannot be null.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

public class SReturnConverter extends AtomReturnConverter {

  private static final Logger LOG = Logger.getLogger(SReturnConverter.class);

  /**
   * The null value for the <b>short</b> primitive type in Appian java code.
   */
  protected static final Short NULL_SHORT = new Short(Short.MIN_VALUE);

  @Override public Object convert(final Class<?> type, final Integer value, final ReturnConversionMap map) {
    LOG.warn("the return value <" + value + "> is not of type <short>, coercing to <" + type + ">");
    // shortValue keeps only the low 16 bits, so 70000 silently becomes 4464.
    return new Short(value.shortValue());
  }

  @Override public Object convert(final Class<?> type, final Double value, final ReturnConversionMap map)
    throws ReturnException {
    LOG.warn("the return value <" + value + "> is not of type <short>, coercing to <" + type + ">");
    // The double is truncated toward zero, so 3.9 gives 3.
    return new Short(value.shortValue());
  }

  @SuppressWarnings("boxing")
  @Override
  public Object convert(final Class<?> type, final Byte value, final ReturnConversionMap map)
    throws ReturnException {
    LOG.warn("the return value <" + value + "> is not of type <short>, coercing to <" + type + ">");
    return new Short(value);
  }

  @Override public Object convert(final Class<?> type, final String value, final ReturnConversionMap map)
    throws ReturnException {
    LOG.warn("the return value <" + value + "> is not of type <short>, attempting coercion to <" + type + ">");
    try {
      return Short.valueOf(value);
    }
    catch (NumberFormatException nfe) {
      // Non-numeric or out-of-range text such as "40000" fails to parse and surfaces as a
      // ReturnException for the requested type.
      throw new ReturnException(type, value, map);
    }
  }

  @Override
  public Object convert(final Class<?> type, final ReturnConversionMap map) {
    return NULL_SHORT;
  }

  @Override
  public Class<?> getConversionClass() {
    // Registers under primitive short, while the subclass registers under the wrapper class.
    return short.class;
  }


}
