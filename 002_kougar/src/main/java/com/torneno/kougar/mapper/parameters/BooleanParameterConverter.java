/*
 * Handles a boxed Boolean like the primitive converter, but maps null to Integer.MIN_VALUE, so the
 * results are 1, 0 or MIN_VALUE.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class BooleanParameterConverter extends BoolParameterConverter
{
	protected static final Integer NULL = new Integer(Integer.MIN_VALUE);

	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		Boolean b = (Boolean) value;
		return b == null ? NULL : b.booleanValue() ? TRUE : FALSE;
	}

	public Class getConversionClass()
	{
		return Boolean.class;
	}
}
