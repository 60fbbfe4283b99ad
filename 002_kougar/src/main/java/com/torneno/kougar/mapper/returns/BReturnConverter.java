/*
 * Produces values for primitive byte targets. A Byte passes through, Integers and Doubles are
 * narrowed after a warning, Strings are parsed as decimal bytes, and null becomes a zero Byte.
 * Because the conversion class is Byte.TYPE, wrapping this in ArrayReturnConverter targets byte[].
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

/**
 * Converts objects to Bytes
 */
public class BReturnConverter extends AtomReturnConverter {
  private static final Logger LOG = Logger.getLogger (BReturnConverter.class);
  /**
   * Shared zero result for null input, which AtomReturnConverter also uses for empty vectors and
   * lists.
   */
  protected static final Byte NULL_BYTE = new Byte ((byte) 0);

  public Object convert (Class type, Integer value, ReturnConversionMap returnMap) {
    LOG.warn ("the return value <" + value
              + "> is not of type <character>, coercing to <" + type + ">");
    // byteValue keeps only the low eight bits, so 300 becomes 44.
    return new Byte (value.byteValue ());
  }

  public Object convert (Class type, Double value, ReturnConversionMap returnMap)
    throws ReturnException {

    LOG.warn ("the return value <" + value
              + "> is not of type <character>, coercing to <" + type + ">");
    // The double is truncated before narrowing, so 3.9 becomes 3.
    return new Byte (value.byteValue ());
  }

  public Object convert (Class type, Byte value, ReturnConversionMap returnMap)
    throws ReturnException {

    return value;
  }

  public Object convert (Class type, String value, ReturnConversionMap returnMap)
    throws ReturnException {

    LOG.warn ("the return value <" + value
              + "> is not of type <character>, attempting coercion to <" + type + ">");

    try {
        // Parsing accepts decimal text from -128 to 127; "200" or "abc" throws
        // NumberFormatException, reported as ReturnException.
        return Byte.valueOf (value);
    } catch (NumberFormatException e) {
      throw new ReturnException (type, value, returnMap);
    }
  }

  public Object convert (Class type, ReturnConversionMap returnMap) {
    return NULL_BYTE;
  }

  public Class getConversionClass () {
    return Byte.TYPE;
  }
}
