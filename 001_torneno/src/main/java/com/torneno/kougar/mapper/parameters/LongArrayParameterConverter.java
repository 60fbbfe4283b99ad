/*
 * Converts a Long[] to an int[] element by element with LParameterConverter.convertToInt. Input
 * that is not a Long[] is reported as a ParameterException.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

public class LongArrayParameterConverter implements ParameterConverter {

    @Override
    public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
        try {
            // Null passes the cast and is handled by valueOf. Any other type fails the cast and is
            // reported with the map cast to ParameterConversionMap.
            return valueOf((Long[]) obj);
        }
        catch (ClassCastException e) {
            throw new ParameterException(returnType, obj, (ParameterConversionMap)map);
        }
    }

    @Override
    public Class getConversionClass() {
        return Long[].class;
    }

    @Override
    public Class getDestinationClass() {
        return int[].class;
    }

    /**
     * Static, so other code in this package can call it directly. It returns null for a null
     * array, and otherwise an int[] of the same length.
     */
    static int[] valueOf(Long[] number) throws ParameterException {
        if (number == null) {
            return null;
        }
        int[] result = new int[number.length];
        for (int i = 0; i < number.length; i++) {
            Long value = number[i];
            // Every element, including null ones, is handed to convertToInt, which decides the int
            // value, so this loop has no null handling of its own.
            result[i] = LParameterConverter.convertToInt(value);
        }
        return result;
    }
}
