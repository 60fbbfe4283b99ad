/*
 * Finds the ReturnConverter for a Java target type and runs it. It also recognises a wrapped
 * response that carries tracked changes and role-map updates. Lookup tries four stages in order:
 * an exact entry in map, the first registered key the target is compatible with, the most specific
 * narrowing converter in nmap, and an array converter built from the component type. The wide,
 * narrow and array stages store their hit in map, so the next lookup for that type is an exact
 * hit. convert first checks for the wrapped response, converts its parts and notifies the static
 * listener queues. Any other value goes through plain lookup.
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

/**
 * A class mapping KDB types to return converter instances
 * (i.e. types implementing {@link com.torneno.kougar.mapper.returns.ReturnConverter}).
 * This implementation caches narrowed mappings on demand in order to optimize
 * lookup times. This implementation also supports registration of Tracked
 * Changes listeners for the convenience of consumers who wish to access
 * tracked changes data.<br>
 */
public class ReturnConversionMap extends AbstractConversionMap implements TypeConverterResolver {

  /**
   * These are the names the three entries of a tracked-changes response must carry, and the index
   * constants below give their fixed positions in the list.
   */
  private static final String RESULT_FIELD_NAME = "result_";
  private static final String CHANGES_FIELD_NAME = "changes_";
  private static final String ROLEMAP_UPDATE_FIELD_NAME = "roleMapUpdate_";

  private static final int RESULT_FIELD_IDX = 0;
  private static final int CHANGES_FIELD_IDX = 1;
  private static final int ROLEMAP_UPDATE_FIELD_IDX = 2;

  /**
   * map holds registered and cached converters keyed by target type. nmap holds narrowing
   * converters; lookup only searches it and never writes to it.
   */
  protected final ConcurrentMap<Class, ReturnConverter> map;
  protected final ConcurrentMap<Class, ReturnConverter> nmap;

	/**
	 * The listener queues are static, so they are shared by every instance. Being concurrent
	 * queues, listeners can be added while a notification is iterating.
	 */
	private final static ConcurrentLinkedQueue<KTrackedChangesListener> trackedChangesListeners;
  private final static ConcurrentLinkedQueue<RoleMapUpdatesListener> roleMapUpdatesListeners;

  private static final ReturnConverter TRACKED_CHANGES_RETURN_CONVERTER;
  static {
    // One shared ObjectArrayReturnConverter decodes the changes entry of every tracked-changes
    // response into KTxnMetadata[].
    TRACKED_CHANGES_RETURN_CONVERTER = new ObjectArrayReturnConverter();
    trackedChangesListeners = new ConcurrentLinkedQueue<KTrackedChangesListener>();
    roleMapUpdatesListeners = new ConcurrentLinkedQueue<RoleMapUpdatesListener>();
  }

	public ReturnConversionMap() {
		super();
		this.map = new ConcurrentHashMap<Class, ReturnConverter>(300);
		this.nmap = new ConcurrentHashMap<Class, ReturnConverter>();
	}

	/**
	 * This returns the live queue, not a copy, so callers register a listener by adding it to the
	 * returned collection.
	 */
	public static Collection<KTrackedChangesListener> getTrackedChangesListeners() {
		return trackedChangesListeners;
	}

  public static Collection<RoleMapUpdatesListener> getRoleMapUpdatesListener() {
    return roleMapUpdatesListeners;
  }

  protected void addConverter(Class type, ReturnConverter converter) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("adding converter <" + converter + "> for type <"
					+ type.getName() + ">");
		}

		// A second registration for the same type replaces the first; the replacement is only
		// logged.
		Converter previousConverter = map.put(type, converter);

		if (previousConverter != null) {
			LOG.warn("converter <" + converter + "> for type <" + type.getName()
					+ "> has replaced converter <" + previousConverter + ">");
		}
	}

  public void addConverter(ReturnConverter converter) {
    // The key is the converter's own getConversionClass, for example String.class for
    // StringReturnConverter.
    addConverter(converter.getConversionClass(), converter);
  }

  protected void addNarrowingConverter(Class type, ReturnConverter converter) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("adding converter <" + converter + "> for type <"
					+ type.getName() + ">");
		}

		Converter previousConverter = nmap.put(type, converter);

		if (previousConverter != null) {
			LOG.warn("narrowing converter <" + converter + "> for type <"
					+ type.getName()
					+ "> has replaced narrowing converter <"
					+ previousConverter + ">");
		}
	}

  public void addNarrowingConverter(ReturnConverter converter) {
    addNarrowingConverter(converter.getConversionClass(), converter);
  }

  @Override
  public final Object convert(Class type, Object value) throws ReturnException {
		// The ConvertedValue wrapper lets a converted null result be told apart from a value that
		// is not a tracked-changes response. When the wrapper is null, the raw value goes through
		// normal lookup.
		ConvertedValue v = tryHandleResultWithTrackedChanges(type, value);
		return v != null ? v.value : convertInner(type, value);
	}

  protected Object convertInner(Class type, Object value) throws ReturnException {
    ReturnConverter converter = lookupConverter(type);

    // When every lookup stage fails, a ReturnException is thrown carrying the type, the value and
    // this map.
    if (converter == null) {
      throw new ReturnException(type, value, this);
    } else {
      return converter.convert(type, value, this);
    }
  }

	/**
	 * If the supplied value is a list of exactly 3 values, which are name/value entries named
	 * {@value #RESULT_FIELD_NAME}, {@value #CHANGES_FIELD_NAME} and {@value #ROLEMAP_UPDATE_FIELD_NAME},
	 * the result is converted, the tracked changes and role map update listeners are notified,
	 * and the converted result is returned.
	 *
	 * @param resultType the type the result is converted to; for void or Void the result is ignored
	 * @param value the raw returned value
	 * @return the converted result, or <code>null</code> if the supplied value is not such a list
	 * 	or the result type is void.
	 */
	public ConvertedValue tryHandleResultWithTrackedChanges(final Class resultType, Object value) {
		final List list;
		if (value instanceof List) {
			list = ((List) value);
		} else {
			return null;
		}
		// The list must have exactly three entries in the fixed order result, changes, role-map
		// update; any other list is treated as an ordinary value.
		if (list.size() != 3) {
			return null;
		}
		final Object resultKeyValue = list.get(RESULT_FIELD_IDX);
		final Object changesKeyValue = list.get(CHANGES_FIELD_IDX);
    final Object roleMapKeyValue = list.get(ROLEMAP_UPDATE_FIELD_IDX);
		if (isBeanFieldOfName(resultKeyValue, RESULT_FIELD_NAME)
				&& isBeanFieldOfName(changesKeyValue, CHANGES_FIELD_NAME)
        && isBeanFieldOfName(roleMapKeyValue, ROLEMAP_UPDATE_FIELD_NAME)) {
				// For void or Void the result entry is never converted.
				final boolean ignoreResult = resultType == Void.TYPE || resultType == Void.class;
				final Object result = ignoreResult
						? null
						: convertInner(resultType, ((Object[])resultKeyValue)[1]);
				// The value of the changes entry must be a List of name/value columns, which is
				// converted column by column into a KTxnMetadata array.
				final KTxnMetadata[] changes = (KTxnMetadata[]) TRACKED_CHANGES_RETURN_CONVERTER.convert(
						KTxnMetadata[].class,
						(List) ((Object[])changesKeyValue)[1],
						this);

				// Listeners are notified only after both conversions have completed. They receive
				// the converted result, or null for a void type.
				notifyTrackedChangesListeners(changes, result);
        notifyRoleMapUpdatesListeners(roleMapKeyValue);
				return ignoreResult ? null : new ConvertedValue(result);
		} else {
			return null;
		}
	}


  private void notifyRoleMapUpdatesListeners(Object roleMapKeyValue) {
    // The role-map entry's value is passed on raw as an Object[]. Exceptions from these listeners
    // are not caught here.
    final Object[] rawRoleMapUpdateResult = (Object[]) ((Object[])roleMapKeyValue)[1];
    for (RoleMapUpdatesListener listener : roleMapUpdatesListeners) {
      listener.onRoleMapUpdate(rawRoleMapUpdateResult, this);
    }
  }

  /**
	 * Holds the converted result of a tracked changes response.
	 */
	public final static class ConvertedValue {
		private Object value;
		private ConvertedValue(Object value) {
			this.value = value;
		}
	}

	private static boolean isBeanFieldOfName(Object value, String targetName) {
		final Object[] array;
		if (value instanceof Object[]) {
			array = (Object[]) value;
		} else {
			return false;
		}
		// A matching entry is a three-slot Object[] whose slot 0 equals the name. For example,
		// {"changes_", v, t} matches CHANGES_FIELD_NAME, while a two-slot tuple never matches.
		if (array.length != 3) {
			return false;
		}
		return targetName.equals(array[0]);
	}

	private void notifyTrackedChangesListeners(KTxnMetadata[] changes, Object result) {
		final boolean isDebugEnabled = LOG.isDebugEnabled();
		for (KTrackedChangesListener l: trackedChangesListeners) {
			// Each listener is isolated: an exception it throws is logged, and the remaining
			// listeners are still notified.
			try {
				if (isDebugEnabled) {
					LOG.debug("Notifying listener of tracked changes [l=" + l.getClass().getName()
							+ ", changes=" + Arrays.toString(changes) + "]");
				}
				l.onTrackedChange(changes, result);
			} catch (Exception e) {
				LOG.error("Error notifying listener of tracked changes [l=" + l.getClass().getName()
						+ ", changes=" + Arrays.toString(changes) + "]", e);
			}
		}
	}

	/**
	 * The stages run in the order safe, wide, narrow, array and stop at the first hit. The method
	 * returns null when all four fail.
	 */
	public ReturnConverter lookupConverter(Class type) {
		ReturnConverter converter;
		converter = safeConverter(type);

		if (converter != null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("return converter lookup for <" + type.getName()
						+ "> succeeded (safe): <" + converter + ">");
			}
		} else {
			converter = wideConverter(type);

			if (converter != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("return converter lookup for <" + type.getName()
							+ "> succeeded (wide): <" + converter + ">");
				}
			} else {
        converter = narrowConverter(type);

				if (converter != null) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("return converter lookup for <" + type.getName()
								+ "> succeeded (narrow): <" + converter + ">");
					}
				} else {
	        converter = arrayConverter(type);

          if (converter != null) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("return converter lookup for <" + type.getName()
                  + "> succeeded (array): <" + converter + ">");
            }
          } else {
            if (LOG.isDebugEnabled()) {
              LOG.debug("return converter lookup for <" + type.getName()
                  + "> failed");
            }
			    	}
				}
			}
		}
		return converter;
	}

	public ReturnConverter safeConverter(Class type) {
		return map.get(type);
	}

	/**
	 * Returns the first key in map that the requested type is compatible with, as judged by
	 * isCompatibleWith. When several keys qualify, the winner depends on ConcurrentHashMap
	 * iteration order.
	 */
	public ReturnConverter wideConverter(Class type) {
		ReturnConverter converter = null;

		Set<Map.Entry<Class, ReturnConverter>> entrySet = map.entrySet();
		Iterator<Map.Entry<Class, ReturnConverter>> it = entrySet.iterator();

		Map.Entry<Class, ReturnConverter> e;
		Class keyType;
		try {
			while (it.hasNext()) {
				e = it.next();
				keyType = e.getKey();

				if (isCompatibleWith(type, keyType)) {
					converter = e.getValue();
					// The hit is cached under the requested type. ConcurrentHashMap allows this
					// put during iteration, and the break means the new entry is never visited.
					addConverter(type, converter);
					break;
				}
			}
		} catch (NoSuchElementException ex) {
		}

		return converter;
	}

  public ReturnConverter arrayConverter(Class type) {
    if (!type.isArray()) {
      return null;
    }

    ReturnConverter converter = null;
    // Strips one array level at a time until a converter is found for the component, then wraps it
    // in one ArrayReturnConverter per stripped level and caches each level. For example, for
    // String[] with a converter registered for String.class, depth is 1 and a wrapper is cached
    // under String[].class.
    int depth = 0;
    Class currentType = type;
    while (converter == null && currentType.isArray()) {
      currentType = currentType.getComponentType();
      converter = lookupConverter(currentType);
      depth++;
    }

    if (converter != null) {
      for (int i = 0; i < depth; i++) {
        // The array class is rebuilt one level up from the component, so the cached key equals the
        // type that was asked for.
        currentType = Array.newInstance(currentType, 0).getClass();
        converter = new ArrayReturnConverter(converter);
        addConverter(currentType, converter);
      }
    }

    return converter;
  }

	public ReturnConverter narrowConverter(Class type) {
		ReturnConverter converter = null;

		Set<Map.Entry<Class, ReturnConverter>> entrySet = nmap.entrySet();
		Iterator<Map.Entry<Class, ReturnConverter>> it = entrySet.iterator();

		Map.Entry<Class, ReturnConverter> e;
		Class keyType;
		// best starts at Object, so the first compatible key is accepted. A later key replaces it
		// only when it is a subtype of the current best, so the most specific narrowing converter
		// wins.
		Class best = Object.class;
		try {
			while (it.hasNext()) {
				e = it.next();
				keyType = e.getKey();

				// The argument order is the reverse of wideConverter: here the registered key must
				// be compatible with the requested type.
				if (isCompatibleWith(keyType, type)) {
					if (best.isAssignableFrom(keyType)) {
						best = keyType;
						converter = e.getValue();
					}
				}
			}
		} catch (NoSuchElementException ex) {
		}

		if (converter != null) {
			addConverter(type, converter);
		}

		return converter;
	}

  @Override
  public String toString() {
    return getClass().getName() + "[narrowing_converters: "
                                + nmap + "; regular_converters: " + map + "]";
  }

  @Override
  public TypeParameterConversion getParameterTypeConverter(Long l)
          throws Exception {
    return null;
  }

  @Override
  public TypeReturnConversion getReturnTypeConverter(Long l)
          throws Exception {
    return null;
  }
}
