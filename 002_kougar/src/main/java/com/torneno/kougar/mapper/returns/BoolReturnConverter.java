/*
 * Maps values of several source types to a primitive boolean result boxed as Boolean.
 * Integer.MIN_VALUE stands for null and becomes false, while other integers are true when
 * non-zero. Doubles and bytes are truncated or compared to zero after a warning. Strings try the
 * integer path first and fall back to the exact words "true" and "false", and a missing value
 * becomes false.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Converts return values to primitive booleans. Numbers are false when zero or
 * null and true otherwise; strings are parsed as integers, or accepted as
 * 'true' and 'false'.
 */
public class BoolReturnConverter extends AtomReturnConverter {
	private static final Logger LOG = Logger.getLogger(BoolReturnConverter.class);

	/**
	 * Sentinel for a null integer; subclasses compare against it to return null instead of false.
	 */
	protected static final Integer NULL_INT  = new Integer(Integer.MIN_VALUE);

	/**
	 * Integers are false when 0 or null, true otherwise.
	 */
	public Object convert(Class type, Integer value, ReturnConversionMap map) {
		// Examples: 0 and Integer.MIN_VALUE give false, and 5 or -1 give true.
		return new Boolean(value.equals(NULL_INT) ? false : value.intValue() != 0);
	}

	/**
	 * Doubles are false when their integer part is 0 or when NaN, true otherwise.
	 */
	public Object convert(Class type, Double d, ReturnConversionMap map) throws ReturnException {
		LOG.warn("the return value <" + d + "> is not of type <integer>, coercing to <" + type + ">");
		// intValue truncates, so 0.7 gives false and 1.2 gives true; NaN is checked first and
		// gives false.
		return new Boolean(d.isNaN() ? false : d.intValue() != 0);
	}

	/**
   * Bytes are false when 0, true otherwise.
   */
	public Object convert(Class type, Byte b, ReturnConversionMap map) throws ReturnException {
		LOG.warn("the return value <" + b + "> is not of type <integer>, coercing to <" + type + ">");
		return new Boolean(b.intValue() != 0);
	}

	/**
   * Strings are parsed as integers; otherwise only "true" and "false" are accepted.
   */
	public Object convert(Class type, String s, ReturnConversionMap map) throws ReturnException {
		LOG.warn("the return value <" + s + "> is not of type <integer>, attempting coercion to <" + type + ">");

		try {
			// A numeric string goes through the integer overload, so "0" gives false and "42"
			// gives true.
			return convert(type,Integer.valueOf(s), map);
		} catch (NumberFormatException e) {
			// The comparison is case-sensitive: "TRUE" or "yes" throws ReturnException.
			if (s.equals("true")) {
				return Boolean.TRUE;
			} else if (s.equals("false")) {
				return Boolean.FALSE;
			} else {
				throw new ReturnException(type,s,map);
			}
		}
	}

	/**
	 * default the boolean to false and don't complain about it.
	 */
	public Object convert(Class type, ReturnConversionMap map) {
		return Boolean.FALSE;
	}

	public Class getConversionClass() {
		return Boolean.TYPE;
	}

}
