/*
 * Narrows ConversionException to return-value conversions. Every constructor takes a value, a
 * target type and a ReturnConversionMap, and forwards them unchanged to ConversionException.
 */
package com.torneno.kougar.mapper.exceptions;

import com.torneno.kougar.mapper.returns.ReturnConversionMap;

/**
 * Thrown when return value mapping inside KougarMapper
 * fails.
 * 
 */
@SuppressWarnings("serial")
public class ReturnException extends ConversionException
{
   public ReturnException(Class<?> type_, Object object_, ReturnConversionMap map_)
   {
      super(type_, object_, map_);
   }
   
   public ReturnException(Class<?> type_, Object object_,
      ReturnConversionMap map_, Throwable cause_)
   {
      super(type_, object_, map_, cause_);
   }

   public ReturnException(Class<?> type_, Object object_,
      ReturnConversionMap map_, String message_)
   {
      super(type_, object_, map_, message_);
   }

}
