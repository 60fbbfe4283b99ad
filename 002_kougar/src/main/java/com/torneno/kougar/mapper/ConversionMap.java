/*
 * Converts a source object to a requested class and reports the type names involved.
 */
package com.torneno.kougar.mapper;

import com.torneno.kougar.mapper.exceptions.ConversionException;

public interface ConversionMap
{
  Object convert(Class spec_, Object source_) throws ConversionException;
  String getObjectType(Object source_);
  String getConvertedType(Class spec_);
}
