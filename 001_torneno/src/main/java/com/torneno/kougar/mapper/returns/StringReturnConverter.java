/*
 * Converts returned values to String. Strings pass through unchanged, byte arrays are decoded as
 * UTF-8, and a null return stays null. Integer, double and byte inputs are coerced with a warning.
 * The integer extremes and the double NaN and infinities map to the fixed text constants below
 * rather than their decimal form.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class StringReturnConverter extends AtomReturnConverter {
  private static final Logger LOG = Logger.getLogger(StringReturnConverter.class);
  protected final static String NULL_INT = "0N";
  protected final static String NULL_FLOAT = "0n";
  protected final static String INF_INT = "0I";
  protected final static String INF_FLOAT = "0i";
  protected final static String NINF_INT = "-0I";
  protected final static String NINF_FLOAT = "-0i";

  @Override
  public Object convert(Class ctype, Integer value, ReturnConversionMap rcMap) {
    LOG.warn("the return value <" + value
        + "> is not of type <symbol>, coercing to <" + ctype + ">");
    boolean isDebug = LOG.isDebugEnabled();
    int i = value.intValue();
    // MIN_VALUE maps to NULL_INT, MIN_VALUE + 1 to NINF_INT and MAX_VALUE to INF_INT. So
    // -2147483647 yields NINF_INT, while -2147483646 is printed as a number.
    if (i == Integer.MIN_VALUE) {
      if (isDebug) {
        LOG.debug("the received value <" + value + "> was mapped to <" + NULL_INT + ">");
      }
      return NULL_INT;
    } else if (i == Integer.MIN_VALUE + 1) {
      if (isDebug) {
        LOG.debug("the received value <" + value + "> was mapped to <" + NINF_INT + ">");
      }
      return NINF_INT;
    } else if (i == Integer.MAX_VALUE) {
      if (isDebug) {
        LOG.debug("the received value <" + value + "> was mapped to <" + INF_INT + ">");
      }
      return INF_INT;
    } else {
      return value.toString();
    }
  }

  @Override
  public Object convert(Class ctype, Double value, ReturnConversionMap rcMap)
      throws ReturnException {
    LOG.warn("the return value <" + value
        + "> is not of type <symbol>, coercing to <" + ctype + ">");
    double d = value.doubleValue();

    // NaN maps to NULL_FLOAT, and the sign of an infinity chooses INF_FLOAT or NINF_FLOAT. Finite
    // values use Double.toString, so 2.0 gives "2.0".
    if (Double.isNaN(d)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("the received value <" + value + "> was mapped to <" + NULL_FLOAT + ">");
      }
      return NULL_FLOAT;
    } else if (Double.isInfinite(d)) {
      if (d > 0.0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("the received value <" + value + "> was mapped to <" + INF_FLOAT + ">");
        }
        return INF_FLOAT;
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("the received value <" + value + "> was mapped to <" + NINF_FLOAT + ">");
        }
        return NINF_FLOAT;
      }
    } else {
      return value.toString();
    }
  }

  @Override
  public Object convert(Class ctype, Byte value, ReturnConversionMap rcMap)
      throws ReturnException {
    LOG.warn("the return value <" + value
        + "> is not of type <symbol>, coercing to <" + ctype + ">");
    return value.toString();
  }

  @Override
  public Object convert(Class ctype, String value, ReturnConversionMap rcMap)
      throws ReturnException {
    return value;
  }

  @Override
  public Object convert(Class ctype, byte[] bytes, ReturnConversionMap rcMap)
      throws ReturnException {
    try {
      // The String(byte[], Charset) constructor replaces malformed UTF-8 sequences instead of
      // throwing.
      return new String(bytes, StandardCharsets.UTF_8);
    } catch (Exception e) {
      return new String(bytes);
    }
  }

  @Override
  public Object convert(Class ctype, ReturnConversionMap rcMap)
      throws ReturnException {
    // Unlike SReturnConverter's MIN_VALUE sentinel, a null return stays null here.
    return null;
  }

  @Override
  public Class getConversionClass() {
    return String.class;
  }
}
