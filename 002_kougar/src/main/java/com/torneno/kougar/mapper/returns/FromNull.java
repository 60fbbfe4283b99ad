package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

/**
 * To support void return type
 */
public interface FromNull
{
    public Object convert(Class<?> c, ReturnConversionMap m)
      throws ReturnException;
}
