/*
 * Extends the boolean mapping to the Boolean wrapper, adding Integer.MIN_VALUE as the value sent
 * for null.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class BooleanParameterConverter extends BoolParameterConverter {
    protected static final Integer NULL = Integer.valueOf(Integer.MIN_VALUE);

    @Override
    public Object convert(Class returnType, Object object, ConversionMap map) throws ParameterException {
        Boolean b = (Boolean) object;
        // Null gives NULL, true gives 1 and false gives 0, and all three are shared Integer
        // instances.
        return b == null  ? NULL : b.booleanValue() ? TRUE : FALSE;
    }

    @Override
    public Class getConversionClass() {
        return Boolean.class;
    }
}
