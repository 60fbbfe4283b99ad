/*
 * Base for return converters that gives subclasses one helper. The helper appends an attribute
 * record to an entry array, collecting the records in a list kept in slot 2 of that entry, which
 * is created there on first use.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.returns.ReturnConverter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReturnConverter implements ReturnConverter
{
	protected void addAttribute(Object[] entry, String attributeName, Object attributeValue)
	{
		@SuppressWarnings("unchecked")
		List<Object[]> classAttributes = (List<Object[]>) entry[2];
		if (classAttributes == null)
		{
			// first use of this specified attributes; create a new ArrayList
			classAttributes = new ArrayList<Object[]>();
			entry[2] = classAttributes;
		}
		Object[] classAttribute = new Object[3];
		classAttributes.add(classAttribute);
		classAttribute[0] = "class";
		classAttribute[1] = attributeValue;
	}
}
