/*
 * Turns a Map parameter into a List with one three-slot Object[] per entry. Each entry holds the
 * key's string form, the value converted through the ParameterConversionMap by its runtime class,
 * and attributes recording that class name. List order follows the map's entry-set iteration.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapParameterConverter extends AbstractReturnConverter implements ParameterConverter {

  public MapParameterConverter() {
    super();
  }

  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    if(value==null) {
      return null;
    }
    Map values = (Map)value;
    // turn the entries into a List of Object[]
    Iterator it = values.entrySet().iterator();
    List list = new ArrayList();
    while(it.hasNext()) {
      Object[] dictEntry = new Object[3];// allow for additional attributes
      Map.Entry entry = (Map.Entry)it.next();
      // Keys must be non-null, since toString is called on each one.
      dictEntry[0] = entry.getKey().toString();
      Object val = entry.getValue();
      // Null values stay null and get no class attribute.
      dictEntry[1] = val==null?val:((ParameterConversionMap)conversionMap).convert(val.getClass(),val);
      if(val!=null) {
        addAttribute(dictEntry,"class",val.getClass().getName());
      }
      list.add(dictEntry);
    }
    return list;
  }

  public Class getConversionClass() {
    return Map.class;
  }

  public Class getDestinationClass() {
    return List.class;
  }
}
