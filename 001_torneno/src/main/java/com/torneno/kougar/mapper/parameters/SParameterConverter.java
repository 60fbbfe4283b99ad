/*
 * Converts a primitive short argument to an int by unboxing the Short and widening it, for example
 * -5 becomes -5. The value must be a non-null Short, since unboxing null throws
 * NullPointerException.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class SParameterConverter implements ParameterConverter {

    @Override
    public Object convert(Class type, Object value, ConversionMap conversionMap) throws ParameterException {
        return ((Short)value).intValue();
    }

    @Override
    public Class getConversionClass() {
        return short.class;
    }

    @Override
    public Class getDestinationClass() {
        return int.class;
    }

}
