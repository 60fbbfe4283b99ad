/*
 * Holds one static ParameterConversionMap, filled when the class loads, and uses it to convert
 * each element of a parameter array with the converter for its paired declared type. Converters
 * added later through addConverter go into the same shared map, so they affect every later
 * prepareParameters call.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.exceptions.ParameterException;

import org.apache.log4j.Logger;

/**
 * Takes an array of parameters and converts each one with the converter
 * registered for its declared type.
 */
public class ParameterPreparer {
  private static final Logger LOG = Logger.getLogger(ParameterPreparer.class);

  /**
   * Built once and shared by all callers, and lookups add cached entries to it.
   */
  protected static final ParameterConversionMap _pcm = new ParameterConversionMap();

  static {
    // Runs after _pcm is created, because the field is declared above this block.
    init();
  }

  private static void init() {
    // primitive types and primitive arrays
    _pcm.addConverter(new ParameterIdentityConverter(Integer.TYPE));
    _pcm.addConverter(new ParameterIdentityConverter(Double.TYPE));
    _pcm.addConverter(new ParameterIdentityConverter(Byte.TYPE));
    _pcm.addConverter(new ParameterIdentityConverter(int[].class));
    _pcm.addConverter(new ParameterIdentityConverter(double[].class));
    _pcm.addConverter(new ParameterIdentityConverter(byte[].class));

    _pcm.addConverter(new CParameterConverter());
    _pcm.addConverter(new CharacterParameterConverter());
    _pcm.addConverter(new SParameterConverter());
    _pcm.addConverter(new ShortParameterConverter());
    _pcm.addConverter(new LParameterConverter());
    _pcm.addConverter(new LongParameterConverter());
    _pcm.addConverter(new FParameterConverter());
    _pcm.addConverter(new FloatParameterConverter());
    _pcm.addConverter(new BoolParameterConverter());
    _pcm.addConverter(new BooleanParameterConverter());
    _pcm.addConverter(new IntegerParameterConverter());
    _pcm.addConverter(new DoubleParameterConverter());
    _pcm.addConverter(new StringParameterConverter());
    _pcm.addConverter(new ByteParameterConverter());
    _pcm.addConverter(new GenericDateParameterConverter());
    _pcm.addConverter(new DateParameterConverter());
    _pcm.addConverter(new TimeParameterConverter());
    _pcm.addConverter(new TimestampParameterConverter());
    _pcm.addConverter(new BeanParameterConverter());
    _pcm.addConverter(new MapParameterConverter());
    _pcm.addConverter(new CollectionParameterConverter());
    _pcm.addConverter(new LocaleParameterConverter());
    _pcm.addConverter(new TimeZoneParameterConverter());
    _pcm.addConverter(new EnumParameterConverter());
    _pcm.addConverter(new UuidParameterConverter());
    _pcm.addConverter(new UuidMapParameterConverter());
    _pcm.addConverter(new IntegerArrayParameterConverter());
    _pcm.addConverter(new LongArrayParameterConverter());
    _pcm.addConverter(new QNameParameterConverter());
  }

  public static ParameterConversionMap getParameterConversionMap() {
    return _pcm;
  }

  public static Object[] prepareParameters(Class[] types, Object[] params) throws ParameterException {
    // Returns null, not an empty array, when either array is null or no types are given.
    if((params == null) || (types == null) || (types.length == 0)) {
      return null;
    }
    // The result length follows params. types must have at least as many entries, or indexing
    // throws ArrayIndexOutOfBoundsException. Example: types {Short.class} and params {(short)3}
    // give {Integer 3} through ShortParameterConverter.
    Object[] result = new Object[params.length];
    ParameterConversionMap conversionMap = getParameterConversionMap();
    int length = params.length;
    for(int i = 0;i < length;i++) {
      // A parameter with no converter for its type ends the whole call with a ParameterException.
      result[i] = conversionMap.convert(types[i], params[i]);
    }
    return result;
  }

  public static void addConverter(ParameterConverter converter) {
    if(LOG.isInfoEnabled()) {
      LOG.info("Adding appender " + converter + " for class " + converter.getClass());
    }
    // The same replacement rule as in init applies here.
    _pcm.addConverter(converter);
  }
}
