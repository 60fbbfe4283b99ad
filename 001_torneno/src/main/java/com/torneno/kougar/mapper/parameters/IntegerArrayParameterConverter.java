/*
 * Unboxes an Integer[] into a new int[] of the same length, with Integer.MIN_VALUE standing in for
 * null elements.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class IntegerArrayParameterConverter implements ParameterConverter {

	@Override
	public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
		if (obj == null) {
			return null;
		}
		try {
			// Input that is not an Integer[] fails this cast and is reported as a
			// ParameterException. For {1, null, 3} the result is {1, Integer.MIN_VALUE, 3}.
			Integer[] incomingInts = (Integer[])obj;
			int[] newInts = new int[incomingInts.length];
			for (int i = 0; i < incomingInts.length; i++) {
				newInts[i] = null == incomingInts[i] ? Integer.MIN_VALUE : incomingInts[i].intValue(); // null elements become Integer.MIN_VALUE
			}
			return newInts;
		}
		catch (ClassCastException e) {
			throw new ParameterException(returnType, obj, (ParameterConversionMap)map);
		}
	}

	@Override
	public Class getConversionClass() {
		return Integer[].class;
	}

	@Override
	public Class getDestinationClass() {
		return int[].class;
	}
}
