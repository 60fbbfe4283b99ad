/*
 * Converts a java.sql.Date with DateTimeUtils.toKDate, overriding the generic date converter so
 * that no warning is logged for this type.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.util.DateTimeUtils;

import java.sql.Date;

public class DateParameterConverter extends GenericDateParameterConverter
{
	public Class getConversionClass()
	{
		return Date.class;
	}

	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		return DateTimeUtils.toKDate((Date) value);
	}
}
