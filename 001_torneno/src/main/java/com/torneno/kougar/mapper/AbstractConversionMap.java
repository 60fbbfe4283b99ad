/*
 * What the parameter and return conversion maps share: their log, the rule that says whether a value
 * of one class can stand where another is expected (a primitive and its wrapper counting as the
 * same class), and the type names that conversion errors print.
 */
package com.torneno.kougar.mapper;

import com.google.common.primitives.Primitives;

import org.apache.log4j.Logger;

public abstract class AbstractConversionMap implements ConversionMap {

  protected static final Logger LOG = Logger.getLogger(AbstractConversionMap.class);

  /**
   * @return true when a value of class from can stand where class to is expected
   */
  public static boolean isCompatibleWith(Class to, Class from) {
    return Primitives.wrap(to).isAssignableFrom(Primitives.wrap(from));
  }

  @Override
  public String getObjectType(Object source_) {
    return source_ == null ? "null" : source_.getClass().getName();
  }

  @Override
  public String getConvertedType(Class spec_) {
    return spec_ == null ? "null" : spec_.getName();
  }
}
