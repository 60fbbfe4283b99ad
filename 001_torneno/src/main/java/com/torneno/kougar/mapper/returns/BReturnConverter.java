/*
 * Converts returned values to a primitive byte. Integer and Double values are narrowed with a
 * warning. A String is parsed as a decimal byte, a Byte passes through unchanged, and a null
 * return becomes zero. Vectors and lists reach these overloads one element at a time through the
 * inherited first-element handling.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

public class BReturnConverter extends AtomReturnConverter {

    private static final Logger LOG = Logger.getLogger(BReturnConverter.class);
    protected static final Byte NULL_BYTE = Byte.valueOf((byte) 0);

    public Object convert(Class type, Integer value, ReturnConversionMap returnMap) {
        LOG.warn("the return value <" + value + "> is not of type <character>, coercing to <" + type + ">");
        // Narrowing keeps only the low eight bits, so 300 becomes 44 and 200 becomes -56.
        return Byte.valueOf(value.byteValue());
    }

    public Object convert(Class type, Double value, ReturnConversionMap returnMap) throws ReturnException {
        LOG.warn("the return value <" + value + "> is not of type <character>, coercing to <" + type + ">");
        // Double.byteValue truncates toward zero and then narrows, so 3.9 becomes 3 and 200.0
        // becomes -56.
        return Byte.valueOf(value.byteValue());
    }

    public Object convert(Class type, Byte value, ReturnConversionMap returnMap) throws ReturnException {
        return value;
    }

    public Object convert(Class type, String value, ReturnConversionMap returnMap) throws ReturnException {
        LOG.warn("the return value <" + value + "> is not of type <character>, attempting coercion to <" + type + ">");
        try {
            // Accepts only decimal text in the range -128 to 127. Inputs such as "300" or "a"
            // throw NumberFormatException, which is reported as ReturnException.
            return Byte.valueOf(value);
        } catch (NumberFormatException nfe) {
            throw new ReturnException(type, value, returnMap);
        }
    }

    /**
     * A null return maps to the shared zero byte rather than to null, so callers expecting a
     * primitive never receive null.
     */
    public Object convert(Class type, ReturnConversionMap returnMap) {
        return NULL_BYTE;
    }

    public Class getConversionClass() {
        return byte.class;
    }

}
