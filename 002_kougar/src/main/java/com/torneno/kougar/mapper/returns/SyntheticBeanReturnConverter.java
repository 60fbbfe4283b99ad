/*
 * Builds a bean from a returned dictionary whose class is synthesized on the fly: each entry's
 * name becomes a property, and its value's runtime class becomes the property type. A null value
 * is typed as Object and a nested List as Bean. Filling in the values is left to
 * BeanReturnConverter, which is given the synthesized class as its target.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.util.List;

import org.apache.log4j.Logger;

public class SyntheticBeanReturnConverter
  extends BeanReturnConverter {

  private static final Logger LOG = Logger.getLogger(
    SyntheticBeanReturnConverter.class
  );

  @SuppressWarnings("unchecked")
  @Override
  public Object convert(final Class<?> type, final List source, final ReturnConversionMap map)
    throws ReturnException {
    // expecting a dictionary of the form ([k1:v1;...kn:vn])
    if (LOG.isDebugEnabled()) {
      LOG.debug(
        "attempting bean synthesis for return value <" + source + ">"
      );
    }
    String[] properties = new String[source.size()];
    Class<?>[] propertyClasses = new Class[source.size()];
    for (int i = 0; i < properties.length; i++) {
      Object[] pair = (Object[]) source.get(i);
      properties[i] = (String) pair[0];
      propertyClasses[i] = (
        pair[1] == null ? Object.class : (
          pair[1] instanceof List ? Bean.class : pair[1].getClass()
        )
      );
    }
    BeanSynthesizer synth = new BeanSynthesizer(properties, propertyClasses);
    return super.convert(synth.beanClass(), source, map);
  }

  @Override
  public Class<?> getConversionClass() {
    return Bean.class;
  }

}
