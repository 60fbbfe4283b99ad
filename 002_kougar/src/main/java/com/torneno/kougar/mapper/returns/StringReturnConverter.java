package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

public class StringReturnConverter
  extends AtomReturnConverter {

  private static final Logger LOG = Logger.getLogger(StringReturnConverter.class);

  /**
   * The representation of the <b>Integer</b> null in K+ as a <b>String</b>.
   */
  protected static final String NULL_INT = "0N";

  /**
   * The representation of the <b>Double</b> null in K+ as a <b>String</b>.
   */
  protected static final String NULL_FLOAT = "0n";

  /**
   * The representation of a positive <b>Integer</b> infinite value
   * in K+ as a <b>String</b>.
   */
  protected static final String INF_INT = "0I";

  /**
   * The representation of a positive <b>Double</b> infinite value
   * in K+ as a <b>String</b>.
   */
  protected static final String INF_FLOAT = "0i";

  /**
   * The representation of a negative <b>Integer</b> infinite value
   * in K+ as a <b>String</b>.
   */
  protected static final String NINF_INT = "-0I";

  /**
   * The representation of a negative <b>Double</b> infinite value
   * in K+ as a <b>String</b>.
   */
  protected static final String NINF_FLOAT = "-0i";

  @Override public Object convert(
    final Class<?> type, final Integer value, final ReturnConversionMap map) {
    LOG.warn(
      "the return value <" + value + "> is not of type <symbol>, coercing to <" + type +
      ">");
    final int v = value.intValue();
    final boolean isDebug = LOG.isDebugEnabled();
    if (v == Integer.MIN_VALUE) {
      if (isDebug) {
        LOG.debug(
          "the received value <" + value + "> was mapped to <" + NULL_INT + ">");
        }
      return NULL_INT;
    }
    if (v == -Integer.MAX_VALUE) {
      if (isDebug) {
        LOG.debug(
          "the received value <" + value + "> was mapped to <" + NINF_INT + ">");
        }
      return NINF_INT;
    }
    if (v == Integer.MAX_VALUE) {
      if (isDebug) {
        LOG.debug(
          "the received value <" + value + "> was mapped to <" + INF_INT + ">");
        }
      return INF_INT;
    }
    return value.toString();
  }

  @Override public Object convert(
    final Class<?> type, final Double value, final ReturnConversionMap map)
    throws ReturnException {
    LOG.warn(
      "the return value <" + value + "> is not of type <symbol>, coercing to <" + type +
      ">");
    final double v = value.doubleValue();
    if (Double.isNaN(v)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
          "the received value <" + value + "> was mapped to <" + NULL_FLOAT + ">");
        }
      return NULL_FLOAT;
    }
    if (Double.isInfinite(v)) {
      if (v > 0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
            "the received value <" + value + "> was mapped to <" + INF_FLOAT + ">");
          }
        return INF_FLOAT;
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug(
          "the received value <" + value + "> was mapped to <" + NINF_FLOAT + ">");
        }
      return NINF_FLOAT;
    }
    return value.toString();
  }

  @Override public Object convert(
    final Class<?> type, final Byte value, final ReturnConversionMap map)
    throws ReturnException {
    LOG.warn(
      "the return value <" + value + "> is not of type <symbol>, coercing to <" + type +
      ">");
    return value.toString();
  }

  @Override public Object convert(
    final Class<?> type, final String value, final ReturnConversionMap map)
    throws ReturnException {
    return value;
  }

  @Override public Object convert(
    final Class<?> type, final byte[] value, final ReturnConversionMap map)
    throws ReturnException {
    try {
      return new String(value, "UTF-8");
    }
    catch (Exception e) {
    }
    // default to the platform default encoding.
    return new String(value);
  }

  @Override public Object convert(final Class<?> type, final ReturnConversionMap map)
    throws ReturnException {
    return null;
  }

  @Override
  public Class<?> getConversionClass() {
    return String.class;
  }

}
