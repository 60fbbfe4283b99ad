/*
 * Flattens a bean into a list of three-slot entries, one per property, each holding the property
 * name and its value converted through the map. The value is converted by its declared property
 * type, or by the class given in a ConvertWith annotation on the getter. Descriptors come from
 * PropertyDescriptorStore. A getter that throws aborts the whole conversion; other per-property
 * failures only drop that property.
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

public class BeanParameterConverter implements ParameterConverter
{
	private static final Logger LOG = Logger.getLogger(BeanParameterConverter.class);

	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		if (value == null)
		{
			return null;
		}
		Class<?> valueClass = value.getClass();

		// For an Object destination the value is re-dispatched through the map under its own
		// runtime class instead of being flattened.
		if (destinationClass == Object.class)
		{
			destinationClass = value.getClass();
			return ((ParameterConversionMap) map).convert(destinationClass, value);
		}
		try
		{
			AppianPropertyDescriptor[] descriptors = PropertyDescriptorStore.getPropertyDescriptors(valueClass);
			int size = descriptors.length;
			List<Object[]> output = new ArrayList<Object[]>(size);
			for (int i = 0; i < size; i++)
			{
				Object[] entry = new Object[3];
				try
				{
					AppianPropertyDescriptor descriptor = descriptors[i];
					entry[0] = descriptor.getName();
					Method readMethod = descriptor.getCachedReadMethod();
					// A ConvertWith annotation on the getter replaces the declared property type
					// as the class handed to map.convert.
					ConvertWith convertWithAnnotation = readMethod.getAnnotation(ConvertWith.class);
					Object vo = readMethod.invoke(value, (Object[]) null);
					@SuppressWarnings("rawtypes")
					Class vclass = convertWithAnnotation == null ? descriptors[i].getCachedPropertyType()
							: convertWithAnnotation.value();
					entry[1] = map.convert(vclass, vo);
					// The entry is added only after conversion succeeds, so a property that fails
					// any step above is absent from the output; slot 2 stays null.
					output.add(entry);
				}
				catch (IllegalAccessException e)
				{
					LOG.warn("unable to access property <" + descriptors[i].getName() + "> in <" + destinationClass + ">",
							e);
				}
				catch (InvocationTargetException e)
				{
					LOG.error("unexpected exception while accessing property <" + descriptors[i].getName() + "> in <"
							+ destinationClass + ">", e.getTargetException());
					throw new ParameterException(destinationClass, value, (ParameterConversionMap) map);
				}
				catch (Exception e)
				{
					LOG.warn("unable to access property <" + descriptors[i].getName() + "> in <" + destinationClass + ">", e);
				}
			}
			return output;
		}
		catch (IntrospectionException e)
		{
			LOG.error("unable to introspect bean class <" + destinationClass + ">", e);
			throw new ParameterException(destinationClass, value, (ParameterConversionMap) map);
		}
	}

	public Class getConversionClass()
	{
		return Object.class;
	}

	public Class getDestinationClass()
	{
		return Object.class;
	}

	protected Object[] findProperty(List<Object[]> beanFromK, String targetPropertyName)
	{
		// Linear scan that returns the first entry whose name equals targetPropertyName, or null
		// if there is none; targetPropertyName must not be null.
		for (Object[] property : beanFromK)
		{
			String propertyName = (String) property[0];
			if (targetPropertyName.equals(propertyName))
			{
				return property;
			}
		}
		return null;
	}
}
