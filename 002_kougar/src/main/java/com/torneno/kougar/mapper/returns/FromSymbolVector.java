/*
 * Contract for converting a returned String array into the requested class.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

interface FromSymbolVector
{
  Object convert(Class c, String[] o, ReturnConversionMap m)
    throws ReturnException;
}
