/*
 * Boxed counterpart of SReturnConverter that returns null for missing values instead of the short
 * sentinel. The integer null marker, a NaN double, an empty string and an absent value all become
 * null, while other inputs, bytes included, narrow as in the parent.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

public class ShortReturnConverter extends SReturnConverter {

  @Override
  public Object convert(
    final Class type, final Integer value, final ReturnConversionMap map) {
    return (value.equals(IReturnConverter.NULL_INT) ? null : super.convert(type, value, map));
  }

  @Override
  public Object convert(
    final Class type, final Double value, final ReturnConversionMap map)
    throws ReturnException {
    return (value.isNaN() ? null : super.convert(type, value, map));
  }

  @Override
  public Object convert(
    final Class type, final String value, final ReturnConversionMap map)
    throws ReturnException {
    return (value.equals("") ? null : super.convert(type, value, map));
  }

  @Override public Object convert(final Class type, final ReturnConversionMap map) {
    return null;
  }

  @Override public Class<?> getConversionClass() {
    return Short.class;
  }

}
