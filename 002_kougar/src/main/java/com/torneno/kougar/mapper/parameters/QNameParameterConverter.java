/*
 * Breaks a QName into a List of three [name, value, attributes] entries, in the order localPart,
 * namespaceURI, prefix, with the attribute slot left null.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.util.ArrayList;

import javax.xml.namespace.QName;

public class QNameParameterConverter implements ParameterConverter {

  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    // Expects a non-null QName, because a null value fails at the first getter.
    QName source = (QName)value;
    ArrayList list = new ArrayList(3);
    // one [name, value, attributes] entry per part of the QName
    String localPart = source.getLocalPart();
    String namespaceURI = source.getNamespaceURI();
    String prefix = source.getPrefix();
    // Null parts become empty strings, so each entry carries a String value.
    list.add(new Object[] {"localPart",localPart==null?"":localPart,null});
    list.add(new Object[] {"namespaceURI",namespaceURI==null?"":namespaceURI,null});
    list.add(new Object[] {"prefix",prefix==null?"":prefix,null});
    return list;
  }

  public Class getConversionClass() {
    return QName.class;
  }

  public Class getDestinationClass() {
    return Object.class;
  }
}
