/*
 * Handles the Character wrapper with the same first-byte rule, mapping null to the byte 0.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class CharacterParameterConverter extends CParameterConverter {

	@Override
	public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
		// Null returns the inherited NULL byte 0, so it cannot be told apart from a character
		// whose first encoded byte is 0.
		return obj == null ? NULL : obj.toString().getBytes()[0]; //Get First byte
	}
	
	@Override
	public Class getConversionClass() {
		return Character.class;
	}
}
