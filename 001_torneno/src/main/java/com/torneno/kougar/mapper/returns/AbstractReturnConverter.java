/*
 * Base for return converters that selects a typed convert overload from the runtime type of the
 * returned value. Each subclass opts into a value kind by implementing the matching From*
 * interface. findInList reads the list-of-pairs form that a FromDictionary converter receives, and
 * getClassFromString loads classes through the application class loader.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.ClassLoaderUtils;

import java.util.List;

import org.apache.log4j.Logger;

/**
 *  Base class to provide default implementation for conversion method.
 */
public abstract class AbstractReturnConverter implements ReturnConverter {
    private static final String LOG_NAME = AbstractReturnConverter.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_NAME);

    /*
     * Dispatches to the From* interface implemented by this converter that matches the value's type.
     */
	public Object convert(Class type, Object value, ConversionMap conversionMap) throws ReturnException {
		
		Class converterClass = this.getClass();
		ReturnConversionMap returnMap = (ReturnConversionMap) conversionMap;
		
		// Branch order matters: null is tested first, and String[] is tested before Object[]. A
		// String[] sent to a converter without FromSymbolVector falls through to FromList, because
		// every String[] is also an Object[].
		if (value == null && FromNull.class.isAssignableFrom(converterClass)) {
			return ((FromNull) this).convert(type, returnMap);
		} else if (value instanceof Integer && FromInteger.class.isAssignableFrom(converterClass)) {
			return ((FromInteger) this).convert(type, (Integer) value, returnMap);
		} else if (value instanceof Double && FromFloat.class.isAssignableFrom(converterClass)) {
			return ((FromFloat) this).convert(type, (Double) value, returnMap);
		} else if (value instanceof String && FromSymbol.class.isAssignableFrom(converterClass)) {
			return ((FromSymbol) this).convert(type, (String) value, returnMap);
		} else if (value instanceof Byte && FromCharacter.class.isAssignableFrom(converterClass)) {
			return ((FromCharacter) this).convert(type, (Byte) value, returnMap);			
		} else if (value instanceof int[] && FromIntegerVector.class.isAssignableFrom(converterClass)) {
			return ((FromIntegerVector) this).convert(type, (int[]) value, returnMap);
		} else if (value instanceof double[] && FromFloatVector.class.isAssignableFrom(converterClass)) {
			return ((FromFloatVector) this).convert(type, (double[]) value, returnMap);
		} else if (value instanceof String[] && FromSymbolVector.class.isAssignableFrom(converterClass)) {
			return ((FromSymbolVector) this).convert(type, (String[]) value, returnMap);
		} else if (value instanceof byte[] && FromCharacterVector.class.isAssignableFrom(converterClass)) {
			return ((FromCharacterVector) this).convert(type, (byte[]) value, returnMap);
		} else if (value instanceof Object[] && FromList.class.isAssignableFrom(converterClass)) {
			return ((FromList) this).convert(type, (Object[]) value, returnMap);
		} else if (value instanceof List && FromDictionary.class.isAssignableFrom(converterClass)) {
			return ((FromDictionary) this).convert(type, (List) value, returnMap);
		} else {
			// Reached when the value's kind has no matching interface on this converter, including
			// a null value for a converter without FromNull.
			LOG.error(converterClass + " does not support the necessary From* interface to convert return value <" + value + "> to <" + getConversionClass() + ">");
			throw new ReturnException(type, value, returnMap);
		}
	}
	
    /**
     * Get class.
     * 
     * @param payloadClassName payload class name
     * @return class object
     * @throws ClassNotFoundException if class could not be found
     */
    protected Class getClassFromString(String payloadClassName) throws ClassNotFoundException {
        // Passing true runs the loaded class's static initializers before it is returned.
        ClassLoader loader = ClassLoaderUtils.getClassLoader();
        return Class.forName(payloadClassName, true, loader);
    }

	/**
	 * Look up a value in a list (dictionary) by its key string.
	 * 
	 * @param list the list to search
	 * @param elementName the name of the map entry
	 * @return the value of the item in the list whose name is
	 *         <code>elementName</code>.
	 */
    public static Object findInList(List list, String elementName) {
        // Each entry is expected to be an Object[] holding the name in slot 0 and the value in
        // slot 1. A search for "id" in [["id", 5]] returns 5.
        if (null != list) {
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                try {
                    // Entries that are not arrays, are too short, or have a non-String or null
                    // name are silently skipped by the catch below.
                    Object[] elem = (Object[]) list.get(i);
                    String name = (String) elem[0];
                    if (name.equals(elementName)) {
                        // The first matching entry wins, so later duplicates are never seen. A
                        // null result is returned both for a missing name and for a name whose
                        // stored value is null.
                        return elem[1];
                    }
                } catch (Exception e) {
                }
            }
        }
        // Also returned for a null list.
        return null;
    }

}
