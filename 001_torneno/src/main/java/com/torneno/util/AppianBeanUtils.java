/*
 * Infers a typed value from text by trying, in order, the words true and false, a Long (optionally
 * narrowed to Byte, Short or Integer by smallestIntegerType), then a Double, and falls back to the
 * original String. bestFitType only reports the class of what convertToBestFitType produces, using
 * String for null input. All members are static and share one logger.
 */
package com.torneno.util;

import org.apache.log4j.Logger;

/**
 * Utilities for converting String representations to typed values.
 */
public class AppianBeanUtils {
	private static final String LOG_NAME = AppianBeanUtils.class.getName();
	
	protected static final Logger LOG = Logger.getLogger(LOG_NAME);
	
	/**
	 * Returns the class of the best fit type for the String representation of an Object.
	 * 
	 * @param strRep
	 * @return {@link Class} The class type of the best fit type for strRep
	 */
	public static Class bestFitType(String strRep) {
        return bestFitType(strRep, false);
    }
	
    /**
     * Returns the class of the best fit type for the String representation of an Object.
     *
     * @param strRep
     * @param diffBetweenIntegerTypes If true will return byte, short or int if possible, else Long
     * @return {@link Class} The class type of the best fit type for strRep, String if strRep is null
     */
    public static Class bestFitType(String strRep, boolean diffBetweenIntegerTypes) {
        Object oRtn = convertToBestFitType(strRep, diffBetweenIntegerTypes);
        if(oRtn != null) {
            return oRtn.getClass();
        } else {
            return String.class;
        }
    }

	/**
	 * Converts the String representation of an Object to the best fit type.
	 * 
	 * @param strRep
	 * @return {@link Object} The correspondent Object of the best fit type for strRep
	 */
	public static Object convertToBestFitType(String strRep) {
        return convertToBestFitType(strRep, false);
    }
	
    /**
     * Converts the String representation of an Object to Boolean, an integer type, Double or, failing those, String.
     *
     * @param strRep
     * @param diffBetweenIntegerTypes If true will return byte, short or int if possible, else long
     * @return {@link Object} The correspondent Object of the best fit type for strRep
     */
    public static Object convertToBestFitType(String strRep, boolean diffBetweenIntegerTypes) {
        // The level check is read once and reused, so the string concatenations in the log calls
        // below run only when info logging is on.
        boolean isInfoEnabled = LOG.isInfoEnabled();
        
        if(isInfoEnabled) {
            LOG.info("Converting \"" + strRep + "\" to best fit type");
        }
        
        if(strRep == null) {
            return null;
        }
        
        // The comparison ignores case, so "TRUE" and "False" become Booleans, while words such as
        // "yes" fall through to the numeric attempts.
        if(strRep.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        } else if(strRep.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        
        Object oRtn = null;
        
        try {
            // Long.valueOf accepts only an optional sign and digits, so "1.5", "1e3" and anything
            // past the long range throw and move on to Double; "9223372036854775808" becomes a
            // Double.
            oRtn = Long.valueOf(strRep);
            if(!diffBetweenIntegerTypes) {
            	return oRtn;
            }
            // With narrowing on, "300" becomes a Short, because 300 is above the byte maximum of
            // 127.
            return smallestIntegerType( (Long) oRtn);
        } catch (NumberFormatException e) {
            if(isInfoEnabled) {
                LOG.info("Unable to convert " + strRep + " to Long");
            }
        }

        try {
            //Didn't work, default to double
            oRtn = Double.valueOf(strRep);
        }
        catch (NumberFormatException e) {
            if(isInfoEnabled) {
            	LOG.info("Unable to convert " + strRep + " to Double.  Defaulting to String");	
            }
            // Text that is neither boolean nor numeric is returned as the same String instance.
            oRtn = strRep;
        }
        
        return oRtn;
    }
    
    /*
     * Given an integer, returns the smallest type of integer that can hold the value. 
     */
    public static Object smallestIntegerType(Long number) {
        long longValue = number;
        // Ranges are tested from narrowest to widest, so the first match is the smallest type;
        // -129 misses the byte range of -128 to 127 and becomes a Short.
        if(inRange(longValue, Byte.MIN_VALUE, Byte.MAX_VALUE)) {
        	return Byte.valueOf((byte) longValue);
        } else if(inRange(longValue, Short.MIN_VALUE, Short.MAX_VALUE)) {
        	return Short.valueOf((short) longValue);
        } else if (inRange(longValue, Integer.MIN_VALUE, Integer.MAX_VALUE)) {
        	return Integer.valueOf((int) longValue);
        }
        return number;
    }
    /**
     * Both bounds are inclusive, so the exact minimum and maximum of each type still fit it.
     */
    private static boolean inRange(long number, long min, long max) {
        return min <= number && number <= max;
    }

}
