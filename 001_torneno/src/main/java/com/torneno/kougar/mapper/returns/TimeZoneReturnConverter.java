/*
 * Turns a time zone id string from a query result into a TimeZone through ImmutableTimeZone,
 * returning null for a null value.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.ImmutableTimeZone;

import java.util.TimeZone;

public class TimeZoneReturnConverter implements ReturnConverter {

    @Override
    public Object convert( Class type, Object value, ConversionMap conversionMap ) throws ReturnException {
        if ( value == null ) {
            return null;
        }
        // A value that is not a String fails here with ClassCastException, not ReturnException.
        String timeZoneId = (String) value;
        return ImmutableTimeZone.getTimeZone( timeZoneId );
    }

    @Override
    public Class getConversionClass() {
        return TimeZone.class;
    }

}
