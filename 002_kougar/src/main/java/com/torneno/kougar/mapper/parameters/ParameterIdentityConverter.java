/*
 * Passes a parameter through unchanged when it fits the class given at construction, and throws
 * ParameterException otherwise. That class serves as both conversion and destination class, so one
 * instance is registered per type.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import org.apache.log4j.Logger;

public class ParameterIdentityConverter implements ParameterConverter {
  private static final Logger LOG = Logger.getLogger(ParameterIdentityConverter.class);

  protected Class c;

  public ParameterIdentityConverter(Class c) {
    super();
    this.c = c;
  }

  /** Returns the parameter unchanged if it fits the conversion class, otherwise fails. */
  public Object convert(Class targetClass, Object value, ConversionMap conversionMap) throws ParameterException {
    if(LOG.isDebugEnabled()) {
      LOG.debug("performing identity" + " conversion" + " of parameter" + " <" + value + ">" + " to" + " <" + getConversionClass() + ">");
    }
    // Non-primitive classes accept their instances and null. Primitive classes reject null but
    // accept any non-null value, because a boxed value is never an instance of the primitive
    // class.
    if((value != null && c.isAssignableFrom(value.getClass())) ||
        (value == null && !c.isPrimitive()) ||
        (value != null && c.isPrimitive()))
    {
      return value;
    }
    LOG.error("identity" + " conversion" + " of parameter" + " <" + value + ">" + " to" + " <" + getConversionClass() + ">" + " failed");
    throw new ParameterException(getConversionClass(), value, (ParameterConversionMap)conversionMap);
  }

  public Class getConversionClass() {
    return c;
  }

  public Class getDestinationClass() {
    return c;
  }

  public boolean canConvert(Object o) {
    // Looser than convert for null, since null always passes here. A primitive class accepts
    // nothing non-null here.
    return o == null || c.isAssignableFrom(o.getClass());
  }
}
