/*
 * Turns a char into a Byte holding the first byte of its string form in the platform default
 * charset, so 'A' gives 65; a null value throws NullPointerException.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class CParameterConverter implements ParameterConverter
{
	/**
	 * Zero byte that the Character subclass returns for null.
	 */
	protected static final Byte NULL = new Byte((byte) 0);

	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		return new Byte(value.toString().getBytes()[0]);
	}

	public Class getConversionClass()
	{
		return char.class;
	}

	public Class getDestinationClass()
	{
		return byte.class;
	}
}
