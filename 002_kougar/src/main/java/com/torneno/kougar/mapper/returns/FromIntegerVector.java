/*
 * Contract for converting a returned int array into the requested class.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

interface FromIntegerVector
{
  Object convert(Class c, int[] o, ReturnConversionMap m)
    throws ReturnException;
}
