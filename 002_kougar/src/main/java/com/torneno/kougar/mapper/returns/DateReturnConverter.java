/*
 * Turns integer or double day counts into java.sql.Date values, while bytes and strings always
 * raise ReturnException and a missing value gives null. The static toJavaDate overloads screen out
 * the null sentinels and the two integer infinities first. They then call the int overload, which
 * shifts the day count by a fixed offset and scales it to milliseconds.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.DateTimeUtils;
import com.torneno.util.WarningDetection;

import java.sql.Date;

/**
 * Convert K-dates to Javadates
 */
public class DateReturnConverter extends AtomReturnConverter {
	
	/**
	 * An integer equal to this value maps to the largest possible millisecond time instead of
	 * being scaled.
	 */
	private static final int INTEGER_INFINITY = Integer.MAX_VALUE;
	/**
	 * Negated MAX_VALUE, not MIN_VALUE, so it stays distinct from the null sentinel; it maps to
	 * the smallest millisecond time.
	 */
	private static final int INTEGER_NINFINITY = -Integer.MAX_VALUE;
    
	public Class getConversionClass() {
		return Date.class;
	}

  public Object convert(Class type, Integer integer, ReturnConversionMap map) {
      return toJavaDate(integer);
   
  }

  public Object convert(Class type, Double d, ReturnConversionMap map) throws ReturnException {
      return toJavaDate(d);
  }

  public Object convert(Class type, Byte b, ReturnConversionMap map) throws ReturnException{
      throw new ReturnException(type,b,map);
  }

  public Object convert(Class type, String s, ReturnConversionMap map) throws ReturnException  {
      throw new ReturnException(type,s,map);
  }

  /**
   * Null converts to a null date without complaint.
   */
  public Object convert(Class type, ReturnConversionMap map) {
      return null;
  }
  
  /** Utility conversion: given an integer containing a date in kdb format, return the corresponding java date. */
  public static final Date toJavaDate(final Integer value) {
    // NULL_INTEGER is checked first, so the null sentinel never reaches the arithmetic.
    if (NULL_INTEGER.equals(value) ) return null;
    final int iValue = value.intValue();
    WarningDetection.date( iValue );
    final long timeklMs ;
    if (iValue == INTEGER_INFINITY)
      timeklMs = Long.MAX_VALUE;
    else
    	if (iValue == INTEGER_NINFINITY)
        timeklMs = Long.MIN_VALUE;
      else
        timeklMs = toJavaDate(iValue);
    WarningDetection.ms(timeklMs);
    return new Date(timeklMs);
  } 
    
  /** Utility conversion: given a double containing a date in kdb format, return the corresponding java date. */
  public static final Date toJavaDate(final Double value) {
    if ( value.isNaN() ) return null;
    // Truncated to whole days, so 1.9 converts like 1; unlike the Integer overload, no infinity
    // values are special-cased.
    final int iValue = value.intValue();
    WarningDetection.date(iValue);
    final long timeklMs = toJavaDate(iValue);
    WarningDetection.ms(timeklMs);
    return new Date(timeklMs);
  }     
    
  /** Utility conversion: given a date in kdb format, return the corresponding milliseconds. */
  public static final long toJavaDate(final int value) {
    // Example: value 0 gives 23741 days, and 23741 * 86400000 = 2,051,222,400,000 ms; the product
    // is taken in long, so it does not wrap at int range.
    final long timekl = ((long) value + DateTimeUtils.K_EPOCH_DATE);
    final long timeklMs = timekl * DateTimeUtils.MILLIS_PER_DAY;
    return timeklMs; 
  } 

}
