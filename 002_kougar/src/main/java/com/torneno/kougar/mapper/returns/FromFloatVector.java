/*
 * Contract for converting a returned double array into the requested class.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

interface FromFloatVector
{
  Object convert(Class c, double[] o, ReturnConversionMap m)
    throws ReturnException;
}
