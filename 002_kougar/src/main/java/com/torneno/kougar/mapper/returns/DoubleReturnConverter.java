/*
 * Extends DReturnConverter so that sentinel values yield a null Double rather than NaN or a
 * converted number. The sentinels are the NULL_INT integer, NaN, a zero byte, the empty string and
 * a missing value, and all other values use the parent's conversion.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

/**
 * Converts return values to Double objects, mapping null values to null.
 */

public class DoubleReturnConverter extends DReturnConverter {

	public Object convert(Class type, Integer integer, ReturnConversionMap map) {
		return integer.equals(IReturnConverter.NULL_INT) ? null : super.convert(type,integer,map);
	}

	public Object convert(Class type, Double d, ReturnConversionMap map) throws ReturnException{
		return d.isNaN() ? null : super.convert(type,d,map);
	}

	public Object convert(Class type, Byte b, ReturnConversionMap map) throws ReturnException {
		// A zero byte is treated as null, so it never yields 0.0; other bytes are widened by the
		// parent.
		return b.intValue() == 0 ? null : super.convert(type,b,map);
	}

	public Object convert(Class type, String s, ReturnConversionMap map) throws ReturnException  {
		// Only the empty string is intercepted; other unparsable strings still throw
		// ReturnException from the parent.
		return s.equals("") ? null : super.convert(type,s,map);
	}

	public Object convert(Class type, ReturnConversionMap map) {
		return null;
	}

	public Class getConversionClass() {
		return Double.class;
	}

}
