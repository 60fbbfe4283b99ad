/*
 * Converts return values to primitive floats. Integers, doubles, bytes and strings are coerced,
 * and each warning names the type the value would normally be converted to. A null return value
 * becomes Float.MIN_VALUE.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Converts return values to primitive floats; null maps to Float.MIN_VALUE.
 */
public class FReturnConverter extends AtomReturnConverter {

    private static final Logger LOG = Logger.getLogger(FReturnConverter.class);

    public FReturnConverter() {
    }

    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not a negative number.
     */
    protected static final Float NULL_FLOAT = Float.MIN_VALUE;

    public Object convert(Class c, Integer o, ReturnConversionMap m) {

        LOG.warn("the return value <" + o + "> should be converter to <" + Integer.TYPE + "> rather than <" + c + ">");

        // Integers above 2^24 may lose precision, because a float has a 24-bit significand.
        return o.floatValue();
    }

    public Object convert(Class c, Double o, ReturnConversionMap m) throws ReturnException {

        LOG.warn("the return value <" + o + "> should be converter to <" + Double.TYPE + "> rather than <" + c + ">");

        // Narrowing rounds to the nearest float, and doubles beyond the float range become
        // Infinity.
        return o.floatValue();
    }

    public Object convert(Class c, Byte o, ReturnConversionMap m) throws ReturnException {
        LOG.warn("the return value <" + o + "> should be converter to <" + Byte.TYPE + "> or <" + Character.TYPE + "> rather than <" + c +
                ">");

        return o.floatValue();
    }

    public Object convert(Class c, String o, ReturnConversionMap m) throws ReturnException {
        LOG.warn("the return value <" + o + "> should be converter to <" + String.class + "> rather than <" + c + ">");
        try {
            // Float.valueOf parses the string; a failure becomes a ReturnException carrying the
            // target class and value.
            return Float.valueOf(o);

        } catch (NumberFormatException e) {
            throw new ReturnException(c, o, m);
        }
    }

    public Object convert(Class c, ReturnConversionMap m) {
        // Returned for a null value, so a genuine Float.MIN_VALUE cannot be told apart from a
        // missing one.
        return NULL_FLOAT;
    }

    public Class getConversionClass() {
        return Float.TYPE;
    }

}
