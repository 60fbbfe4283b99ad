/*
 * Converts integer, double, byte and string return values to primitive booleans. Zero and null
 * markers become false. Every non-integer input logs a warning before it is coerced.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Converts return values to primitive booleans; null values and null markers map to false.
 */
public class BoolReturnConverter extends AtomReturnConverter {

    private static final Logger LOG = Logger.getLogger(BoolReturnConverter.class);

    public BoolReturnConverter() {
    }

    public Object convert(Class c, Integer o, ReturnConversionMap m) {
        // Integer.MIN_VALUE is the null marker and maps to false like 0. For example 5 gives true
        // and -1 gives true.
        return ((o.intValue() == Integer.MIN_VALUE) || (o.intValue() == 0)) ? false : true;
    }

    public Object convert(Class c, Double o, ReturnConversionMap m) throws ReturnException {

        LOG.warn("the return value <" + o + "> is not of type <integer>, coercing to <" + c + ">");

        // NaN gives false, and intValue truncates, so 0.5 gives false while 1.5 gives true.
        return (o.isNaN() || (o.intValue() == 0)) ? false : true;
    }

    public Object convert(Class c, Byte o, ReturnConversionMap m) throws ReturnException {

        LOG.warn("the return value <" + o + "> is not of type <integer>, coercing to <" + c + ">");

        return o.intValue() == 0 ? false : true;
    }

    public Object convert(Class c, String o, ReturnConversionMap m) throws ReturnException {

        LOG.warn("the return value <" + o + "> is not of type <integer>, attempting coercion to <" + c + ">");

        try {

            // A string is first parsed as an integer, so "0" gives false and "7" gives true. Only
            // if parsing fails are the exact, case-sensitive words "true" and "false" accepted;
            // anything else throws.
            return convert(c, Integer.valueOf(o), m);

        } catch (NumberFormatException e) {
            if (o.equals("true"))
                return true;
            else if (o.equals("false"))
                return false;
            else
                throw new ReturnException(c, o, m);
        }
    }

    public Object convert(Class c, ReturnConversionMap m) {
        // A null return value maps to false because a primitive cannot hold null.
        return false;
    }

    public Class getConversionClass() {
        return Boolean.TYPE;
    }

}
