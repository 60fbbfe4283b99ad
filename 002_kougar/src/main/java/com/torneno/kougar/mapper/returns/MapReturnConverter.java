/*
 * Builds a java.util.Map from a returned list of key/value tuples. A tuple's value is converted
 * through the ReturnConversionMap when its first attribute names a class, and converted
 * recursively into a nested Map when it is itself a List. Otherwise the value is stored as is. Any
 * failure is logged and rethrown as ReturnException.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.Tuple;
import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Scalar for key/value pairs.
 * The constructor parameter must be interface java.util.Map otherwise
 * any java.util.Map class can be used.
 */
public final class MapReturnConverter
        extends AbstractReturnConverter
        implements FromNull, FromDictionary
{
    private static final String LOG_NAME = MapReturnConverter.class.getName();
    private static final Logger LOG = Logger.getLogger(LOG_NAME);

    public static final String CLASS_ATTRIBUTE = "class";
    private static final Class MAP_INTERFACE_CLASS = java.util.Map.class;


    public Object convert(Class c, ReturnConversionMap m)
    {
        return null;
    }

    public Object convert(Class targetClass, List tupleList, ReturnConversionMap m)
            throws ReturnException
    {
        try
        {
            Map map = instantiateMap(targetClass);

            Tuple[] tuples = Tuple.createTuples(tupleList);

            for (int i = 0, n = tuples.length; i < n; i++)
            {
                Tuple tuple = tuples[i];
                Object[][] attributes = tuple.getAttributes();
                Object value;

                // Only the first attribute pair is checked, and only when its key is "class" and
                // its value is non-empty; an empty class name falls through to the other branches.
                if (attributes != null && attributes.length > 0 && CLASS_ATTRIBUTE.equals(attributes[0][0]) && !"".equals(attributes[0][1]))
                {
                    Class tupleClass = getClassFromString((String) attributes[0][1]);
                    value = m.convert(tupleClass, tuple.getValue());
                }
                else if (tuple.getValue() instanceof List)
                {
                    // Nested lists always become a HashMap, whatever the outer target class.
                    value = convert(MAP_INTERFACE_CLASS, tuple.getValue(), m);
                }
                else
                {
                    value = tuple.getValue();
                }

                // A later tuple with an equal name replaces the earlier value.
                map.put(tuple.getName(), value);
            }
            return map;
        }
        catch (Exception e)
        {
            LOG.error("MapReturnConverter could not convert List to Map", e);
            throw new ReturnException(targetClass, tupleList, m);
        }
    }


    private Map instantiateMap(Class targetClass) throws IllegalAccessException, InstantiationException
    {
        if (targetClass == MAP_INTERFACE_CLASS)
        {
            return new HashMap();
        }

        try
        {
            return (Map) targetClass.newInstance();
        }
        catch (InstantiationException ie)
        {
            // Covers interfaces and abstract types that HashMap fits, such as AbstractMap, while a
            // target such as SortedMap rethrows.
            if (targetClass.isAssignableFrom(HashMap.class))
            {
                return new HashMap();
            }
            throw ie;
        }
    }

    public Class getConversionClass()
    {
        return Map.class;
    }
}
