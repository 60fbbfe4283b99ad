/*
 * Applies the float-to-double widening to the Float wrapper, with a null sentinel.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class FloatParameterConverter extends FParameterConverter {

	@Override
	public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
		// Null becomes the NULL_DOUBLE value inherited through ParameterConverter rather than a
		// Java null.
		return obj == null ? NULL_DOUBLE : Double.valueOf(((Float)obj).doubleValue());
	}

	@Override
	public Class getConversionClass() {
		return Float.class;
	}
}
