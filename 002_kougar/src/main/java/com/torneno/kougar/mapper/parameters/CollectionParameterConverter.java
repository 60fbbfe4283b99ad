/*
 * Copies a Collection into an Object array and converts each non-null item through the map under
 * its own runtime class. Null items stay null, and a null collection returns null.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ParameterException;

import java.util.Collection;

public class CollectionParameterConverter implements ParameterConverter
{
	public Object convert(Class destinationClass, Object value, ConversionMap map) throws ParameterException
	{
		if (value == null)
		{
			return null;
		}
		Collection<?> collection = (Collection<?>) value;
		// toArray yields a fresh array, so converting items in place does not alter the source
		// collection.
		Object[] items = collection.toArray();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null)
			{
				items[i] = ((ParameterConversionMap) map).convert(items[i].getClass(), items[i]);
			}
		}
		return items;
	}

	public Class getConversionClass()
	{
		return Collection.class;
	}

	public Class getDestinationClass()
	{
		return Object[].class;
	}
}
