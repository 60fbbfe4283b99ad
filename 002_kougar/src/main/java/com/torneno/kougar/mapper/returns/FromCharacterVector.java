/*
 * Contract for converting a returned byte array into the requested class.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

interface FromCharacterVector
{
  Object convert(Class c, byte[] o, ReturnConversionMap m)
    throws ReturnException;
}
