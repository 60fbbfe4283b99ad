package com.torneno.kougar.mapper;

import com.torneno.kougar.mapper.exceptions.ConversionException;

public interface Converter {

  /** Constant for an unset null integer value */
  public static final int        NULL_INT = Integer.MIN_VALUE;
  /** Constant for an unset null Integer value */
  public static final Integer    NULL_INTEGER = Integer.valueOf(NULL_INT);
  /** Constant for an unset null Long value */
  public static final Long       NULL_INTEGER_LONG = Long.valueOf(NULL_INTEGER.longValue());
  /** Constant for an unset null double value */
  public static final Double     NULL_DOUBLE = Double.valueOf(Double.NaN);
  /** Constant for an unset null String value */
  public static final String     NULL_STRING = "";


  public Object convert(final Class conversionType_, final Object value_, final ConversionMap conversionMap_) throws ConversionException;

  /**
   * Get the class that this conversion object handles.
   */
  public Class getConversionClass();
}
