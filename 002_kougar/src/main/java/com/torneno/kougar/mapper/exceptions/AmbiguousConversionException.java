/*
 * Thrown when two converters in a parameter conversion map both accept the same class; the message
 * names the class, both converters and the map.
 */
package com.torneno.kougar.mapper.exceptions;

import com.torneno.kougar.mapper.Converter;
import com.torneno.kougar.mapper.parameters.ParameterConversionMap;

@SuppressWarnings("serial")
public class AmbiguousConversionException
   extends ParameterException
{
   public AmbiguousConversionException(Class<?> type_,
      Converter first_, Converter second_, ParameterConversionMap map_)
   {
      super("<" + type_ + "> can be converted by both <" + first_ + "> " +
         "and <" + second_ + "> in <" + map_ + ">", map_);
   }

}
