/*
 * Turns a bean into a list of Object[] pairs, each holding a readable property's name and its
 * value converted through the map. Property descriptors come from PropertyDescriptorStore. Each
 * getter's @ConvertWith annotation, when present, replaces the declared property type as the
 * conversion key. A requested type of Object instead hands the whole object to the map by its
 * runtime class. findProperty later looks up one pair by name in such a list.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.kougar.mapper.parameters.annotations.ConvertWith;
import com.torneno.util.AppianPropertyDescriptor;
import com.torneno.util.PropertyDescriptorStore;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Converts a bean into a list of name/value pairs, one for each readable property.
 */
public class BeanParameterConverter implements ParameterConverter {
	/** the log4j <code>Logger</code> */
	private static final Logger LOG = Logger.getLogger(BeanParameterConverter.class);

	/**
	 * Converts the object to a list of Object[] name/value pairs.
	 *
	 * @return java object
	 * @throws ParameterException if a problem is encountered in conversion
	 * @see com.torneno.kougar.mapper.parameters.ParameterConverter#convert(Class, Object, ConversionMap)
	 */
	@Override
	public Object convert(Class returnType, Object obj, ConversionMap map) throws ParameterException {
		if (obj == null) {
			return null;
		}
		Class objectClass = obj.getClass();

		if (returnType == Object.class) {
			// an Object return type is converted through the map using the runtime class
			return ((ParameterConversionMap)map).convert(objectClass, obj);
		}

		try {
			AppianPropertyDescriptor[] descriptors = PropertyDescriptorStore.getPropertyDescriptors(objectClass);
			int numFields = descriptors.length;
			List fields = new ArrayList(numFields); // each field is an Object[] holding name and converted value

			for (int i = 0; i < numFields; i++) {
				// Each pair has three slots, but only the name and converted value are filled
				// here; the third stays null.
				Object[] pair = new Object[3];

				try {
					AppianPropertyDescriptor p = descriptors[i];

					pair[0] = p.getName();

					Method m = p.getCachedReadMethod();
					// A property without a read method adds no pair, so the list can be shorter
					// than the descriptor array.
					if (m != null) {
						ConvertWith convertWith = m.getAnnotation(ConvertWith.class);

						Object dbValue = m.invoke(obj, (Object[]) null);
						// With no annotation, the property's declared type chooses the conversion;
						// with @ConvertWith, its value chooses it.
						Class converterClass = convertWith == null ? descriptors[i].getCachedPropertyType() : convertWith.value();
						pair[1] = map.convert(converterClass, dbValue);

						fields.add(pair);
					}
				} catch (IllegalAccessException e) {
					LOG.warn("unable to access property <" + descriptors[i].getName() + "> in <" + returnType + ">", e);
					// An inaccessible getter is skipped with a warning and the remaining
					// properties are still converted.
					continue;
				} catch (InvocationTargetException e) {
					LOG.error("unexpected exception while accessing property <" + descriptors[i].getName() + "> in <" + returnType + ">", e.getTargetException());
					// An exception thrown by the getter itself aborts the whole bean conversion
					// instead of skipping that property.
					throw new ParameterException(returnType, obj, (ParameterConversionMap)map);
				} catch (Exception e) {
					// Any other exception raised while reading or converting this property also
					// skips it, and this warning logs the exception.
					LOG.warn("unable to access property <" + descriptors[i].getName() + "> in <" + returnType + ">", e);
					continue;
				}
			}
			return fields;
		} catch (IntrospectionException e) {
			LOG.error("unable to introspect bean class <" + returnType + ">", e);
			throw new ParameterException(returnType, obj, (ParameterConversionMap)map);
		}
	}

	/**
	 * Class being converted by this converter (database class).
	 *
	 * @return <code>Object</code>
	 */
	@Override
	public Class getConversionClass() {
		return Object.class;
	}

	/**
	 * Class to which the object will be converted (java class).
	 *
	 * @return <code>Object</code>
	 */
	@Override
	public Class getDestinationClass() {
		return Object.class;
	}

	/**
	 * utility function to search through a List of name/value pairs looking for a particular name.  (If there are duplicates, only
	 * first one encountered is returned.)
	 *
	 * @return <code>null</code> if no name found, otherwise the matching pair
	 */
	protected Object[] findProperty(List<Object[]> fields, String name) {
		// Linear scan in list order, so the first pair with the name wins. A null name fails on
		// equals, while pairs with a null name never match.
		for (Object[] pair : fields) {
			String pairName = (String)pair[0];
			if (name.equals(pairName)) {
				return pair;
			}
		}
		return null;
	}
}
