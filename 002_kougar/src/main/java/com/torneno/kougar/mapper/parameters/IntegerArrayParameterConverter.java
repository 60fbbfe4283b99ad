/*
 * Unboxes an Integer array into a new int array, writing Integer.MIN_VALUE for null elements, so
 * {7, null} becomes {7, MIN_VALUE}; a null array returns null.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class IntegerArrayParameterConverter implements ParameterConverter
{
	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			@SuppressWarnings("null")
			Integer[] values = (Integer[]) value;
			int[] v = new int[values.length];
			for (int i = 0; i < values.length; i++)
			{
				v[i] = values[i] == null ? Integer.MIN_VALUE : values[i].intValue();
			}
			return v;
		}
		catch (ClassCastException e)
		{
			throw new ParameterException(destinationClass, value, (ParameterConversionMap) map);
		}
	}

	public Class getConversionClass()
	{
		return Integer[].class;
	}

	public Class getDestinationClass()
	{
		return int[].class;
	}
}
