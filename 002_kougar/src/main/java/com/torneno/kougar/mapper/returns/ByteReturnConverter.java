/*
 * Returns a Byte object or null, sending every non-null value to BReturnConverter's conversion.
 * The null cases are the IReturnConverter.NULL_INT integer, NaN, the empty string, a missing value
 * and also a byte equal to zero.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

/**
 * Converts return values to Byte objects, mapping null values to null.
 */

public class ByteReturnConverter extends BReturnConverter {

	public Object convert(Class type, Integer integer, ReturnConversionMap map) {
		return integer.equals(IReturnConverter.NULL_INT) ? null : super.convert(type,integer,map);
	}

	public Object convert(Class type, Double d, ReturnConversionMap map) throws ReturnException{
		return d.isNaN() ? null : super.convert(type,d,map);
	}

    public Object convert(Class type, Byte b, ReturnConversionMap map) throws ReturnException {
        // A zero byte is treated as null, so a byte 0 can never come back as Byte 0 through this
        // path.
        return b.intValue() == 0 ? null : super.convert(type, b, map);
    }

	public Object convert(Class type, String s, ReturnConversionMap map) throws ReturnException  {
		return s.equals("") ? null : super.convert(type,s,map);
	}

	public Object convert(Class type, ReturnConversionMap map) {
		return null;
	}

	public Class getConversionClass() {
		return Byte.class;
	}

}
