/*
 * Registry that resolves a ReturnConverter for a target class and runs the conversion. Exact
 * entries live in map and narrowing entries in nmap. lookupConverter tries an exact hit, then a
 * wider compatible registered type, then the most specific narrowing type, then an array converter
 * built from the component type. Each non-exact hit is cached back into map, so the next lookup of
 * that class is a direct get. Before lookup, convert checks for a three-part envelope carrying a
 * result, tracked changes and role-map updates, and if found notifies the static listener queues.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.AbstractConversionMap;
import com.torneno.kougar.mapper.Converter;
import com.torneno.kougar.mapper.TypeConverterResolver;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.kougar.mapper.parameters.TypeParameterConversion;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class ReturnConversionMap extends AbstractConversionMap implements TypeConverterResolver {
    /**
     * Holds both registered converters and lookup results cached under the requested class; the
     * concurrent map lets lookups on several threads add cache entries while others read.
     */
    protected final ConcurrentMap<Class, ReturnConverter> map = new ConcurrentHashMap<Class, ReturnConverter>(300);
    /**
     * Narrowing converters are only scanned by narrowConverter and are never added by caching.
     */
    protected final ConcurrentMap<Class, ReturnConverter> nmap = new ConcurrentHashMap<Class, ReturnConverter>();
    private static final String RESULT_FIELD_NAME = "result_";
    private static final String CHANGES_FIELD_NAME = "changes_";
    private static final String ROLEMAP_UPDATE_FIELD_NAME = "roleMapUpdate_";
    /**
     * These are the positions of the result, changes and role-map entries within the three-element
     * envelope list; each entry must also carry the matching name in its first slot.
     */
    private static final int RESULT_FIELD_IDX = 0;
    private static final int CHANGES_FIELD_IDX = 1;
    private static final int ROLEMAP_UPDATE_FIELD_IDX = 2;
    /**
     * The listener queues are static, so every ReturnConversionMap instance notifies the same
     * listeners; the concurrent queues allow registration while a notification loop is iterating.
     */
    private static final ConcurrentLinkedQueue<KTrackedChangesListener> trackedChangesListeners = new ConcurrentLinkedQueue<KTrackedChangesListener>();
    private static final ConcurrentLinkedQueue<RoleMapUpdatesListener> roleMapUpdatesListeners = new ConcurrentLinkedQueue<RoleMapUpdatesListener>();
    /**
     * Called directly, without registry lookup, to decode the changes entry into KTxnMetadata[].
     */
    private static final ReturnConverter TRACKED_CHANGES_RETURN_CONVERTER = new ObjectArrayReturnConverter();


    /**
     * Returns the live queue itself, so callers register listeners by adding to the returned
     * collection.
     */
    public static Collection<KTrackedChangesListener> getTrackedChangesListeners() {
        return trackedChangesListeners;
    }

    public static Collection<RoleMapUpdatesListener> getRoleMapUpdatesListener() { return roleMapUpdatesListeners;}

    /**
     * Adds a converter to the mapping.
     */
    protected void addConverter(final Class c, final ReturnConverter cn) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("adding converter <" + cn + "> for type <" + c.getName() + ">");
        }
        final Converter mcn = map.put(c, cn);
        if (mcn != null) {
            LOG.warn("converter <" + cn + "> for type <" + c.getName() + "> has replaced converter <" + mcn + ">");
        }
    }

    /**
     * Adds a converter to the mapping.
     */
    public void addConverter(final ReturnConverter cn) {
        addConverter(cn.getConversionClass(), cn);
    }

    /**
     * Appends a narrowing converter to the mapping.
     */
    protected void addNarrowingConverter(final Class pc, final ReturnConverter cn) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("adding converter <" + cn + "> for type <" + pc.getName() + ">");
        }
        final Converter mpcn = nmap.put(pc, cn);
        if (mpcn != null) {
            LOG.warn("narrowing converter <" + cn + "> for type <" + pc.getName() + "> has replaced narrowing converter <" + mpcn + ">");
        }
    }

    /**
     * Adds a narrowing converter to the mapping.
     */
    public void addNarrowingConverter(final ReturnConverter cn) {
        addNarrowingConverter(cn.getConversionClass(), cn);
    }

    @Override
    public final Object convert(final Class c, final Object o) throws ReturnException {
        // An envelope is unwrapped first; the ConvertedValue wrapper lets a result that converts
        // to null be told apart from "not an envelope".
        final ConvertedValue v = tryHandleResultWithTrackedChanges(c, o);
        if (v != null) return v.value;
        return convertInner(c, o);
    }

    protected Object convertInner(final Class c, final Object o) throws ReturnException {
        final ReturnConverter cn = lookupConverter(c);
        // If no converter is found anywhere in the chain, the conversion fails with a
        // ReturnException rather than returning null.
        if (cn == null) {
            throw new ReturnException(c, o, this);
        }
        else {
            return cn.convert(c, o, this);
        }
    }

    public ConvertedValue tryHandleResultWithTrackedChanges(final Class resultType, final Object o) {
        // Envelope shape: a List of exactly three Object[] entries, each of length three, named
        // result_, changes_ and roleMapUpdate_ in that order, with the value in slot 1 of each.
        // Any other shape returns null, and normal conversion proceeds.
        if (!(o instanceof List)) return null;
        final List list = (List) o;
        if (list.size() != 3) return null;
        final Object resultKeyValue = list.get(RESULT_FIELD_IDX);
        final Object changesKeyValue = list.get(CHANGES_FIELD_IDX);
        final Object roleMapKeyValue = list.get(ROLEMAP_UPDATE_FIELD_IDX);
        if (
                isBeanFieldOfName(resultKeyValue, RESULT_FIELD_NAME) &&
                        isBeanFieldOfName(changesKeyValue, CHANGES_FIELD_NAME) &&
                        isBeanFieldOfName(roleMapKeyValue, ROLEMAP_UPDATE_FIELD_NAME)) {
            // For void and Void targets the result is not converted, but changes and role-map
            // updates are still decoded and dispatched.
            final boolean ignoreResult = resultType == void.class || resultType == Void.class;
            final Object result = ignoreResult ? null : convertInner(resultType, ((Object[]) resultKeyValue)[1]);
            final KTxnMetadata[] changes = (KTxnMetadata[]) TRACKED_CHANGES_RETURN_CONVERTER.convert(KTxnMetadata[].class, (List) ((Object[]) changesKeyValue)[1], this);
            notifyTrackedChangesListeners(changes, result);
            notifyRoleMapUpdatesListeners(roleMapKeyValue);
            return ignoreResult ? null : new ConvertedValue(result);
        }
        return null;
    }

    private void notifyRoleMapUpdatesListeners(final Object roleMapKeyValue) {
        // The role-map value must itself be an Object[]; listeners receive it unconverted,
        // together with this map for their own conversions. Exceptions thrown by these listeners
        // are not caught here.
        final Object[] rawRoleMapUpdateResult = (Object[]) ((Object[]) roleMapKeyValue)[1];
        for (RoleMapUpdatesListener listener : roleMapUpdatesListeners) {
            listener.onRoleMapUpdate(rawRoleMapUpdateResult, this);
        }
    }


    /**
     * Only its presence matters to convert: it signals the envelope was handled, even when the
     * wrapped value is null.
     */
    public static final class ConvertedValue {
        private Object value;

        private ConvertedValue(final Object value) {
            this.value = value;
        }
    }

    // testing a field that is a bean, not a scalar or array
    private static boolean isBeanFieldOfName(final Object o, final String targetName) {
        if (!(o instanceof Object[])) return false;
        final Object[] array = (Object[]) o;
        if (array.length != 3) return false;
        return targetName.equals(array[0]);
    }

    private void notifyTrackedChangesListeners(final KTxnMetadata[] changes, final Object result) {
        final boolean isDebugEnabled = LOG.isDebugEnabled();
        for (final KTrackedChangesListener l : trackedChangesListeners) {
            try {
                if (isDebugEnabled) {
                    LOG.debug("Notifying listener of tracked changes [l=" + l.getClass().getName() + ", changes=" + Arrays.toString(changes) + "]");
                }
                l.onTrackedChange(changes, result);
            } catch (Exception e) {
                LOG.error("Error notifying listener of tracked changes [l=" + l.getClass().getName() + ", changes=" + Arrays.toString(changes) + "]", e);
            }
        }
    }

    /**
     * The checks run from cheapest to costliest: a direct get, two full scans, then array peeling.
     * Every non-exact hit is cached, so only the first lookup of a class pays for the scans.
     */
    public ReturnConverter lookupConverter(final Class c) {
        ReturnConverter cn;
        // look for a converter in a variety of ways . . .
        // (0) safe converter

        cn = safeConverter(c);
        if (cn != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("return converter lookup for <" + c.getName() + "> succeeded (safe): <" + cn + ">");
            }
            return cn;
        }

        // (1) wide converter -- by a compatible registered type
        cn = wideConverter(c);
        if (cn != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("return converter lookup for <" + c.getName() + "> succeeded (wide): <" + cn + ">");
            }
            return cn;
        }

        // (2) narrowing converter -- by interface/superclass
        cn = narrowConverter(c);
        if (cn != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("return converter lookup for <" + c.getName() + "> succeeded (narrow): <" + cn + ">");
            }
            return cn;
        }

        // (3) array converter -- by base converter
        cn = arrayConverter(c);
        if (cn != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("return converter lookup for <" + c.getName() + "> succeeded (array): <" + cn + ">");
            }
            return cn;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("return converter lookup for <" + c.getName() + "> failed");
        }
        return cn;
    }

    public ReturnConverter safeConverter(final Class c) {
        return map.get(c);
    }

    /**
     * Returns the first exact entry whose key c is compatible with, and caches it under c; when
     * several keys are compatible, the choice follows the map's iteration order.
     */
    public ReturnConverter wideConverter(final Class c) {
        ReturnConverter cn = null;
        final Set<Map.Entry<Class,ReturnConverter>> entrySet = map.entrySet();
        final Iterator<Map.Entry<Class,ReturnConverter>> it = entrySet.iterator();

        Map.Entry<Class,ReturnConverter> e;
        Class keyType;

        try {
            while (it.hasNext()) {
                e = it.next();
                keyType = e.getKey();
                if (isCompatibleWith(c, keyType))  {
                    cn = e.getValue();
                    // into the cache it goes
                    addConverter(c, cn);
                    // done
                    return cn;
                }
            }
        }
        catch (NoSuchElementException nse) {
            // ignore it and get on with it
        }
        return cn;
    }

    public ReturnConverter arrayConverter(final Class c) {
        if (!c.isArray()) return null;
        // else
        ReturnConverter cn = null;
        Class d = c;
        int n = 0;
        // Strips one dimension per pass until a component type resolves; the recursive
        // lookupConverter may itself resolve and cache deeper levels. For Foo[][] where Foo[]
        // resolves on the first pass, n is 1, and one ArrayReturnConverter wrapper is built and
        // cached for Foo[][].
        while (cn == null && d.isArray()) {
            d = d.getComponentType();
            cn = lookupConverter(d);
            ++n;
        }
        if (cn != null) {
            for (int i = 0; i < n; i++) {
                // Rebuilds the array class one dimension at a time from the resolved component and
                // caches a wrapper at each level, so later lookups hit map directly.
                d = Array.newInstance(d, 0).getClass();
                addConverter(d, cn = new ArrayReturnConverter(cn));
            }
        }
        return cn;
    }

    public ReturnConverter narrowConverter(final Class c) {
        ReturnConverter cn = null;
        final Set<Map.Entry<Class,ReturnConverter>> entrySet = nmap.entrySet();
        final Iterator<Map.Entry<Class,ReturnConverter>> it = entrySet.iterator();

        Map.Entry<Class,ReturnConverter> e;
        Class keyType;
        Class best = Object.class;
        try {
            while (it.hasNext()) {
                e = it.next();
                keyType = e.getKey();
                // Keeps the most specific qualifying key, because a candidate replaces the current
                // best only if it is a subtype of it. For example, if Collection is seen before
                // List, List wins; if List is seen first, Collection is rejected because it is not
                // a subtype of List.
                if (isCompatibleWith(keyType, c) && best.isAssignableFrom(keyType)) {
                    cn = e.getValue();
                    best = keyType;
                }
            }
        }
        catch (NoSuchElementException nse) {
            // ignore it and get on with it
        }

        if (cn != null) {
            // into the cache it goes
            addConverter(c, cn);
        }
        return cn;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + "narrowing_converters: " + nmap + "; " + "regular_converters: " + map + "]";
    }

    @Override
    public TypeParameterConversion getParameterTypeConverter(Long typeId) throws Exception {
        // This map resolves converters by class only; lookups by type id return null.
        return null;
    }

    @Override
    public TypeReturnConversion getReturnTypeConverter(Long typeId) throws Exception {
        return null;
    }
}
