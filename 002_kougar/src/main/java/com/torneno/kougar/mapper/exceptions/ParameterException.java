/*
 * Narrows ConversionException to parameter conversions. Each constructor forwards unchanged to the
 * matching superclass form, and those that take a map accept only a ParameterConversionMap. The
 * message-and-cause form keeps no map, so it adds no conversion detail.
 */
package com.torneno.kougar.mapper.exceptions;

import com.torneno.kougar.mapper.parameters.ParameterConversionMap;

/**
 * Thrown when Parameter mapping inside KougarMapper fails.
 *
 */
@SuppressWarnings("serial")
public class ParameterException extends ConversionException
{
   public ParameterException(Class<?> type_, Object object_, ParameterConversionMap map_)
   {
      super(type_, object_, map_);
   }

   public ParameterException(Class<?> type_, Object object_,
      ParameterConversionMap map_, String message_)
   {
      super(type_, object_, map_, message_);
   }

   public ParameterException(Class<?> type_, Object object_,
      ParameterConversionMap map_, Throwable cause_)
   {
      super(type_, object_, map_, cause_);
   }

   public ParameterException(String msg_, ParameterConversionMap map_)
   {
      super(msg_, map_);
   }

   public ParameterException(String msg_, Throwable cause_) {
      super(msg_, cause_);
   }

}
