/*
 * Boxed Float variant of the float converter: null maps to NULL_DOUBLE from ParameterConverter,
 * and any other value is widened to a Double.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class FloatParameterConverter extends FParameterConverter
{
	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		return value == null ? NULL_DOUBLE : new Double(((Float) value).doubleValue());
	}

	public Class getConversionClass()
	{
		return Float.class;
	}
}
