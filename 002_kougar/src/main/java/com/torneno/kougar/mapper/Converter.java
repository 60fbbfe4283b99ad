/*
 * Declares how one type converter is called and shares marker constants: Integer.MIN_VALUE as int,
 * Integer and Long, and NaN as Double.
 */
package com.torneno.kougar.mapper;

import com.torneno.kougar.mapper.exceptions.ConversionException;

public abstract interface Converter
{
  public static final int NULL_INT = Integer.MIN_VALUE;
  public final static Integer NULL_INTEGER=new Integer(Integer.MIN_VALUE);

  public final static Long NULL_INTEGER_LONG=NULL_INTEGER.longValue();

  public final static Double NULL_DOUBLE =new Double(Double.NaN);

  public final static String NULL_STRING = new String("");

  /**
   * The ConversionMap is passed in, so an implementation can call back into it for nested values.
   */
  public Object convert(Class spec_, Object source_, ConversionMap conversionMap_) throws ConversionException;

  public Class getConversionClass();
}
