/*
 * Converts array parameters one element at a time through a single element converter, producing an
 * array whose component type is that converter's destination class. convert dispatches on the
 * runtime array type: Object arrays and the rarer long, short, float, boolean and char arrays each
 * go to their own loop, while int, double and byte arrays pass through unchanged. Each loop boxes
 * the element, hands it to the element converter along with the requested component class, and
 * stores the result either directly or through reflection. A stored result that does not fit the
 * output array surfaces as a ParameterException.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

public final class ArrayParameterConverter implements ParameterConverter
{
	private static final Logger LOG = Logger.getLogger(ArrayParameterConverter.class);

	/**
	 * Converts every element; its conversion and destination classes fix the two array classes
	 * below.
	 */
	private final ParameterConverter elementConverter;
	private final Class arrayConversionClass;
	/**
	 * Array class matching the element converter's destination type, which is also the class of
	 * every array built by the loops below.
	 */
	private final Class arrayDestinationClass;

	public ArrayParameterConverter(ParameterConverter elementConverter)
	{
		this.elementConverter = elementConverter;
		// A zero-length array is built only to obtain its class; for example, an element converter
		// from Integer to int gives Integer[].class here and int[].class on the next line.
		this.arrayConversionClass = Array.newInstance(elementConverter.getConversionClass(), 0).getClass();
		this.arrayDestinationClass = Array.newInstance(elementConverter.getDestinationClass(), 0).getClass();
	}

	private Object convertObjectArray(Class destinationClass, Object[] input, ConversionMap map) throws ParameterException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("performing item-by-item conversion of return value <" + input.getClass() + "> to <" + destinationClass
					+ ">");
		}
		try
		{
			int len = input.length;
			// itemClass comes from the requested destination, while the output's component type
			// comes from the element converter; when destinationClass is not an array type,
			// itemClass is null.
			Class itemClass = destinationClass.getComponentType();
			Object output = Array.newInstance(elementConverter.getDestinationClass(), len);
			// A reference component type allows plain array stores; a primitive component such as
			// int makes Array.newInstance return a primitive array, which must be filled with
			// Array.set.
			if (output instanceof Object[])
			{
				Object[] realOutput = (Object[]) output;
				for (int i = 0; i < len; i++)
				{
					realOutput[i] = elementConverter.convert(itemClass, input[i], map);
				}
				return realOutput;
			}
			else
			{
				for (int i = 0; i < len; i++)
				{
					// Array.set unwraps the boxed result, for example storing Integer 5 as int 5
					// in slot i; a null or wrongly typed result throws IllegalArgumentException,
					// which is caught below.
					Array.set(output, i, elementConverter.convert(itemClass, input[i], map));
				}
				return output;
			}
		}
		catch (IllegalArgumentException e)
		{
			// Failures are reported as ParameterException, which requires map to be a
			// ParameterConversionMap; otherwise this cast throws ClassCastException.
			throw new ParameterException(destinationClass, input, (ParameterConversionMap) map);
		}
	}

	private Object convertLongArray(Class destinationClass, long[] input, ConversionMap map) throws ParameterException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("performing item-by-item conversion of return value <long[]> to <" + destinationClass + ">");
		}
		try
		{
			int len = input.length;
			Class itemClass = destinationClass.getComponentType();
			Object output = Array.newInstance(elementConverter.getDestinationClass(), len);
			if (output instanceof Object[])
			{
				Object[] realOutput = (Object[]) output;
				for (int i = 0; i < len; i++)
				{
					// Each long is autoboxed to Long before it reaches the element converter; the
					// other primitive loops box their elements the same way.
					realOutput[i] = elementConverter.convert(itemClass, input[i], map);
				}
				return realOutput;
			}
			else
			{
				for (int i = 0; i < len; i++)
				{
					Array.set(output, i, elementConverter.convert(itemClass, input[i], map));
				}
				return output;
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new ParameterException(destinationClass, input, (ParameterConversionMap) map);
		}
	}

	private Object convertFloatArray(Class destinationClass, float[] input, ConversionMap map) throws ParameterException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("performing item-by-item conversion of return value <float[]> to <" + destinationClass + ">");
		}
		try
		{
			int len = input.length;
			Class itemClass = destinationClass.getComponentType();
			Object output = Array.newInstance(elementConverter.getDestinationClass(), len);
			if (output instanceof Object[])
			{
				Object[] realOutput = (Object[]) output;
				for (int i = 0; i < len; i++)
				{
					realOutput[i] = elementConverter.convert(itemClass, input[i], map);
				}
				return realOutput;
			}
			else
			{
				for (int i = 0; i < len; i++)
				{
					Array.set(output, i, elementConverter.convert(itemClass, input[i], map));
				}
				return output;
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new ParameterException(destinationClass, input, (ParameterConversionMap) map);
		}
	}

	private Object convertShortArray(Class destinationClass, short[] input, ConversionMap map) throws ParameterException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("performing item-by-item conversion of return value <short[]> to <" + destinationClass + ">");
		}
		try
		{
			int len = input.length;
			Class itemClass = destinationClass.getComponentType();
			Object output = Array.newInstance(elementConverter.getDestinationClass(), len);
			if (output instanceof Object[])
			{
				Object[] realOutput = (Object[]) output;
				for (int i = 0; i < len; i++)
				{
					realOutput[i] = elementConverter.convert(itemClass, input[i], map);
				}
				return realOutput;
			}
			else
			{
				for (int i = 0; i < len; i++)
				{
					Array.set(output, i, elementConverter.convert(itemClass, input[i], map));
				}
				return output;
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new ParameterException(destinationClass, input, (ParameterConversionMap) map);
		}
	}

	private Object convertBooleanArray(Class destinationClass, boolean[] input, ConversionMap map) throws ParameterException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("performing item-by-item conversion of return value <boolean[]> to <" + destinationClass + ">");
		}
		try
		{
			int len = input.length;
			Class itemClass = destinationClass.getComponentType();
			Object output = Array.newInstance(elementConverter.getDestinationClass(), len);
			if (output instanceof Object[])
			{
				Object[] realOutput = (Object[]) output;
				for (int i = 0; i < len; i++)
				{
					realOutput[i] = elementConverter.convert(itemClass, input[i], map);
				}
				return realOutput;
			}
			else
			{
				for (int i = 0; i < len; i++)
				{
					Array.set(output, i, elementConverter.convert(itemClass, input[i], map));
				}
				return output;
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new ParameterException(destinationClass, input, (ParameterConversionMap) map);
		}
	}

	private Object convertCharArray(Class destinationClass, char[] input, ConversionMap map) throws ParameterException
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("performing item-by-item conversion of return value <char[]> to <" + destinationClass + ">");
		}
		try
		{
			int len = input.length;
			Class itemClass = destinationClass.getComponentType();
			Object output = Array.newInstance(elementConverter.getDestinationClass(), len);
			if (output instanceof Object[])
			{
				Object[] realOutput = (Object[]) output;
				for (int i = 0; i < len; i++)
				{
					realOutput[i] = elementConverter.convert(itemClass, input[i], map);
				}
				return realOutput;
			}
			else
			{
				for (int i = 0; i < len; i++)
				{
					Array.set(output, i, elementConverter.convert(itemClass, input[i], map));
				}
				return output;
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new ParameterException(destinationClass, input, (ParameterConversionMap) map);
		}
	}

	private Object convertRare(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		// Tests each less common primitive array type in turn; a value that matches none of them,
		// including a non-array, fails with a ParameterException.
		if (value instanceof long[])
		{
			return convertLongArray(destinationClass, (long[]) value, map);
		}
		if (value instanceof short[])
		{
			return convertShortArray(destinationClass, (short[]) value, map);
		}
		if (value instanceof float[])
		{
			return convertFloatArray(destinationClass, (float[]) value, map);
		}
		if (value instanceof boolean[])
		{
			return convertBooleanArray(destinationClass, (boolean[]) value, map);
		}
		if (value instanceof char[])
		{
			return convertCharArray(destinationClass, (char[]) value, map);
		}
		throw new ParameterException(destinationClass, value, (ParameterConversionMap) map);
	}

	/**
	 * Worked case: with an Integer-to-int element converter, Integer[] {5, null} takes the
	 * Object-array path into an int[2]; 5 is stored as 5, and null becomes whatever NULL_INTEGER
	 * that element converter returns.
	 */
	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		// A null array converts to null without consulting the element converter.
		if (value == null)
		{
			return null;
		}
		if (value instanceof Object[])
		{
			return convertObjectArray(destinationClass, (Object[]) value, map);
		}
		// int, double and byte arrays are returned as the same instance, with no per-element
		// conversion and no check against destinationClass.
		if (value instanceof int[] || value instanceof double[] || value instanceof byte[])
		{
			return value;
		}
		return convertRare(destinationClass, value, map);
	}

	public Class getConversionClass()
	{
		return arrayConversionClass;
	}

	public Class getDestinationClass()
	{
		return arrayDestinationClass;
	}
}
