/*
 * Converts java.sql.Date parameters with DateTimeUtils.toKDate, and returns Integer parameters
 * unchanged.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.util.DateTimeUtils;

import java.sql.Date;

public class DateParameterConverter extends GenericDateParameterConverter {

	@Override
	public Class getConversionClass() {
		return Date.class;
	}

	@Override
	public Object convert(Class returnType, Object param, ConversionMap map) throws ParameterException {
		if (param instanceof Integer) {
			// An Integer is returned unchanged, without any date conversion.
			return param;
		}

		// anything other than a java.sql.Date is passed on as null
		return DateTimeUtils.toKDate(param instanceof Date ? (Date) param : null);
	}
}
