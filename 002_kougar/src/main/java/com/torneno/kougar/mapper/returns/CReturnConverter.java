/*
 * Converts incoming values to a primitive char boxed as Character, logging a warning for every
 * source type other than a missing value. Numbers are narrowed to char by truncation, strings give
 * their first character, and a missing value becomes the '\0' character.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Converts return values to primitive characters.
 */

public class CReturnConverter extends AtomReturnConverter {
	private static final Logger LOG = Logger.getLogger(CReturnConverter.class);

	/**
	 * Value returned for a missing value; it is the same character a zero byte or integer converts
	 * to.
	 */
	protected static final Character  NULL_CHAR  = new Character('\0');

	public Object convert(Class type, Integer i, ReturnConversionMap map) {
		LOG.warn("the return value <" + i + "> is not of type <character>, coercing to <" + type + ">");
		return new Character((char)i.intValue());
	}

	public Object convert(Class type, Double d, ReturnConversionMap map) throws ReturnException{
		LOG.warn("the return value <" + d + "> is not of type <character>, coercing to <" + type + ">");
		// Truncated to int before narrowing, so 65.9 gives 'A'.
		return new Character((char)d.intValue());
	}

    public Object convert(Class type, Byte b, ReturnConversionMap map) throws ReturnException {
        LOG.warn("the return value <" + b + "> is not of type <character>, coercing to <" + type + ">");
        return new Character((char) b.intValue());
    }

    public Object convert(Class type, String s, ReturnConversionMap map) throws ReturnException {
		LOG.warn("the return value <" + s + "> is not of type <character>, attempting coercion to <" + type + ">");
		try {
		    // Only the first character is kept, so "abc" gives 'a'; an empty string throws
		    // StringIndexOutOfBoundsException, which is caught below as an
		    // IndexOutOfBoundsException.
		    return new Character(s.charAt(0));
		} catch (IndexOutOfBoundsException e) {
		    throw new ReturnException(type, s, map);
		}
	}

	/**
	 * Null converts to the null character without complaint.
	 */
	public Object convert(Class type, ReturnConversionMap map) {
		return NULL_CHAR;
	}

	public Class getConversionClass() {
		return Character.TYPE;
	}

}
