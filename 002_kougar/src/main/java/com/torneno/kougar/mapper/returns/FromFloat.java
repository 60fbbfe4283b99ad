/*
 * Contract for converting a returned Double into the requested class.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

interface FromFloat
{
  Object convert(Class<?> c, Double o, ReturnConversionMap m)
    throws ReturnException;

}
