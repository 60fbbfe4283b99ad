/*
 * Maps a primitive boolean to the shared Integer constants 1 and 0. The subclass reuses these
 * constants and adds a null case.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class BoolParameterConverter implements ParameterConverter {
    protected static final Integer FALSE = Integer.valueOf(0);
    protected static final Integer TRUE = Integer.valueOf(1);

    @Override
    public Object convert(Class returnType, Object object, ConversionMap map) throws ParameterException {
        // A null argument fails on unboxing, because this converter has no null sentinel.
        return ((Boolean) object).booleanValue() ? TRUE : FALSE;
    }

    @Override
    public Class getConversionClass() {
        return Boolean.TYPE;
    }

    @Override
    public Class getDestinationClass() {
        return Integer.TYPE;
    }
}
