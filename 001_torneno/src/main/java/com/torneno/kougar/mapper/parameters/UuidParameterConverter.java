/*
 * Converts a String argument into its UTF-8 bytes, so a 36-character ASCII UUID string becomes a
 * 36-byte array. A null argument becomes an empty byte array.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.nio.charset.StandardCharsets;

public class UuidParameterConverter implements ParameterConverter {
  @Override
  public Object convert(Class type, Object value, ConversionMap conversionMap) throws ParameterException {
    if (value == null) {
      return new byte[0];
    }
    try {
      return ((String) value).getBytes(StandardCharsets.UTF_8);
    } catch (ClassCastException cce) {
      throw new ParameterException(type, value, (ParameterConversionMap) conversionMap, cce);
    }
  }

  @Override
  public Class getDestinationClass() {
    return byte[].class;
  }

  @Override
  public Class getConversionClass() {
    return UuidParameterConverter.class;
  }

}
