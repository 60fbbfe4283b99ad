/*
 * Converts return values to primitive longs. Integers are widened silently, doubles, bytes and
 * strings are coerced with a warning, and a null return value becomes Long.MIN_VALUE.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Converts return values to primitive longs; null maps to Long.MIN_VALUE.
 */
public class LReturnConverter extends AtomReturnConverter {

    private static final Logger LOG = Logger.getLogger(LReturnConverter.class);

    public LReturnConverter() {
    }

    protected static final Long NULL_LONG = Long.MIN_VALUE;

    public Object convert(Class c, Integer o, ReturnConversionMap m) {
        // Widened as is, so the integer null marker Integer.MIN_VALUE becomes -2147483648L rather
        // than Long.MIN_VALUE.
        return o.longValue();
    }

    public Object convert(Class c, Double o, ReturnConversionMap m) throws ReturnException {
        LOG.warn("the return value <" + o + "> should be converter to <" + Double.TYPE + "> rather than <" + c + ">");

        // Truncates toward zero and saturates at the long range, and NaN gives 0.
        return o.longValue();
    }

    public Object convert(Class c, Byte o, ReturnConversionMap m) throws ReturnException {
        LOG.warn("the return value <" + o + "> should be converter to <" + Byte.TYPE + "> or <" + Character.TYPE + "> rather than <" + c +
                ">");
        return o.longValue();
    }

    public Object convert(Class c, String o, ReturnConversionMap m) throws ReturnException {

        LOG.warn("the return value <" + o + "> should be converter to <" + String.class + "> rather than <" + c + ">");

        try {

            // Long.valueOf accepts only whole numbers, so "1.5" becomes a ReturnException.
            return Long.valueOf(o);

        } catch (NumberFormatException e) {
            throw new ReturnException(c, o, m);
        }
    }

    public Object convert(Class c, ReturnConversionMap m) {
        // Returned for a null value, keeping the long range's minimum as the null marker.
        return NULL_LONG;
    }

    public Class getConversionClass() {
        return Long.TYPE;
    }

}
