/*
 * Converts return values to primitive ints. Integers pass through, doubles and bytes are coerced
 * with a warning, and strings are parsed. A null return value becomes Integer.MIN_VALUE, the same
 * marker the boolean converters treat as null.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Converts return values to primitive ints, truncating other numbers; null maps to Integer.MIN_VALUE.
 */
public class IReturnConverter extends AtomReturnConverter {

    private static final Logger LOG = Logger.getLogger(IReturnConverter.class);

    public IReturnConverter() {
    }

    protected static final Integer NULL_INT = Integer.MIN_VALUE;
    /**
     * The same marker widened to a long, -2147483648L.
     */
    protected static final Long NULL_LONG_INT = NULL_INT.longValue();

    public Object convert(Class c, Integer o, ReturnConversionMap m) {
        return o;
    }

    public Object convert(Class c, Double o, ReturnConversionMap m) throws ReturnException {

        LOG.warn("the return value <" + o + "> is not of type <integer>, coercing to <" + c + ">");

        // Double.intValue truncates toward zero and saturates: 3.9 gives 3, -3.9 gives -3, 1e10
        // gives Integer.MAX_VALUE, and NaN gives 0.
        return o.intValue();
    }

    public Object convert(Class c, Byte o, ReturnConversionMap m) throws ReturnException {

        LOG.warn("the return value <" + o + "> is not of type <integer>, coercing to <" + c + ">");

        return o.intValue();
    }

    public Object convert(Class c, String o, ReturnConversionMap m) throws ReturnException {

        LOG.warn("the return value <" + o + "> is not of type <integer>, attempting coercion to <" + c + ">");

        try {

            // Only whole decimal numbers parse, so "12" gives 12 while "1.5" throws a
            // ReturnException.
            return Integer.valueOf(o);

        } catch (NumberFormatException e) {
            throw new ReturnException(c, o, m);
        }

    }

    public Object convert(Class c, ReturnConversionMap m) {
        // Returned for a null value, so an integer that really equals Integer.MIN_VALUE reads as
        // null to later code.
        return NULL_INT;
    }

    public Class getConversionClass() {
        return Integer.TYPE;
    }

}
