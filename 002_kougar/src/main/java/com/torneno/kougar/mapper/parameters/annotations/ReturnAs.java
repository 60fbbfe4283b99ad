package com.torneno.kougar.mapper.parameters.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods that names an explicitly defined class
 * for the conversion of the return value.
 */
@Retention (RetentionPolicy.RUNTIME)
@Target (ElementType.METHOD)
public @interface ReturnAs {
  /**
   * The type to return back to the user.
   * @return value
   *         return value
   */
  public Class value ();

}
