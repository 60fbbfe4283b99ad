/*
 * Converts return values to primitive doubles. Integers and bytes are widened and strings are
 * parsed, each with a warning. A null return value becomes NaN.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Converts return values to primitive doubles; null maps to NaN.
 */
public class DReturnConverter extends AtomReturnConverter {

    private static final Logger LOG = Logger.getLogger(DReturnConverter.class);

    public DReturnConverter() {
    }

    /**
     * NaN is the null marker, which BoolReturnConverter and BooleanReturnConverter also treat as
     * null.
     */
    protected static final Double NULL_FLOAT = Double.NaN;

    public Object convert(Class c, Integer o, ReturnConversionMap m) {

        LOG.warn("the return value <" + o + "> is not of type <float>, coercing to <" + c + ">");

        // Widening is exact, so only the warning tells a caller that the type differed from what
        // was declared.
        return o.doubleValue();
    }

    public Object convert(Class c, Double o, ReturnConversionMap m) throws ReturnException {
        // Doubles pass through unchanged, so an incoming NaN stays NaN.
        return o;
    }

    public Object convert(Class c, Byte o, ReturnConversionMap m) throws ReturnException {
        LOG.warn("the return value <" + o + "> is not of type <float>, coercing to <" + c + ">");

        return o.doubleValue();
    }

    public Object convert(Class c, String o, ReturnConversionMap m) throws ReturnException {
        LOG.warn("the return value <" + o + "> is not of type <float>, attempting coercion to <" + c + ">");
        try {

            // Double.valueOf parses forms such as "1.5" or "1e3". An unparsable string becomes a
            // ReturnException naming the target class and value.
            return Double.valueOf(o);

        } catch (NumberFormatException e) {
            throw new ReturnException(c, o, m);
        }
    }

    public Object convert(Class c, ReturnConversionMap m) {
        return NULL_FLOAT;
    }

    public Class getConversionClass() {
        return Double.TYPE;
    }

}
