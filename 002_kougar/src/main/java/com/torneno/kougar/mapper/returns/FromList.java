package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

/*
 * Hold all the return value converted independently from the target Java class
 */
interface FromList {
	public Object convert(Class targetclass, Object[] objectArray, ReturnConversionMap conversionMap) throws ReturnException;
}
