/*
 * Contract for converting a returned Byte into the requested class.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

interface FromCharacter
{
  Object convert(Class<?> c, Byte o, ReturnConversionMap m)
    throws ReturnException;

}
