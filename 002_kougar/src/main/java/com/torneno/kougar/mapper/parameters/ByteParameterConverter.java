/*
 * Widens a Byte to an Integer with the same value, so (byte) -5 becomes -5; null becomes
 * ParameterConverter.NULL_INTEGER.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class ByteParameterConverter implements ParameterConverter
{
	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		if (value == null)
		{
			return ParameterConverter.NULL_INTEGER;
		}
		try
		{
			return new Integer(((Byte) value).intValue());
		}
		catch (ClassCastException e)
		{
			throw new ParameterException(destinationClass, value, (ParameterConversionMap) map);
		}
	}

	public Class getConversionClass()
	{
		return Byte.class;
	}

	public Class getDestinationClass()
	{
		return int.class;
	}
}
