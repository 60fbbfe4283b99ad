/*
 * Turns a Map parameter into a List of three-slot Object arrays, one per entry in the map's
 * iteration order. Slot 0 holds the key's string form and slot 1 the converted value. Each
 * non-null value is converted through the shared ParameterConversionMap by its runtime class, so
 * nested values reuse the registered converters.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapParameterConverter extends AbstractReturnConverter implements ParameterConverter {

  @Override
  public Object convert(Class type, Object value, ConversionMap conversionMap) throws ParameterException {
    if (value == null) {
      return null;
    }
    Map<Object, Object> input = (Map<Object, Object>) value;
    Iterator<Map.Entry<Object, Object>> iterator = input.entrySet().iterator();
    List<Object> rtn = new ArrayList<>();

    while (iterator.hasNext()) {
      Object[] dictEntry = new Object[3];
      Map.Entry<Object, Object> entry = iterator.next();
      dictEntry[0] = entry.getKey().toString();
      Object objectValue = entry.getValue();
      // The declared type argument is ignored and the value's own class picks the converter; a
      // null value stays null and gets no class attribute.
      dictEntry[1] = objectValue == null ? objectValue : ((ParameterConversionMap)conversionMap).convert(objectValue.getClass(), objectValue);
      if (objectValue != null) {
          addAttribute(dictEntry, "class", objectValue.getClass().getName());
      }
      rtn.add(dictEntry);

    }
    return rtn;
  }

  @Override
  public Class getConversionClass() {
    return Map.class;
  }

  @Override
  public Class getDestinationClass() {
    return Object.class;
  }

}
