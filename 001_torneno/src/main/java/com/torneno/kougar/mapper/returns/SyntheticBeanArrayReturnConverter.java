package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.PropertyDescriptorStore;

import java.beans.IntrospectionException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Convert query results into an array of anonymous beans that have properties corresponding to the query data.
 *
 * Following are a few acceptable queries (in fake SQL)
 * <pre>
 *   select 6 :A, 7 :B from DUAL
 *   select 6 :A, {7,8} :B from DUAL
 *   select {6,9} :A from DUAL
 *   select {6,9} :A, {7,8} :B from DUAL
 *   select {6,9} :A, :B from DUAL where foo = 6
 * </pre>
 *
 */
public class SyntheticBeanArrayReturnConverter extends AbstractReturnConverter implements FromDictionary {
  private static final Logger LOG = Logger.getLogger(SyntheticBeanArrayReturnConverter.class);

  /**
   * Returns the most-specific <code>Class</code> that can represent the column in the query result.
   *
   * @param propertyValue the property value returned in a column of the query -- it could be a <code>List</code>,
   * an array, a scalar value or <code>null</code>.
   * @param propertyReflectionClass the runtime class of <code>propertyValue</code>
   * @param columnMetaData the column metadata, a list of key/value pairs; the key <code>"T"</code> carries the type code
   * @return the most specific class for the column
   */
  private Class getClass(Object propertyValue, Class propertyReflectionClass, Object columnMetaData) {
    Class propertyValueClass = propertyValue instanceof List
      ? Bean.class
      : propertyReflectionClass.isArray() ? propertyReflectionClass.getComponentType() : propertyReflectionClass;
    if (columnMetaData instanceof List) {
      List metadata = (List) columnMetaData;
      String typeCode = null;
      for (int i = 0, size = metadata.size(); i < size; ++i) {
        Object[] kv = (Object[]) metadata.get(i);
        if ("T".equals(kv[0]) && kv[1] instanceof String) {
          typeCode = (String) kv[1];
          break;
        }
      }
      if (typeCode != null) {
        if (typeCode.equals("date")) {
          propertyValueClass = Date.class;
        }
        if (typeCode.equals("time")) {
          propertyValueClass = Time.class;
        }
        if (typeCode.equals("timestamp")) {
          propertyValueClass = Timestamp.class;
        }
      }
    }
    return propertyValueClass;
  }

  @Override
  public Object convert(Class returnType, List rows, ReturnConversionMap conversionMap) throws ReturnException {
    int n = rows.size();
    String[] propertyNames = new String[n];
    Class[] propertyValueClasses = new Class[n];
    Object[] propertyValues = new Object[n];

    int length = 0;
    int lengthColumn = -1; // -1 until an array column fixes the length

    for (int i = 0; i < n; i++) {
      Object[] row = (Object[]) rows.get(i);
      propertyNames[i] = (String) row[0];
      propertyValues[i] = row[1];
      Class c = propertyValues[i] == null ? Object.class : row[1].getClass();
      propertyValueClasses[i] = getClass(propertyValues[i], c, row[2]);
      if (length == 0 && lengthColumn < 0) {
        if (row[1] == null) {
          length = 1;
        } else if (c.isArray()) {
          length = Array.getLength(row[1]);
          lengthColumn = i;
        } else {
          length = 1;
        }
      } else if (length == 1 && lengthColumn < 0) {
        if (c.isArray()) {
          length = Array.getLength(row[1]);
          lengthColumn = i;
        }
      } else {
        if (c.isArray()) {
          int l = Array.getLength(row[1]);
          if (l != length) {
            LOG.error("column <" + propertyNames[i] + "[" + length + "]> is not conformable to column <"
              + propertyNames[lengthColumn] + "[" + l + "]>");
            throw new ReturnException(returnType, rows, conversionMap);
          }
        }
      }
    }

    Class beanClass = new BeanSynthesizer(propertyNames, propertyValueClasses).beanClass();
    Bean[] beans = new Bean[length];
    try {
      for (int i = 0; i < length; i++) {
        beans[i] = (Bean) beanClass.newInstance();
      }
    } catch (InstantiationException e) {
      LOG.error("unexpected error: unable to instantiate synthetic bean class", e);
      throw new ReturnException(returnType, rows, conversionMap);
    } catch (IllegalAccessException e) {
      LOG.error("unexpected error: unable to instantiate synthetic bean class", e);
      throw new ReturnException(returnType, rows, conversionMap);
    }

    Object[] args = new Object[1];           // args for the setter

    for (int i = 0; i < n; i++) {
      Method setter = null;

      try {
        setter = PropertyDescriptorStore.getPropertyDescriptor(beanClass, propertyNames[i]).getCachedWriteMethod();

        if (null == setter) {
          LOG.warn("property <" + propertyNames[i] + "> was not found in the bean <" + beanClass + ">. " +
            "Ignoring the property");
          continue;  // skip this property
        }
      } catch (IntrospectionException e) {
        LOG.error("unexpected error: unable to set property <" + propertyNames[i] + "> in synthetic bean", e);
        throw new ReturnException(returnType, rows, conversionMap);
      }
      int index = 0;
      try {
        if (propertyValueClasses[i].isArray()) {
          for (; index < length; index++) {
            args[0] = Array.get(propertyValues[i], index);
            setter.invoke(beans[index], args);
          }
        } else if (propertyValueClasses[i] == Bean.class) {
          for (; index < length; index++) {
            args[0] = conversionMap.convert(Bean.class, propertyValues[i]);
            setter.invoke(beans[index], args);
          }
        } else {
          for (; index < length; index++) {
            // An array column gives its index-th element; a scalar or null column repeats its value.
            args[0] = conversionMap.convert(propertyValueClasses[i], propertyValues[i] != null && propertyValues[i].getClass().isArray() ? Array.get(propertyValues[i], index) : propertyValues[i]);
            setter.invoke(beans[index], args);
          }
        }
      } catch (IllegalAccessException e) {
        LOG.error("unexpected error: cannot invoke setter method for property <" + propertyNames[i] + "[" + index
          + "]> of class <" + propertyValueClasses[i] + "> in synthetic bean array", e);
        throw new ReturnException(returnType, rows, conversionMap);
      } catch (IllegalArgumentException e) {
        LOG.error("unexpected error: cannot invoke setter method for property <" + propertyNames[i] + "[" + index
          + "]> of class <" + propertyValueClasses[i] + "> in synthetic bean array", e);
        throw new ReturnException(returnType, rows, conversionMap);
      } catch (InvocationTargetException e) {
        LOG.error("unexpected error: while setting property <" + propertyNames[i] + "[" + index + "]> in synthetic bean array", e);
        throw new ReturnException(returnType, rows, conversionMap);
      }
    }

    return beans;
  }

  @Override
  public Class getConversionClass() {
    return Bean[].class;
  }

}
