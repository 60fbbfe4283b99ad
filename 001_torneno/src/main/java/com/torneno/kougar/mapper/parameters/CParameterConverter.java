/*
 * Converts a primitive char to a single byte taken from its string encoding. The NULL constant is
 * used only by the wrapper subclass.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class CParameterConverter implements ParameterConverter {
	protected static final Byte NULL = (byte) 0;

	@Override
	public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
		// getBytes uses the platform default charset, so 'A' gives 65. A character that encodes to
		// several bytes keeps only the first.
		return obj.toString().getBytes()[0]; //Get First byte
	}

	@Override
	public Class getConversionClass() {
		return Character.TYPE;
	}
	
	@Override
	public Class getDestinationClass() {
		return Byte.TYPE;
	}
}
