/*
 * Widens a primitive float to a double. The Float subclass adds a null case.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class FParameterConverter implements ParameterConverter {

	@Override
	public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
		// The widening keeps the float's exact binary value, so 0.1f becomes 0.10000000149011612,
		// not 0.1.
		return ((Float)obj).doubleValue();
	}

	@Override
	public Class getConversionClass() {
		return Float.TYPE;
	}
	
	@Override
	public Class getDestinationClass() {
		return Double.TYPE;
	}
}
