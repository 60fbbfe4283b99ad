/*
 * Contract for converting a returned Integer into the requested class.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

interface FromInteger
{
  Object convert(Class<?> c, Integer o, ReturnConversionMap m)
    throws ReturnException;
}
