/*
 * Widens a primitive float to a Double exactly, so 0.1f becomes 0.10000000149011612; a null value
 * throws NullPointerException.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class FParameterConverter implements ParameterConverter
{
	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		return new Double(((Float) value).doubleValue());
	}

	public Class getConversionClass()
	{
		return float.class;
	}

	public Class getDestinationClass()
	{
		return double.class;
	}
}
