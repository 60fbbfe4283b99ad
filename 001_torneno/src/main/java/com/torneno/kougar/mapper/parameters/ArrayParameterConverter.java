/*
 * Converts whole arrays by applying a wrapped element converter to each item. The constructor
 * derives the array conversion and destination classes from the element converter's classes.
 * convert returns null for null, converts Object[] item by item, returns int[], double[] and
 * byte[] unchanged, and sends long, short, float, boolean and char arrays through convertRare to
 * per-type loops. Each loop allocates a result of the element converter's destination class and
 * fills it directly when it is a reference array, or through Array.set when it is primitive. Each
 * loop reports an IllegalArgumentException as a ParameterException with the map cast to
 * ParameterConversionMap.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

public final class ArrayParameterConverter implements ParameterConverter {
	private static final Logger LOG = Logger.getLogger(ArrayParameterConverter.class);

	private final ParameterConverter elementConverter;
	private final Class conversionClass;
	private final Class destinationClass;

	public ArrayParameterConverter(ParameterConverter elementConverter) {
		this.elementConverter = elementConverter;
		// A zero-length instance yields the array class itself; an element conversion class of
		// Long.class gives Long[].class, and Integer.TYPE gives int[].class.
		conversionClass = Array.newInstance(elementConverter.getConversionClass(), 0).getClass();
		destinationClass = Array.newInstance(elementConverter.getDestinationClass(), 0).getClass();
	}
	
	/**
	 * Converts Object[] item by item with the converter for the element type.
	 * @throws ParameterException
	 */
	private Object convertObjectArray(Class returnType, Object[] object, ConversionMap map) throws ParameterException {
		if (LOG.isDebugEnabled()) LOG.debug("performing item-by-item conversion of return value <" + object.getClass() + "> to <" + returnType + ">");

		try {
			int length = object.length;
			// Each element is converted to the component type of the requested array type. For a
			// non-array returnType, getComponentType is null and that null is what each element
			// call receives.
			Class returnComponentType = returnType.getComponentType();

			// the result array is built from the element converter's destination class
			Object result = Array.newInstance(elementConverter.getDestinationClass(), length);
			// A reference-type result array takes each converted element by plain assignment, with
			// no reflection.
			if (result instanceof Object[]) {
				Object[] newResult = (Object[])result;
				for (int i = 0; i < length; i++) {
					newResult[i] = elementConverter.convert(returnComponentType, object[i], map);
				}
				return newResult;
			} else {
				// primitive result arrays are filled through Array.set()
				for (int i = 0; i < length; i++) {
					// Array.set unwraps and widens the boxed element. A value that cannot be
					// unwrapped to the component type throws IllegalArgumentException, which the
					// catch below reports.
					Array.set(result, i, elementConverter.convert(returnComponentType, object[i], map));
				}
				return result;
			}
		} catch (IllegalArgumentException e) {
			// The failure names the whole source array and the requested array type, not the index
			// of the element that failed.
			throw new ParameterException(returnType, object, (ParameterConversionMap)map);
		}
	}
	
	/**
	 * Converts long[] item by item with the converter for the element type.
	 * @throws ParameterException
	 */
	private Object convertLongArray(Class returnType, long[] object, ConversionMap map) throws ParameterException {
		if (LOG.isDebugEnabled()) LOG.debug("performing item-by-item conversion of return value <long[]> to <" + returnType + ">");

		try {
			int length = object.length;

			Class returnComponentType = returnType.getComponentType();

			Object result = Array.newInstance(elementConverter.getDestinationClass(), length);
			if (result instanceof Object[]) {
				Object[] newResult = (Object[])result;
				for (int i = 0; i < length; i++) {
					// Each long is boxed to a Long before reaching the element converter, so that
					// converter must accept the wrapper type. The short, float, boolean and char
					// loops box their elements the same way.
					newResult[i] = elementConverter.convert(returnComponentType, object[i], map);
				}
				return newResult;
			} else {
				// primitive result arrays are filled through Array.set()
				for (int i = 0; i < length; i++) {
					Array.set(result, i, elementConverter.convert(returnComponentType, object[i], map));
				}
				return result;
			}
		} catch (IllegalArgumentException e) {
			throw new ParameterException(returnType, object, (ParameterConversionMap)map);
		}
	}

	/**
	 * Converts float[] item by item with the converter for the element type.
	 * @throws ParameterException
	 */
	private Object convertFloatArray(Class returnType, float[] object, ConversionMap map) throws ParameterException {
		if (LOG.isDebugEnabled()) LOG.debug("performing item-by-item conversion of return value <float[]> to <" + returnType + ">");

		try {
			int length = object.length;

			Class returnComponentType = returnType.getComponentType();

			Object result = Array.newInstance(elementConverter.getDestinationClass(), length);
			if (result instanceof Object[]) {
				Object[] newResult = (Object[])result;
				for (int i = 0; i < length; i++) {
					newResult[i] = elementConverter.convert(returnComponentType, object[i], map);
				}
				return newResult;
			} else {
				// primitive result arrays are filled through Array.set()
				for (int i = 0; i < length; i++) {
					Array.set(result, i, elementConverter.convert(returnComponentType, object[i], map));
				}
				return result;
			}
		} catch (IllegalArgumentException e) {
			throw new ParameterException(returnType, object, (ParameterConversionMap)map);
		}
	}

	/**
	 * Converts short[] item by item with the converter for the element type.
	 * @throws ParameterException
	 */
	private Object convertShortArray(Class returnType, short[] object, ConversionMap map) throws ParameterException {
		if (LOG.isDebugEnabled()) LOG.debug("performing item-by-item conversion of return value <short[]> to <" + returnType + ">");

		try {
			int length = object.length;

			Class returnComponentType = returnType.getComponentType();

			Object result = Array.newInstance(elementConverter.getDestinationClass(), length);
			if (result instanceof Object[]) {
				Object[] newResult = (Object[])result;
				for (int i = 0; i < length; i++) {
					newResult[i] = elementConverter.convert(returnComponentType, object[i], map);
				}
				return newResult;
			} else {
				// primitive result arrays are filled through Array.set()
				for (int i = 0; i < length; i++) {
					Array.set(result, i, elementConverter.convert(returnComponentType, object[i], map));
				}
				return result;
			}
		} catch (IllegalArgumentException e) {
			throw new ParameterException(returnType, object, (ParameterConversionMap)map);
		}
	}

	/**
	 * Converts boolean[] item by item with the converter for the element type.
	 * @throws ParameterException
	 */
	private Object convertBooleanArray(Class returnType, boolean[] object, ConversionMap map) throws ParameterException {
		if (LOG.isDebugEnabled()) LOG.debug("performing item-by-item conversion of return value <boolean[]> to <" + returnType + ">");

		try {
			int length = object.length;

			Class returnComponentType = returnType.getComponentType();

			Object result = Array.newInstance(elementConverter.getDestinationClass(), length);
			if (result instanceof Object[]) {
				Object[] newResult = (Object[])result;
				for (int i = 0; i < length; i++) {
					newResult[i] = elementConverter.convert(returnComponentType, object[i], map);
				}
				return newResult;
			} else {
				// primitive result arrays are filled through Array.set()
				for (int i = 0; i < length; i++) {
					Array.set(result, i, elementConverter.convert(returnComponentType, object[i], map));
				}
				return result;
			}
		} catch (IllegalArgumentException e) {
			throw new ParameterException(returnType, object, (ParameterConversionMap)map);
		}
	}

	/**
	 * Converts char[] item by item with the converter for the element type.
	 * @throws ParameterException
	 */
	private Object convertCharArray(Class returnType, char[] object, ConversionMap map) throws ParameterException {
		if (LOG.isDebugEnabled()) LOG.debug("performing item-by-item conversion of return value <char[]> to <" + returnType + ">");

		try {
			int length = object.length;

			Class returnComponentType = returnType.getComponentType();

			Object result = Array.newInstance(elementConverter.getDestinationClass(), length);
			if (result instanceof Object[]) {
				Object[] newResult = (Object[])result;
				for (int i = 0; i < length; i++) {
					newResult[i] = elementConverter.convert(returnComponentType, object[i], map);
				}
				return newResult;
			} else {
				// primitive result arrays are filled through Array.set()
				for (int i = 0; i < length; i++) {
					Array.set(result, i, elementConverter.convert(returnComponentType, object[i], map));
				}
				return result;
			}
		} catch (IllegalArgumentException e) {
			throw new ParameterException(returnType, object, (ParameterConversionMap)map);
		}
	}

	/**
	 * Dispatches the less common primitive array types to their item-by-item conversions.
	 *
	 * @return the converted object
	 * @param returnType the requested return type
	 * @param object the java object to convert
	 * @param map the conversion map
	 * @throws ParameterException if the object is an unexpected type
	 */
	private Object convertRare(Class returnType, Object object, ConversionMap map) throws ParameterException {
		// The five array types are disjoint, so the test order does not change the result.
		// Anything else, such as a String or a List, ends in ParameterException.
		if (object instanceof long[]) {
			return convertLongArray(returnType, (long[])object, map);
		} else if (object instanceof short[]) {
			return convertShortArray(returnType, (short[])object, map);
		} else if (object instanceof float[]) {
			return convertFloatArray(returnType, (float[])object, map);
		} else if (object instanceof boolean[]) {
			return convertBooleanArray(returnType, (boolean[])object, map);
		} else if (object instanceof char[]) {
			return convertCharArray(returnType, (char[])object, map);
		} else {
			throw new ParameterException(returnType, object, (ParameterConversionMap)map);
		}
	}

	/**
	 * Converts the object to some java object.
	 *
	 * @return java object
	 * @throws ParameterException if a problem is encountered in conversion
	 */
	@Override
	public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
		// Null stays null instead of becoming a sentinel value, unlike several scalar converters
		// in this package.
		if (obj == null) {
			return null;
		}

		if (obj instanceof Object[]) {
			return convertObjectArray(returnType, (Object[])obj, map);
		}

		// int, double and byte arrays are passed through unchanged
		if (obj instanceof int[] || obj instanceof double[] || obj instanceof byte[]) {
			// These arrays are returned as the same instance, without consulting the element
			// converter or returnType.
			return obj;
		}

		return convertRare(returnType, obj, map);
	}

	@Override
	public Class getConversionClass() {
		// Both array classes are computed once in the constructor and returned unchanged
		// afterwards.
		return conversionClass;
	}

	@Override
	public Class getDestinationClass() {
		return destinationClass;
	}
}
