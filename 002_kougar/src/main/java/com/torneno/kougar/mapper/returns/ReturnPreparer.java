/*
 * Holds the single process-wide ReturnConversionMap, fills it once at class load with the built-in
 * converters, and exposes prepareReturn to convert a raw result to a requested class.
 * prepareReturn runs the map's conversion and then checks the outcome. Null is rejected for
 * primitive targets, and a non-null value must be compatible with the requested class. The static
 * add methods extend the shared registry after initialization.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.AbstractConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

public class ReturnPreparer {
    private static final Logger LOG = Logger.getLogger(ReturnPreparer.class);

    /**
     * _rcm is declared before the static block, so it already exists when init runs; moving the
     * block above it would make init use a null map.
     */
    protected static final ReturnConversionMap _rcm = new ReturnConversionMap();
    static { init(); }

    @SuppressWarnings("OverlyCoupledMethod")
    private static void init() {
        // initialize the registry with the basic converions
        ReturnConverter boolrc;
        _rcm.addConverter(boolrc=new BoolReturnConverter());
        _rcm.addConverter(new BooleanReturnConverter());
        ReturnConverter irc;
        _rcm.addConverter(irc=new IReturnConverter());
        _rcm.addConverter(new IntegerReturnConverter());
        ReturnConverter crc;
        _rcm.addConverter(crc=new CReturnConverter());
        _rcm.addConverter(new CharacterReturnConverter());
        _rcm.addConverter(new FReturnConverter());
        _rcm.addConverter(new FloatReturnConverter());
        _rcm.addConverter(new LReturnConverter());
        _rcm.addConverter(new LongReturnConverter());
        ReturnConverter shrc;
        _rcm.addConverter(shrc=new SReturnConverter());
        _rcm.addConverter(new ShortReturnConverter());
        ReturnConverter brc;
        _rcm.addConverter(brc=new BReturnConverter());
        _rcm.addConverter(new ByteReturnConverter());
        ReturnConverter drc;
        _rcm.addConverter(drc=new DReturnConverter());
        _rcm.addConverter(new DoubleReturnConverter());
        ReturnConverter src;
        _rcm.addConverter(src=new StringReturnConverter());
        _rcm.addConverter(new DateReturnConverter());
        _rcm.addConverter(new TimeReturnConverter());
        _rcm.addConverter(new TimestampReturnConverter());
        _rcm.addConverter(new ArrayReturnConverter(boolrc));
        _rcm.addConverter(new ArrayReturnConverter(irc));
        _rcm.addConverter(new ArrayReturnConverter(brc));
        _rcm.addConverter(new ArrayReturnConverter(drc));
        _rcm.addConverter(new ArrayReturnConverter(src));
        _rcm.addConverter(new ArrayReturnConverter(shrc));
        _rcm.addConverter(new ArrayReturnConverter(crc));
        _rcm.addConverter(new ListReturnConverter());
        _rcm.addConverter(new SyntheticBeanReturnConverter());
        _rcm.addConverter(new SyntheticBeanArrayReturnConverter());
        // An Object return type therefore hits the identity converter directly and receives the
        // value unchanged.
        _rcm.addConverter(new ReturnIdentityConverter(Object.class));
        _rcm.addConverter(new LocaleReturnConverter());
        _rcm.addConverter(new TimeZoneReturnConverter());
        // Registered both as the exact converter for Object[] and, below, as a narrowing
        // converter, so it is also a candidate when narrowConverter scans for other types.
        _rcm.addConverter(new ObjectArrayReturnConverter());

        // initialize the narrowing converters in the registry
        _rcm.addNarrowingConverter(new EnumReturnConverter());
        _rcm.addNarrowingConverter(new ObjectArrayReturnConverter());
        _rcm.addNarrowingConverter(new BeanReturnConverter());
        _rcm.addNarrowingConverter(new CollectionReturnConverter());
        _rcm.addNarrowingConverter(new MapReturnConverter());
    }

    public static ReturnConversionMap getReturnConversionMap() {
        return _rcm;
    }

    public static Object prepareReturn(final Class c, final Object r) throws ReturnException {
        final ReturnConversionMap rcm = getReturnConversionMap();
        final Object rv = rcm.convert(c, r);
        if (LOG.isDebugEnabled()) {
            LOG.debug("conversion of return value <" + r + "> completed, now returning with type <" + c + ">");
        }

        // Null is acceptable only for reference types, because a primitive target has no null
        // value.
        if (rv == null) {
            if (c.isPrimitive()) {
                LOG.error("conversion of return value <" + r + "> inconsistent with expected type <" + c.getName() + ">");
                throw new ReturnException(c, rv, rcm);
            }
        }
        else {
            final Class rc = rv.getClass();
            // The converted value is checked again, so output incompatible with c is rejected here
            // with a ReturnException.
            if (AbstractConversionMap.isCompatibleWith(c, rc)) {
                // good to go
            }
            else {
                LOG.error("conversion of return value <" + r + "> inconsistent with expected type <" + c.getName() + ">");
                throw new ReturnException(c, rv, rcm);
            }
        }
        return rv;
    }

    /**
     * Adding a converter after initialization replaces any built-in converter for the same class,
     * and the map logs a warning.
     */
    public static void addConverter(final ReturnConverter converter_) {
        _rcm.addConverter(converter_);
    }

    public static void addNarrowingConverter(final ReturnConverter returnConverter_) {
        _rcm.addNarrowingConverter(returnConverter_);
    }
}
