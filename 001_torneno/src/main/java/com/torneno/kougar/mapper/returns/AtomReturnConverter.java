/*
 * Base for converters that produce a single value. It implements every From* interface except
 * FromDictionary. Vector and list inputs are reduced to their first element, and that element is
 * converted again, so a subclass only supplies the single-value overloads and the null case. An
 * empty vector or list is treated like a null return.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Result converter base for all return converters that convert a "simple" return.
 * 
 */
@SuppressWarnings("rawtypes")
abstract class AtomReturnConverter extends AbstractReturnConverter implements FromInteger, FromFloat,
		FromCharacter, FromSymbol, FromIntegerVector, FromFloatVector, FromCharacterVector, FromSymbolVector, FromList,
		FromNull {

	private static final Logger LOG = Logger.getLogger(AtomReturnConverter.class);

	/*
	 * The following methods are used for cases when an array is returned but it is expected that an
	 * atomic value should be returned. Default behavior is to just return the first element of the array.
	 */
	public Object convert(Class type, Object[] value, ReturnConversionMap returnMap) throws ReturnException {
		LOG.warn("received <list> while expecting an atom, converting first element");
		// The first element is typed Object, so it goes back through the runtime-type dispatch in
		// AbstractReturnConverter.convert. A nested array is therefore reduced again, and an empty
		// list reaches the FromNull overload.
		return value.length == 0 ? convert(type, returnMap) : convert(type, value[0], returnMap);
	}

	public Object convert(Class type, int[] value, ReturnConversionMap returnMap) throws ReturnException {
		LOG.warn("received <integer vector> while expecting an atom, converting first element");
		// int[]{4, 9} is converted as Integer 4 through the Integer overload, and 9 is discarded.
		return value.length == 0 ? convert(type, returnMap) : convert(type, Integer.valueOf(value[0]), returnMap);
	}

	public Object convert(Class type, double[] value, ReturnConversionMap returnMap) throws ReturnException {
		LOG.warn("received <float vector> while expecting an atom, converting first element");
		return value.length == 0 ? convert(type, returnMap) : convert(type, Double.valueOf(value[0]), returnMap);
	}

	public Object convert(Class type, byte[] value, ReturnConversionMap returnMap) throws ReturnException {
		LOG.warn("received <character vector> while expecting an atom, converting first element");
		// The byte is boxed so the Byte overload handles it, as it would a single character.
		return value.length == 0 ? convert(type, returnMap) : convert(type, Byte.valueOf(value[0]), returnMap);
	}

	public Object convert(Class type, String[] value, ReturnConversionMap returnMap) throws ReturnException {
		LOG.warn("received <symbol vector> while expecting an atom, converting first element");
		return value.length == 0 ? convert(type, returnMap) : convert(type, value[0], returnMap);
	}

}
