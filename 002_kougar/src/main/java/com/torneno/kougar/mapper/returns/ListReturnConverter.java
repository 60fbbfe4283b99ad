/*
 * Turns returned arrays into java.util.List. Primitive arrays go to the CollectionReturnConverter
 * superclass with ArrayList as the target, while String and Object arrays are wrapped directly.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Convert arrays to java.util.List.
 */
public class ListReturnConverter
  extends CollectionReturnConverter
{
    public Object convert(Class c, int[] o, ReturnConversionMap m)
      throws ReturnException
    {
      // The requested class c is ignored, and ArrayList is always passed on.
      return super.convert(ArrayList.class,o,m);
    }

    public Object convert(Class c, double[] o, ReturnConversionMap m)
      throws ReturnException
    {
      return super.convert(ArrayList.class,o,m);
    }

    @Override
    public Object convert(Class c, byte[] o, ReturnConversionMap m)
        throws ReturnException
    {
      return super.convert(ArrayList.class,o,m);
    }

    public Object convert(Class c, String[] o, ReturnConversionMap m)
    {
      // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw.
      return Arrays.asList(o);
    }

    public Object convert(Class c, Object[] o, ReturnConversionMap m)
    {
      return Arrays.asList(o);
    }

    public Class getConversionClass()
    {
        return List.class;
    }
}
