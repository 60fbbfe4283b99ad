/*
 * Widens a Byte to an int and reports any non-Byte input as a ParameterException.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class ByteParameterConverter implements ParameterConverter {
	@Override
	public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
		//null check
		if (obj == null) {
			// Null becomes the NULL_INTEGER value inherited through ParameterConverter, not a Java
			// null.
			return NULL_INTEGER;
		} else {
			try {
				//cast and return object as Integer
				Byte b = (Byte)obj;
				// Sign extension keeps the value, so a byte of -5 becomes the Integer -5.
				return b.intValue();
			} catch (ClassCastException e) {
				throw new ParameterException(returnType, obj, (ParameterConversionMap)map);
			}
		}
	}

	@Override
	public Class getConversionClass() {
		return Byte.class;
	}
	
	@Override
	public Class getDestinationClass() {
		return Integer.TYPE;
	}
}
