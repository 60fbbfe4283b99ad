/*
 * Turns a Locale into the id string that LocaleUtils reports for it, with String as the
 * destination class.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.i18n.LocaleUtils;
import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.util.Locale;

/**
 * Converts a java.util.Locale to its locale id String; null or unknown locales become an empty
 * String.
 */
public class LocaleParameterConverter implements ParameterConverter {

  @Override
  public Object convert(Class destinationClass, Object value, ConversionMap map)
      throws ParameterException {
    // Returning the empty string for null input means the result is never null.
    if (null == value) {
      return "";
    }
    // A value that is not a Locale throws ClassCastException here rather than a
    // ParameterException.
    final Locale locale = (Locale) value;
    final String localeId = LocaleUtils.getLocaleId(locale);
    // A null id from getLocaleId is folded into the same empty string as null input.
    if (null == localeId) {
      return "";
    }
    return localeId;
  }

  @Override
  public Class getDestinationClass() {
    return String.class;
  }

  @Override
  public Class getConversionClass() {
    return Locale.class;
  }
}
