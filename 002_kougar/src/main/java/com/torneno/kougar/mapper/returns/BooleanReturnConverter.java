/*
 * Wraps BoolReturnConverter so that each null sentinel, the MIN_VALUE integer, NaN, the empty
 * string and a missing value, yields null rather than false. Every other value goes to the
 * parent's conversion, and bytes are not overridden here.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

/**
 * Converts return values to Boolean objects, mapping null values to null.
 */

public class BooleanReturnConverter extends BoolReturnConverter {
	
	public Object convert(Class type, Integer integer, ReturnConversionMap map) {
		return integer.equals(NULL_INT) ? null : super.convert(type,integer,map);
	}

	public Object convert(Class type, Double d, ReturnConversionMap map) throws ReturnException{
		return d.isNaN() ? null : super.convert(type,d,map);
	}

	public Object convert(Class type, String s, ReturnConversionMap map) throws ReturnException  {
		// Catching "" here keeps it from reaching the parent, where it would fail to parse and
		// throw ReturnException.
		return s.equals("") ? null : super.convert(type, s, map);
	}

	public Object convert(Class type, ReturnConversionMap map) {
		return null;
	}

	public Class getConversionClass() {
		return Boolean.class;
	}

}
