/*
 * Passes an Integer through unchanged for a primitive int destination, substituting NULL_INTEGER
 * from ParameterConverter for null; the value's type is not checked here.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class IntegerParameterConverter implements ParameterConverter
{
	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		return value == null ? NULL_INTEGER : value;
	}

	public Class getConversionClass()
	{
		return Integer.class;
	}

	public Class getDestinationClass()
	{
		return int.class;
	}
}
