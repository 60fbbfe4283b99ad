package com.torneno.kougar.mapper;

import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;

/**
 * Interface for classes that know how to convert parameter values and
 * return values for a type identified by its id.
 * 
 */
public interface TypeConverter
{
   /**
    * Converts a parameter value using the following parameters.
    * 
    * @param conversionMap_ the parameter conversion map in use.
    * @param rowid_ the id of the type being converted.
    * @param object_ the value to be converted.
    * 
    * @return new mapped object, perhaps null.
    */
   Object convertParameter(ParameterConversionMap conversionMap_, Long rowid_, Object object_) throws Exception;

   /**
    * Converts a return value using the following parameters.
    * 
    * @param conversionMap_ the return conversion map in use.
    * @param rowid_ the id of the type being converted.
    * @param object_ the value to be converted.
    * 
    * @return new mapped object_, perhaps null.
    */
   Object convertReturn(ReturnConversionMap conversionMap_, Long rowid_, Object object_) throws Exception;
}
