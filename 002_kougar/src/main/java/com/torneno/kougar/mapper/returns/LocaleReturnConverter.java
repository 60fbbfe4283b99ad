/*
 * Turns a returned String into a Locale through LocaleUtils.getLocale, returning null for null
 * input.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.i18n.LocaleUtils;
import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.util.Locale;

/**
 * Converts a String Locale into a java.util.Locale.
 */
public class LocaleReturnConverter
  implements ReturnConverter
{
	@Override
	public Object convert(Class c, Object o, ConversionMap m) throws ReturnException
	{
		if ( null == o )
		{
			return null;
		}

		// Any non-String input fails here with ClassCastException rather than ReturnException.
		String sLocale = (String) o;
		return LocaleUtils.getLocale(sLocale);
	}

	@Override
	public Class getConversionClass()
	{
		return Locale.class;
	}
}
