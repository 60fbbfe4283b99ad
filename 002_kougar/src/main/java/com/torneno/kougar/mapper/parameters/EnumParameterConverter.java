/*
 * Converts an enum constant to its name. When the enum class carries the NumericEnum annotation,
 * it converts the constant instead to the result of the no-argument method that the annotation's
 * source names. A null value returns null either way.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.NumericEnum;
import com.torneno.kougar.mapper.exceptions.ConversionException;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.lang.reflect.Method;

public final class EnumParameterConverter implements ParameterConverter
{
	private static final Class<?>[] NO_PARAM_TYPES = new Class[0];
	private static final Object[] NO_PARAM_VALUES = new Object[0];

	public Object convert(Class enumClass, Object value, ConversionMap map) throws ConversionException
	{
		if (value == null)
		{
			return null;
		}

		// The annotation is read from enumClass, the class passed in, not from the value's own
		// runtime class.
		NumericEnum numericAttr = (NumericEnum) enumClass.getAnnotation(NumericEnum.class);
		if (numericAttr == null)
		{
			return ((Enum) value).name();
		}
		return getNumericValue(enumClass, (Enum<?>) value, numericAttr.source(), (ParameterConversionMap) map);
	}

	private Object getNumericValue(Class<? extends Enum> enumClass, Enum<?> value, String methodName, ParameterConversionMap map)
			throws ConversionException
	{
		try
		{
			// getDeclaredMethod finds only methods declared on enumClass itself, at any access
			// level, so setAccessible lets a private one be called; any failure, such as a missing
			// method, is wrapped in a ParameterException together with its cause.
			Method m = enumClass.getDeclaredMethod(methodName, NO_PARAM_TYPES);
			m.setAccessible(true);
			return m.invoke(value, NO_PARAM_VALUES);
		}
		catch (Exception e)
		{
			throw new ParameterException(enumClass, value, map, e);
		}
	}

	public Class getConversionClass()
	{
		return Enum.class;
	}

	public Class getDestinationClass()
	{
		return Object.class;
	}
}
