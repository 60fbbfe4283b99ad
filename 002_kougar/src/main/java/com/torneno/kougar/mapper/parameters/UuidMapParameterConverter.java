/*
 * Converts a Map parameter into a List of three-slot Object[] entries, the same shape
 * MapParameterConverter builds. Each non-null value goes through the converter keyed by
 * UuidParameterConverter.class, or by UuidParameterConverter[].class when the value is an array.
 * This converter is itself keyed by UuidMapParameterConverter.class, so only lookups of that class
 * reach it.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UuidMapParameterConverter extends AbstractReturnConverter implements ParameterConverter {

  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    if(value==null) {
      return null;
    }
    Map map = null;
    try {
      map = (Map)value;
    } 
    catch(ClassCastException e) {
      // A non-Map value is reported with the cast failure as its cause.
      throw new ParameterException(targetClass, value, (ParameterConversionMap)conversionMap, e);
    }
    // turn the entries into a List of Object[]
    Iterator it = map.entrySet().iterator();
    List list = new ArrayList();
    while(it.hasNext()) {
      Object[] dictEntry = new Object[3];// allow for additional attributes
      Map.Entry entry = (Map.Entry)it.next();
      dictEntry[0] = entry.getKey().toString();
      Object val = entry.getValue();
      if(val!=null) {
        if(val.getClass().isArray()) {
          // No converter is registered directly for this array key, so on first use
          // lookupConverter finds it by search rather than by an exact hit.
          dictEntry[1] = ((ParameterConversionMap)conversionMap).convert(UuidParameterConverter[].class, val);
        } else {
          dictEntry[1] = ((ParameterConversionMap)conversionMap).convert(UuidParameterConverter.class, val);
        }
        // Null values stay null and get no class attribute.
        addAttribute(dictEntry,"class",val.getClass().getName());
      }
      list.add(dictEntry);
    }
    return list;
  }

  public Class getDestinationClass() {
    return Map.class;
  }

  public Class getConversionClass() {
    return UuidMapParameterConverter.class;
  }
}
