/*
 * Converts a java.util.Date through DateTimeUtils.toKDate and logs a warning on every call
 * recommending the java.sql wrappers. It inherits int as its destination class from the Integer
 * converter.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.util.DateTimeUtils;

import java.util.Date;

import org.apache.log4j.Logger;

public class GenericDateParameterConverter extends IntegerParameterConverter
{
	private final static Logger LOG = Logger.getLogger(GenericDateParameterConverter.class);
	private final static String WARNING = "The use of " + '"' + Date.class.getName() + '"'
			+ " objects is discourage in favor of the appropriate " + '"'
			+ "java.sql.*" + '"' + " wrapper";

	public static final int INTEGER_INFINITY = Integer.MAX_VALUE;
	/**
	 * Integer.MIN_VALUE + 1 keeps negative infinity distinct from Integer.MIN_VALUE, which other
	 * converters here return for null.
	 */
	public static final int INTEGER_NINFINITY = Integer.MIN_VALUE + 1;

	public Class getConversionClass()
	{
		return Date.class;
	}

	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		LOG.warn(WARNING);
		return DateTimeUtils.toKDate((Date) value);
	}
}
