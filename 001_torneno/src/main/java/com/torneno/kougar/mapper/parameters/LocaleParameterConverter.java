/*
 * Maps a Locale to the identifier LocaleRepository assigns it, with an empty string for null or
 * unknown locales.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.i18n.LocaleRepository;
import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.util.Locale;

public class LocaleParameterConverter implements ParameterConverter {

	@Override
	public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
		if (obj == null) {
			// A null locale and a locale with no identifier give the same empty string, so callers
			// cannot tell them apart.
			return "";
		}
		// A non-Locale argument throws ClassCastException here, because no ParameterException
		// mapping is done in this converter.
		Locale locale = (Locale) obj;
		String localeId = LocaleRepository.getLocaleId(locale);
		if (localeId == null) {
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
