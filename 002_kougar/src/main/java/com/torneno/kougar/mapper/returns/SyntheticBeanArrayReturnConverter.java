/*
 * Turns a returned table into an array of beans of a class synthesized from the column names and
 * types; each column entry holds a name, a value and an attribute list. convert first walks the
 * columns, picking each property class through getClass and fixing the row count from the array
 * columns, which must all share one length. It then builds one bean per row and fills each
 * property through its cached setter, converting values through the ReturnConversionMap, so scalar
 * or null columns repeat into every row. Any length mismatch, instantiation failure or setter
 * failure is logged and rethrown as ReturnException.
 */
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

public class SyntheticBeanArrayReturnConverter
  extends AbstractReturnConverter
  implements FromDictionary {

  private static final Logger LOG = Logger.getLogger(
    SyntheticBeanArrayReturnConverter.class
  );

  /**
   * Picks the property class for a column: a List value maps to Bean, an array to its component
   * type, and anything else to its own class. The first attribute entry keyed "T" with a String
   * guide then overrides that choice when the guide is date, time or timestamp. Other guides leave
   * it unchanged, and later "T" entries are ignored because of the break.
   */
  private Class<?> getClass(
    final Object value, final Class<?> clz, final Object attr) {
    Class<?> result =
      (value instanceof List) ? Bean.class : clz.isArray() ? clz.getComponentType() : clz;
    if (attr instanceof List) {
      List<?> attrs = (List<?>) attr;
      String guide = null;
      for (int i = 0, count = attrs.size(); i < count; i++) {
        Object[] attrEntry = (Object[]) attrs.get(i);
        if ("T".equals(attrEntry[0]) && (attrEntry[1] instanceof String)) {
          guide = (String) attrEntry[1];
          break;
        }
      }
      if (guide != null) {
        if (guide.equals("date")) {
          result = Date.class;
        }
        if (guide.equals("time")) {
          result = Time.class;
        }
        if (guide.equals("timestamp")) {
          result = Timestamp.class;
        }
      }
    }
    return result;
  }

  @SuppressWarnings("boxing")
  @Override
  public Object convert(final Class<?> type, final List value, final ReturnConversionMap map)
    throws ReturnException {
    final String[] names = new String[value.size()];
    final Class<?>[] klasses = new Class<?>[value.size()];
    final Object[] values = new Object[value.size()];
    int arrayCount = 0;
    int arrayIndex = -1; // -1 until an array column fixes the count
    for (int i = 0, count = value.size(); i < count; i++) {
      final Object[] props = (Object[]) value.get(i);
      names[i] = (String) props[0];
      values[i] = props[1];
      // A null value has no runtime class, so it is typed as Object and counts as a one-row
      // column.
      final Class<?> clz = values[i] == null ? Object.class : props[1].getClass();
      klasses[i] = getClass(values[i], clz, props[2]);
      // The first column fixes the count: an array sets it to its length and records its index,
      // while a scalar or null sets it to 1. An empty first array leaves the count at 0 with an
      // index set, so every later array column must also be empty.
      if (arrayCount == 0 && arrayIndex < 0) {
        if (props[1] == null) {
          arrayCount = 1;
        }
        else {
          if (clz.isArray()) {
            arrayCount = Array.getLength(props[1]);
            arrayIndex = i;
          }
          else {
            arrayCount = 1;
          }
        }
      }
      else {
        // While the count is only 1 from scalars, the first array column met replaces it; for
        // columns a=5 and b=[x,y,z] the count becomes 3, and a is repeated in all three beans.
        if (arrayCount == 1 && arrayIndex < 0) {
          if (clz.isArray()) {
            arrayCount = Array.getLength(props[1]);
            arrayIndex = i;
          }
        }
        else {
          // Once an array column has fixed the count, every further array must match its length;
          // scalar columns are not checked.
          if (clz.isArray()) {
            final int countCurCol = Array.getLength(props[1]);
            if (countCurCol != arrayCount) {
              LOG.error(
                "column <" + names[i] + "[" + countCurCol +
                "]> is not conformable to column <" + names[arrayIndex] + "[" +
                arrayCount + "]>"
              );
              throw new ReturnException(type, value, map);
            }
          }
        }
      }
    }
    final Class<?> syntheticBean = new BeanSynthesizer(names, klasses).beanClass();
    Bean[] result = new Bean[arrayCount];
    // try to instantiate each bean in the array
    try {
      for (int i = 0; i < arrayCount; i++) {
        result[i] = (Bean) syntheticBean.newInstance();
      }
    }
    catch (InstantiationException e) {
      LOG.error("unexpected error: unable to instantiate synthetic bean class", e);
      throw new ReturnException(type, value, map);
    }
    catch (IllegalAccessException e) {
      LOG.error("unexpected error: unable to instantiate synthetic bean class", e);
      throw new ReturnException(type, value, map);
    }
    // One argument array is reused for every setter call and holds the value for the current bean.
    Object[] args = new Object[1];
    for (int i = 0; i < names.length; i++) {
      Method setMethod;
      try {
        setMethod = PropertyDescriptorStore
          .getPropertyDescriptor(syntheticBean, names[i]).getCachedWriteMethod();
        if (null == setMethod) {
          // a column without a writable bean property: warn about it and keep going.
          LOG.warn(
            "property <" + names[i] + "> was not found in the bean <" + syntheticBean +
            ">. Ignoring the property"
          );
          continue;
        }
      }
      catch (IntrospectionException e) {
        LOG.error(
          "unexpected error: unable to set property <" + names[i] +
          "> in synthetic bean", e
        );
        throw new ReturnException(type, value, map);
      }
      int elementIndex = 0; // stash the index for the error messages below
      try {
        // getClass already unwrapped one array level, so this holds only when the component type
        // is itself an array; such elements go to the setter without conversion.
        if (klasses[i].isArray()) {
          for (elementIndex = 0; elementIndex < arrayCount; elementIndex++) {
            args[0] = Array.get(values[i], elementIndex);
            setMethod.invoke(result[elementIndex], args);
          }
        }
        else if (klasses[i] == Bean.class) {
          // The dictionary is converted again for each bean rather than once for the whole column.
          for (elementIndex = 0; elementIndex < arrayCount; elementIndex++) {
            // it is a Bean dictionary
            args[0] = map.convert(Bean.class, values[i]);
            setMethod.invoke(result[elementIndex], args);
          }
        }
        else {
          for (elementIndex = 0; elementIndex < arrayCount; elementIndex++) {
            // An array column gives its elementIndex-th element; a scalar or null column repeats its value.
            args[0] = map.convert(klasses[i], values[i] != null && values[i].getClass().isArray() ? Array.get(values[i], elementIndex) : values[i]);
            setMethod.invoke(result[elementIndex], args);
          }
        }
      }
      catch (IllegalAccessException e) {
        LOG.error(
          "unexpected error: cannot invoke setter method for property <" + names[i] + "[" +
          elementIndex + "]> of class <" + klasses[i] + "> in synthetic bean array", e
        );
        throw new ReturnException(type, value, map);
      }
      catch (IllegalArgumentException e) {
        LOG.error(
          "unexpected error: cannot invoke setter method for property <" + names[i] + "[" +
          elementIndex + "]> of class <" + klasses[i] + "> in synthetic bean array", e
        );
        throw new ReturnException(type, value, map);
      }
      catch (InvocationTargetException e) {
        LOG.error(
          "unexpected error: while setting property <" + names[i] + "[" + elementIndex +
          "]> in synthetic bean array", e
        );
        throw new ReturnException(type, value, map);
      }
    }
    return result;
  }

  @Override public Class<?> getConversionClass() {
    return Bean[].class;
  }

}
