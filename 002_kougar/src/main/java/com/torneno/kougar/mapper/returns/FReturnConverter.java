/*
 * Converts returned Integer, Double, Byte and String values to Float for primitive float targets,
 * logging a warning on each of these four paths. An absent value yields the sentinel NULL_FLOAT,
 * because a primitive cannot hold null.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Must be an instance of java.lang.Float.
 * Compatible with the following K types: Integer, Double, CharacterVector, String.
 * Default value=Float.MIN_VALUE.
 */
public class FReturnConverter
    extends AtomReturnConverter
{
    private static final Logger LOG = Logger.getLogger(FReturnConverter.class);

    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one.
     */
    protected final static Float NULL_FLOAT = new Float(Float.MIN_VALUE);

    public Object convert(Class c, Integer o, ReturnConversionMap m)
    {
        LOG.warn("the return value <" + o + "> should be converter to <" + Integer.TYPE + "> rather than <" + c + ">");
        // Ints above 2^24 round, so 16777217 becomes 16777216.0.
        return new Float(o.floatValue());
    }

    public Object convert(Class c, Double o, ReturnConversionMap m)
      throws ReturnException
    {
        LOG.warn("the return value <" + o + "> should be converter to <" + Double.TYPE + "> rather than <" + c + ">");
        // Narrowing can lose precision or overflow, so 1e300 becomes Infinity.
        return new Float(o.floatValue());
    }

    @Override
    public Object convert(Class c, Byte o, ReturnConversionMap m)
        throws ReturnException
    {
        LOG.warn("the return value <" + o + "> should be converter to <" + Byte.TYPE
          + "> or <" + Character.TYPE + "> rather than <" + c + ">");
        return new Float(o.floatValue());
    }

    public Object convert(Class c, String o, ReturnConversionMap m)
      throws ReturnException
    {
      LOG.warn("the return value <" + o + "> should be converter to <" + String.class + "> rather than <" + c + ">");
        try
        {
          // Accepts forms such as "3.5" or "1e3", while text like "abc" becomes a ReturnException
          // without the parse cause.
          return Float.valueOf(o);
        }
        catch ( NumberFormatException e )
        {
          throw new ReturnException(c,o,m);
        }
    }

    public Object convert(Class c, ReturnConversionMap m)
    {
        return NULL_FLOAT;
    }

    public Class getConversionClass()
    {
        return Float.TYPE;
    }
}
