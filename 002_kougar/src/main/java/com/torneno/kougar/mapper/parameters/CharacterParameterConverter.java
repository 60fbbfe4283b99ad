/*
 * Boxed Character variant of the char converter: null becomes the zero Byte NULL, and any other
 * value becomes its first default-charset byte.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class CharacterParameterConverter extends CParameterConverter
{
	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		return value == null ? NULL : new Byte(value.toString().getBytes()[0]);
	}

	public Class getConversionClass()
	{
		return Character.class;
	}
}
