package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.util.List;

/**
 * Interface to implement to indicate that a object
 * can be built from a list of key, value elements.
 */
public interface FromDictionary
{
    public Object convert(Class c, List tuples, ReturnConversionMap m)
      throws ReturnException;
}
