/*
 * Converts return values to Boolean objects. Null markers become null before the primitive
 * converter's rules apply, and bytes fall through to the parent unchanged.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

/**
 * Converts return values to Boolean objects; null values and null markers map to null.
 */
public class BooleanReturnConverter extends BoolReturnConverter {

    public BooleanReturnConverter() {
    }

    public Object convert(Class c, Integer o, ReturnConversionMap m) {
        // Only the integer null marker becomes null; every other value, including 0, follows the
        // parent's rules.
        return o.intValue() == Integer.MIN_VALUE ? null : super.convert(c, o, m);
    }

    public Object convert(Class c, Double o, ReturnConversionMap m) throws ReturnException {
        // NaN becomes null instead of false.
        return o.isNaN() ? null : super.convert(c, o, m);
    }

    public Object convert(Class c, String o, ReturnConversionMap m) throws ReturnException {
        // An empty string becomes null before any parsing or warning.
        return o.equals("") ? null : super.convert(c, o, m);
    }

    public Object convert(Class c, ReturnConversionMap m) {
        return null;
    }

    public Class getConversionClass() {
        return Boolean.class;
    }

}
