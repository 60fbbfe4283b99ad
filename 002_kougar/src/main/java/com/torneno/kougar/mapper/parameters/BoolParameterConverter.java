/*
 * Maps a primitive boolean to an int code, 1 for true and 0 for false; a null value throws
 * NullPointerException when it is cast and unboxed.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class BoolParameterConverter implements ParameterConverter
{
	protected static final Integer FALSE = new Integer(0);
	protected static final Integer TRUE = new Integer(1);

	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		// Returns the shared TRUE and FALSE instances rather than allocating new ones.
		return ((Boolean) value).booleanValue() ? TRUE : FALSE;
	}

	public Class getConversionClass()
	{
		return boolean.class;
	}

	public Class getDestinationClass()
	{
		return int.class;
	}
}
