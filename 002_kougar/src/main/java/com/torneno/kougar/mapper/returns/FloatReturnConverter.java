/*
 * Does the same Float conversions for boxed Float targets, except that K null markers become Java
 * null: Integer.MIN_VALUE, NaN, a zero byte, an empty string and an absent value. Anything else
 * goes to FReturnConverter.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

/**
 * Maps null as a null object.
 *
 * @see AtomReturnConverter
 */
public class FloatReturnConverter extends FReturnConverter
{

    public Object convert(Class c, Integer o, ReturnConversionMap m)
    {
        return o.equals(IReturnConverter.NULL_INT) ? null : super.convert(c, o, m);
    }

    public Object convert(Class c, Double o, ReturnConversionMap m)
      throws ReturnException
    {
        return o.isNaN() ? null : super.convert(c, o, m);
    }

    @Override
    public Object convert(Class c, Byte o, ReturnConversionMap m)
        throws ReturnException
    {
        // A byte of 0 counts as null, so it never yields 0.0.
        return o.intValue() == 0 ? null : super.convert(c, o, m);
    }

    public Object convert(Class c, String o, ReturnConversionMap m)
      throws ReturnException
    {
        return o.equals("") ? null : super.convert(c, o, m);
    }

    public Object convert(Class c, ReturnConversionMap m)
    {
      return null;
    }

    public Class getConversionClass()
    {
        return Float.class;
    }
}
