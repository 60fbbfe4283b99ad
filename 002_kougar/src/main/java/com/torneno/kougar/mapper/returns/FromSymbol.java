/*
 * Contract for converting a returned String into the requested class.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

public interface FromSymbol {
	public Object convert(Class<?> c, String o, ReturnConversionMap m) throws ReturnException;
}
