/*
 * Converts returned values to int for primitive int targets. Integer passes through, Double and
 * Byte are narrowed with a warning, and String is parsed. An absent value yields NULL_INT, which
 * is Integer.MIN_VALUE, because a primitive cannot be null.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Must be an instance of java.lang.Integer.
 * Compatible with the following K types: Integer, Double, CharacterVector, String.
 * Default value=Integer.MIN_VALUE
 */
public class IReturnConverter
    extends AtomReturnConverter
{
    private static final Logger LOG = Logger.getLogger(IReturnConverter.class);

    /**
     * FloatReturnConverter and LongReturnConverter also use this to recognise an Integer null
     * marker.
     */
    protected final static Integer NULL_INT = new Integer(Integer.MIN_VALUE);
    protected final static Long NULL_LONG_INT = new Long(NULL_INT.longValue());

    public Object convert(Class c, Integer o, ReturnConversionMap m)
    {
        return o;
    }

    public Object convert(Class c, Double o, ReturnConversionMap m)
      throws ReturnException
    {
        LOG.warn("the return value <" + o + "> is not of type <integer>, coercing to <" + c + ">");
        // Truncates toward zero: 3.9 becomes 3, -3.9 becomes -3, and NaN becomes 0.
        return new Integer(o.intValue());
    }

    @Override
    public Object convert(Class c, Byte o, ReturnConversionMap m)
        throws ReturnException
    {
        LOG.warn("the return value <" + o + "> is not of type <integer>, coercing to <" + c + ">");
        return new Integer(o.intValue());
    }

    public Object convert(Class c, String o, ReturnConversionMap m)
      throws ReturnException
    {
        LOG.warn("the return value <" + o + "> is not of type <integer>, attempting coercion to <" + c + ">");
        try
        {
          // Only whole decimal integers parse, so "42" gives 42, while "4.2" throws and becomes a
          // ReturnException.
          return Integer.valueOf(o);
        }
        catch ( NumberFormatException e )
        {
          throw new ReturnException(c,o,m);
        }
    }

    public Object convert(Class c, ReturnConversionMap m)
    {
        return NULL_INT;
    }

    public Class getConversionClass()
    {
        return Integer.TYPE;
    }
}
