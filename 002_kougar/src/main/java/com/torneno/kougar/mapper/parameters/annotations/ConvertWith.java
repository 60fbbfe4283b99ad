package com.torneno.kougar.mapper.parameters.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the converter to be used for conversion.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target ({ ElementType.PARAMETER, ElementType.METHOD })
@Documented
public @interface ConvertWith {
  /**
   * The converter class to use for conversion.
   * @return converter class
   */
  public Class value ();
}
