/*
 * Encodes a String parameter as UTF-8 bytes, so "ab" becomes a two-byte array, and maps null to an
 * empty array. It is keyed by its own class, which UuidMapParameterConverter uses to reach it.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.io.UnsupportedEncodingException;

public class UuidParameterConverter implements ParameterConverter {

  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    if(value==null) {
      return new byte[0];
    }
    try {
      return ((String)value).getBytes("UTF-8");
    } 
    catch(ClassCastException e) {
      // Values that are not Strings surface as a ParameterException with the cast failure as its
      // cause.
      throw new ParameterException(targetClass, value, (ParameterConversionMap)conversionMap, e);
    }
    catch(UnsupportedEncodingException e) {
      throw new ParameterException(targetClass, value, (ParameterConversionMap)conversionMap, e);
    }
  }

  public Class getDestinationClass() {
    return byte[].class;
  }

  public Class getConversionClass() {
    return UuidParameterConverter.class;
  }
}
