/*
 * Builds one static ParameterConversionMap shared by the whole process and registers every
 * built-in parameter converter in it when the class loads. prepareParameters then converts an
 * argument array position by position against the matching declared types. addConverter lets
 * callers register extra converters on that same map later, so anything registered afterwards is
 * seen by every later prepareParameters call.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.exceptions.ParameterException;

import org.apache.log4j.Logger;

public class ParameterPreparer {
    private static final Logger LOG = Logger.getLogger(ParameterPreparer.class);

    /**
     * Shared by all callers; getParameterConversionMap returns this same instance rather than a
     * copy, so changes through it affect every conversion.
     */
    protected static final ParameterConversionMap _pcm;
    static {
        _pcm = new ParameterConversionMap();
        // Runs once, in the static initializer, so the map is fully populated before any static
        // method of this class can be used.
        init();
    }

    private static void init() {
        // Identity converters for int, double and byte and their arrays, registered ahead of the
        // boxed, date, bean and collection converters that follow.
        _pcm.addConverter(new ParameterIdentityConverter(int.class));
        _pcm.addConverter(new ParameterIdentityConverter(double.class));
        _pcm.addConverter(new ParameterIdentityConverter(byte.class));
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

    /**
     * Converts parameters[i] with ctypes[i] for each index and returns a new array of the same
     * length; ctypes must be at least as long as parameters or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Object[] prepareParameters(Class[] ctypes, Object[] parameters) throws ParameterException {
        // A null or empty type array yields null even when parameters is non-empty, while an empty
        // parameters array with types present yields an empty array.
        if (parameters == null || ctypes == null || ctypes.length == 0) {
            return null;
        }
        int pl = parameters.length;
        Object[] rtnValues = new Object[pl];
        ParameterConversionMap pcm = ParameterPreparer.getParameterConversionMap();
        for (int i = 0; i < pl; i++) {
            // The first ParameterException from any element stops the loop and propagates, so no
            // partial result is returned.
            rtnValues[i] = pcm.convert(ctypes[i], parameters[i]);
        }
        return rtnValues;
    }

    /**
     * Adds to the shared static map, so the converter applies to all later prepareParameters calls
     * in the process.
     */
    public static void addConverter(ParameterConverter converter) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Adding appender " + converter + " for class " + converter.getClass());
        }
        _pcm.addConverter(converter);
    }

}
