/*
 * Converts returned values to long for primitive long targets. Integer widens silently, Double and
 * Byte convert with a warning, and String is parsed. An absent value yields NULL_LONG, which is
 * Long.MIN_VALUE, because a primitive cannot be null.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Must be an instance of java.lang.Long.
 * Compatible with the following K types: Integer, Double, CharacterVector, String.
 * Default value=Long.MIN_VALUE.
 */
public class LReturnConverter
    extends AtomReturnConverter
{
    private static final Logger LOG = Logger.getLogger(LReturnConverter.class);

    protected final static Long NULL_LONG = new Long(Long.MIN_VALUE);

    public Object convert(Class c, Integer o, ReturnConversionMap m)
    {
        // Widening is exact, so no warning is logged here.
        return new Long(o.longValue());
    }

    public Object convert(Class c, Double o, ReturnConversionMap m)
      throws ReturnException
    {
        LOG.warn("the return value <" + o + "> should be converter to <" + Double.TYPE + "> rather than <" + c + ">");
        // Truncates toward zero, so 2.7 becomes 2 and NaN becomes 0.
        return new Long(o.longValue());
    }

    @Override
    public Object convert(Class c, Byte o, ReturnConversionMap m)
        throws ReturnException
    {
        LOG.warn("the return value <" + o + "> should be converter to <" + Byte.TYPE
          + "> or <" + Character.TYPE + "> rather than <" + c + ">");
        return new Long(o.longValue());
    }

    public Object convert(Class c, String o, ReturnConversionMap m)
      throws ReturnException
    {
        LOG.warn("the return value <" + o + "> should be converter to <" + String.class + "> rather than <" + c + ">");
        try
        {
          // Parses whole numbers beyond int range, such as "9000000000", while "2.5" or "" throw
          // and become a ReturnException.
          return Long.valueOf(o);
        }
        catch ( NumberFormatException e )
        {
          throw new ReturnException(c,o,m);
        }
    }

    public Object convert(Class c, ReturnConversionMap m)
    {
        return NULL_LONG;
    }

    public Class getConversionClass()
    {
        return Long.TYPE;
    }
}
