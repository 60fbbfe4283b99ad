/*
 * Return-side converter contract: narrows Converter.convert so conversion failures are reported as
 * ReturnException.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.Converter;
import com.torneno.kougar.mapper.exceptions.ReturnException;

public interface ReturnConverter extends Converter {
    @Override
    Object convert(Class type, Object result, ConversionMap map) throws ReturnException;
}
