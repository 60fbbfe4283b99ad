/*
 * Turns a returned locale string into a Locale through LocaleRepository, and passes null through
 * as null.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.i18n.LocaleRepository;
import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.util.Locale;

public class LocaleReturnConverter implements ReturnConverter {

    public LocaleReturnConverter() {}

    public Object convert(Class c, Object o, ConversionMap m) throws ReturnException {
        if (o == null)
            return null;
        else {
            // The value must be a String; any other type fails with a ClassCastException instead
            // of a ReturnException.
            final String sLocale = (String) o;

            return LocaleRepository.getLocale(sLocale);
        }
    }

    public Class getConversionClass() {
        return java.util.Locale.class;
    }

}
