/*
 * Converts returned arrays into Java arrays of a requested array type by running a single-element
 * ReturnConverter over each item. The static convert is shared so other callers can reuse the same
 * per-item logic with their own element converter. It uses three separate loops: one for
 * reference-typed target arrays, one for primitive-typed target arrays filled reflectively, and
 * one for primitive source arrays read reflectively.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

/**
 * Convert a java array. Delegates to another return converter for single items.
 * 
 */
public class ArrayReturnConverter implements ReturnConverter {
	private final static Logger LOG = Logger.getLogger(ArrayReturnConverter.class);

	private final ReturnConverter converter;

	private final Class arrayClass;

	public ArrayReturnConverter(ReturnConverter converter) {
		this.converter = converter;
		// Derives the array class from the element converter's class, so an element converter for
		// byte.class gives byte[].class.
		arrayClass = Array.newInstance(converter.getConversionClass(), 0).getClass();
	}

	public Object convert(Class type, Object value, ConversionMap conversionMap) throws ReturnException {
		return convert(converter, type, value, conversionMap);
	}
	
	public Class getConversionClass() {
		return arrayClass;
	}

	/**
	 * Null counts as convertible, and so does any array assignable to arrayClass.
	 */
	public boolean canConvert(Object value) {		
		return (value == null || arrayClass.isAssignableFrom(value.getClass()));
	}
	
	/**
	 * The type argument must be an array class, because its component type sizes and types the new
	 * array.
	 */
	public static Object convert(ReturnConverter converter, Class type, Object value, ConversionMap conversionMap) throws ReturnException {
		// A value that already fits the requested type is returned as is, without converting its
		// elements.
		if (value == null || type.isAssignableFrom(value.getClass())) { 
			return value;
		} else if (value instanceof Object[]) {
			// the elements of the Array need to be converted individually
			if (LOG.isDebugEnabled()) {
				LOG.debug("performing item-by-item conversion of return value <" + value + "> to <" + type + ">");
			}
			
			try {
				final Object[] queryResultObject = ((Object[]) value);
				final int len = queryResultObject.length;
				final Class componentType = type.getComponentType();
				final Object returnArray = Array.newInstance(componentType, len);
				// With type byte[].class the new array is a byte[], not an Object[]. Each
				// converted Byte then goes through Array.set, which unboxes it; a result of the
				// wrong boxed type throws IllegalArgumentException, reported below as
				// ReturnException.
				if (returnArray instanceof Object[]) { // for loops broken out to avoid checking array type on each iteration
					final Object[] castReturnArray = (Object[]) returnArray;
					for (int i = 0; i < len; i++) {
						castReturnArray[i] = converter.convert(componentType, queryResultObject[i], conversionMap);						
					}
					return castReturnArray;
				} else {
					for (int i = 0; i < len; i++) {
						Array.set(returnArray, i, converter.convert(componentType, queryResultObject[i], conversionMap));
					}				
					return returnArray;
				}
				
			} catch (IllegalArgumentException iae) {
				throw new ReturnException(type, value, (ReturnConversionMap) conversionMap, iae);
			}
						
		} else if (value.getClass().isArray()) {
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("performing item-by-item conversion of return value <" + value + "> to <" + type + ">");
			}
			
			try {
				final int len = Array.getLength(value);
				final Class componentType = type.getComponentType();
				final Object returnArray = Array.newInstance(componentType, len);
				for (int i = 0; i < len; i++) {
					Array.set(returnArray, i, converter.convert(componentType, Array.get(value, i), conversionMap));
				}
				return returnArray;
				
			} catch (IllegalArgumentException iae) {
				throw new ReturnException(type, value, (ReturnConversionMap) conversionMap, iae);
			}
						
		} else {
			// A non-null value that is not an array cannot be converted item by item.
			throw new ReturnException(type, value, (ReturnConversionMap) conversionMap);
		}
	}

}
