/*
 * Passes a Double through unchanged for a primitive double destination, substituting NULL_DOUBLE,
 * a constant inherited from ParameterConverter, for null.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class DoubleParameterConverter implements ParameterConverter
{
	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		return value == null ? NULL_DOUBLE : value;
	}

	public Class getConversionClass()
	{
		return Double.class;
	}

	public Class getDestinationClass()
	{
		return double.class;
	}
}
