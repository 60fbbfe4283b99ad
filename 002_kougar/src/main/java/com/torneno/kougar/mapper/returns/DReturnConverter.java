/*
 * Converts values to a primitive double boxed as Double, with NaN standing for null. A Double
 * passes through unchanged, including NaN. Integers and bytes are widened with a warning, strings
 * are parsed with Double.valueOf, and anything unparsable raises ReturnException.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Catchall for all float conversions
 */

public class DReturnConverter extends AtomReturnConverter {
	private static final Logger LOG = Logger.getLogger(DReturnConverter.class);

	/**
	 * NaN sentinel returned for a missing value; DoubleReturnConverter maps the same NaN back to
	 * null.
	 */
	protected static final Double  NULL_FLOAT  = new Double(Double.NaN);

	public Object convert(Class type, Integer i, ReturnConversionMap map) {
		LOG.warn("the return value <" + i + "> is not of type <float>, coercing to <" + type + ">");
		return new Double(i.doubleValue());
	}

	public Object convert(Class type, Double d, ReturnConversionMap map) throws ReturnException {
		return d;
	}

	public Object convert(Class type, Byte b, ReturnConversionMap map) throws ReturnException {
		LOG.warn("the return value <" + b + "> is not of type <float>, coercing to <" + type + ">");
		return new Double(b.doubleValue());
	}

	public Object convert(Class type, String s, ReturnConversionMap map) throws ReturnException  {
		LOG.warn("the return value <" + s + "> is not of type <float>, attempting coercion to <" + type + ">");
		try {
			// Double.valueOf accepts forms such as "1e3", giving 1000.0, and "NaN", which becomes
			// the null sentinel.
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			throw new ReturnException(type, s, map);
		}
	}

	/**
	 * Null converts to NaN without complaint.
	 */
	public Object convert(Class type, ReturnConversionMap map) {
		return NULL_FLOAT;
	}

	public Class getConversionClass() {
		return Double.TYPE;
	}

}
