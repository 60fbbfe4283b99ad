/*
 * Turns a returned value into a constant of the requested enum class. Enums without @NumericEnum
 * are matched by constant name from a String. Enums that carry it are matched by calling the
 * no-argument method named by its source() on each constant and comparing the result with the
 * returned Number. Lookup failures are wrapped in ReturnException.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.NumericEnum;
import com.torneno.kougar.mapper.exceptions.ConversionException;
import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.lang.reflect.Method;

/**
 * Converts return values from K types to enums.
 */
public final class EnumReturnConverter
  implements ReturnConverter
{
  /**
   * Empty signature and argument list, used to look up and invoke the numeric accessor by
   * reflection.
   */
  private static final Class[] NO_PARAM_TYPES = new Class[]{};
  private static final Object[] NO_PARAM_VALUES = new Object[]{};

  public Object convert(Class c, Object o, ConversionMap m)
    throws ReturnException
  {
    if ( null == o )
    {
      return null;
    }
    NumericEnum anno = (NumericEnum)c.getAnnotation(NumericEnum.class);
    // The casts run outside any try, so a value of the wrong type raises ClassCastException rather
    // than ReturnException.
    return ( anno == null ) ?
      getEnumValue(c,(String)o,(ReturnConversionMap)m) :
      getEnumValue(c, (Number)o, anno.source(), (ReturnConversionMap)m);
  }

  private Object getEnumValue(Class<? extends Enum> c,String enumValueLabel, ReturnConversionMap m)
    throws ConversionException
  {
    try
    {
      // Matches the exact constant name, so "RED" finds RED but "red" throws
      // IllegalArgumentException, which is wrapped below.
      return Enum.valueOf(c, enumValueLabel);
    }
    catch (Exception e)
    {
      throw new ReturnException(c, enumValueLabel, m, e);
    }
  }

  /**
    * Gets the individual Enum value that has the enum numeric value.
    */
  private Object getEnumValue(Class<? extends Enum> c,Number enumNumericValue,String methodName, ReturnConversionMap m)
    throws ConversionException
  {
    // Integer.MIN_VALUE, the same value IReturnConverter uses as its null marker, maps to null.
    if ( Integer.MIN_VALUE == enumNumericValue.intValue() )
    {
      return null;
    }
    try
    {
      Method method = c.getDeclaredMethod(methodName, NO_PARAM_TYPES);
      Enum[] enumValues = c.getEnumConstants();
      for ( Enum enumValue : enumValues )
      {
        method.setAccessible(true);
        // equals needs the same boxed type: Integer 2 matches an accessor returning int 2, but
        // Long 2 does not.
        if ( enumNumericValue.equals(method.invoke(enumValue, NO_PARAM_VALUES)) )
        {
          return enumValue;
        }
      }
      throw new IllegalArgumentException("No enum const of type "+c.getCanonicalName()+" for numeric mapping "+enumNumericValue);
    }
    catch (Exception e)
    {
      throw new ReturnException(c, enumNumericValue, m, e);
    }
  }

  public Class getConversionClass()
  {
    return Enum.class;
  }
}
