/*
 * Handles the boxed Short form and inherits the int destination class. A null argument becomes the
 * NULL_INTEGER constant, and any other value is widened, for example 300 becomes Integer 300.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class ShortParameterConverter extends SParameterConverter {

    @Override
    public Class getConversionClass() {
        return Short.class;
    }

    @Override
    public Object convert(Class type, Object value, ConversionMap conversionMap) throws ParameterException {
        return (value==null) ? NULL_INTEGER :  Integer.valueOf(((Short)value).intValue());
    }

}
