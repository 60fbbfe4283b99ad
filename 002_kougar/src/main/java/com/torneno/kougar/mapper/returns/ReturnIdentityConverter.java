/*
 * Passes a return value through unchanged when it already fits the configured class, and raises
 * ReturnException otherwise.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

public class ReturnIdentityConverter implements ReturnConverter {

    private static final Logger LOG = Logger.getLogger(ReturnIdentityConverter.class);
    protected Class c;

    public ReturnIdentityConverter(final Class c) {
        this.c = c;
    }

    @Override
    public Object convert(final Class type, final Object r, final ConversionMap map) throws ReturnException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("performing identity conversion of return value <" + r + "> to <" + getConversionClass() + ">");
        }
        // A non-null value must be an instance of c; null passes only for reference types, so null
        // with int.class fails.
        if ((r != null && c.isAssignableFrom(r.getClass())) || (r == null && !c.isPrimitive())) {
            return r;
        }
        else {
            LOG.error("identity conversion of return value <" + r + "> to <" + getConversionClass() + "> failed");
            throw new ReturnException(getConversionClass(), r, (ReturnConversionMap)map);
        }
    }

    @Override
    public Class getConversionClass() {
        return c;
    }

    /**
     * Unlike convert, this accepts null even when c is primitive.
     */
    public boolean canConvert(final Object o) {
        return o == null || c.isAssignableFrom(o.getClass());
    }

}
