/*
 * Turns a column-oriented list of name/value tuples into a Java array whose element type is the
 * component type of arrayType. It first scans every column to work out the row count. A null or
 * scalar column counts as one row. An array column sets the count to its length, and every later
 * array column must have that same length. It then builds each element in one of two ways. If the
 * component type has an exact converter in the map, or is a polymorphic bean, it rebuilds a small
 * name/value list per row and has the map convert it. Otherwise it creates the beans itself and
 * calls each property's write method row by row. The vector overloads pass their input to
 * ArrayReturnConverter.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.Tuple;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.AppianPropertyDescriptor;
import com.torneno.util.PropertyDescriptorStore;

import java.beans.IntrospectionException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Converts a list of name/value columns into an array of beans or atomic values.
 */
public class ObjectArrayReturnConverter extends AbstractReturnConverter implements FromNull, FromDictionary, FromIntegerVector, FromFloatVector, FromList, FromSymbolVector, FromCharacterVector {
  private static final Logger LOG = Logger.getLogger(ObjectArrayReturnConverter.class);

  @Override
  public Object convert(Class arrayType, ReturnConversionMap rcMap) {
    // A null return maps to a null array, not to an empty one.
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object convert(Class arrayType, List list, ReturnConversionMap rcMap)
      throws ReturnException {

    Object[] result;
    int numElements = list.size();
    // arrayType must be an array class; its component type decides both the class of the result
    // array and the target of every element conversion.
    Class componentType = arrayType.getComponentType();

    if(componentType.isInterface()) {
      // An interface cannot be instantiated, so from here on the class returned by BeanSynthesizer
      // is used instead, both for the result array and for newInstance below.
      componentType = (new BeanSynthesizer(componentType)).beanClass();
    }

    String[] propertyNames = new String[numElements];
    Class[] elementTypes = new Class[numElements];
    Object[] values = new Object[numElements];

    // With an empty list no column sets the count, so numObjects stays 0 and an empty array of the
    // component type is returned.
    int numObjects = 0;
    // -1 until an array column fixes the count.
    int arrayColumn = -1;
    Object[] tuple;
    for (int i = 0; i < numElements; ++i) {
      // Each entry is an Object[] tuple: slot 0 is the column name and slot 1 its value; later
      // slots are not read here.
      tuple = (Object[]) list.get(i);
      propertyNames[i] = (String) tuple[0];

      Object value = tuple[1];

      values[i] = value;
      if (value != null) {
        elementTypes[i] = value.getClass();
      } else {
        // A null column is typed as Object, so the isArray checks below treat it as a scalar.
        elementTypes[i] = Object.class;
      }

      // Until an array column is seen, a count of 0 means no column has been seen, and 1 means
      // only scalar or null columns so far. The first array column, even an empty or one-element
      // one, fixes the count. For example, a=5, b=[1,2,3], c=[4,5,6] give 3 rows, while c=[4,5]
      // raises a ReturnException.
      if (numObjects == 0 && arrayColumn < 0) {
        if (value == null) {
          numObjects = 1;
        } else if (elementTypes[i].isArray()) {
          numObjects = Array.getLength(value);
          arrayColumn = i;
        } else {
          numObjects = 1;
        }
      } else if (numObjects == 1 && arrayColumn < 0) {
        // A scalar seen earlier does not fix the count: a later array column can still raise it
        // from 1 to its own length.
        if (elementTypes[i].isArray()) {
          numObjects = Array.getLength(value);
          arrayColumn = i;
        }
      } else if (elementTypes[i].isArray()) {
        int length = Array.getLength(value);
        if (length != numObjects) {
          LOG.error("column <" + propertyNames[i]
                  + "> has " + numObjects
                  + " values, but column <" + propertyNames[arrayColumn]
                  + "> has " + length + " values");
          throw new ReturnException(arrayType, list, rcMap);
        }
      }
    }

    // The array is created with the actual component type, so the caller can cast the result to
    // arrayType.
    result = Tuple.castObjectArray(Array.newInstance(componentType, numObjects));

    // Here each row is reassembled as its own name/value list and converted through the map, so
    // the registered converter decides how the row becomes an element.
    if (rcMap.safeConverter(componentType) != null
            || BeanReturnConverter.isPolymorphicBean(componentType)) {
      // array of atomic types, or of polymorphic beans

      for (int i = 0; i < numObjects; ++i) {
        List l = new ArrayList();


        for (int j = 0; j < numElements; ++j) {
          // Each row uses the same three-slot tuple shape as the input; slot 2 stays null.
          Object[] nvp = new Object[3];
          nvp[0] = propertyNames[j];

          // An array column gives its i-th element. A scalar or null column repeats the same value
          // in every row.
          if (values[j] != null && elementTypes[j].isArray()) {
            nvp[1] = Array.get(values[j], i);
          } else {
            // 1 item vector
            nvp[1] = values[j];
          }
          l.add(nvp);
        }


        result[i] = rcMap.convert(componentType, l);
      }
    } else {
      // got to do it the hard way:
      //   (1) build beanFields structure
      //   (2) create and populate array of componentType
      //
      AppianPropertyDescriptor[] beanFields =
              new AppianPropertyDescriptor[numElements];
      // These three arrays are indexed by column: the descriptor, the declared property type and
      // the write method for each name.
      Class[] beanFieldTypes = new Class[numElements];
      Method[] mut = new Method[numElements];

      for (int j = 0; j < numElements; ++j) {
        try {
          // A column name that the bean lacks leaves its descriptor null, and the setter loop
          // below skips that column.
          beanFields[j] = PropertyDescriptorStore.getPropertyDescriptor(componentType, propertyNames[j]);
          if(null == beanFields[j]) {
            LOG.warn("property <" + propertyNames[j] + "> was not found in the bean <"
                    + componentType + ">. Ignoring the property");
            continue;
          }
          beanFieldTypes[j] = beanFields[j].getCachedPropertyType();
        } catch (IntrospectionException e) {
          LOG.warn("Unexcepted error while Introspecting <" + componentType + ">", e);
          throw new ReturnException(arrayType, list, rcMap, e);
        }
        mut[j] = beanFields[j].getCachedWriteMethod();
      }

      try {
        for (int k = 0; k < numObjects; ++k) {
          // All beans are created before any property is set, because the loop below fills one
          // property across every row before moving to the next column.
          result[k] = componentType.newInstance();
        }
      } catch (InstantiationException e) {
        LOG.error("unable to instantiate bean " + componentType, e);
        throw new ReturnException(arrayType, list, rcMap);
      } catch (IllegalAccessException e) {
        LOG.error("unable to instantiate bean " + componentType, e);
        throw new ReturnException(arrayType, list, rcMap);
      }

      // args is reused for every setter call and holds the single converted argument.
      Object[] args = new Object[1];

      for (int n = 0; n < numElements; ++n) {
        if (beanFields[n] == null) {
          continue;
        }
        if (mut[n] == null) {
          LOG.error("No mutator found for property " + componentType
                  + "." + propertyNames[n]
                  + ".  Continuing to convert anyway."
                  + " [i=" + n
                  + ", numElements=" + numElements
                  + ", propertyNames=" + Arrays.toString(propertyNames)
                  + ", propertyTypes= " + Arrays.toString(beanFieldTypes)
                  + ", propertyDescriptors=" + Arrays.toString(beanFields)
				  + ", propertyMutators=" + Arrays.toString(mut)
                  + ", list_=" + list + "]");
          continue;
        }
        // k is declared outside the try so the catch blocks can report which row failed.
        int k = 0;
        try {
          if (elementTypes[n].isArray()) {
            for (k = 0; k < numObjects; ++k) {
              try {
                // Each element is converted to the property's declared type through the map before
                // the setter runs. A ReturnException is logged with the class of the offending
                // value and rethrown unchanged.
                args[0] = rcMap.convert(beanFieldTypes[n],
                        Array.get(values[n], k));
              } catch (ReturnException e) {
                Object passed = Array.get(values[n], k);
                LOG.error("Could not set property " + beanFields[n].getCachedWriteMethod()
                        + " using instance of " + (passed != null ? passed.getClass() : null));
                throw e;
              }
              mut[n].invoke(result[k], args);
            }
          } else {
            for (k = 0; k < numObjects; ++k) {
              try {
                // A scalar column is converted once per row, and the result is set on every bean.
                args[0] = rcMap.convert(beanFieldTypes[n], values[n]);
              } catch (ReturnException e) {
                Object passed = values[n];
                LOG.error("Could not set property " + beanFields[n].getCachedWriteMethod()
                        + " using instance of " + (passed != null ? passed.getClass() : null));
                throw e;
              }
              mut[n].invoke(result[k], args);
            }
          }
        } catch (IllegalAccessException e) {
          // Reflection failures are logged with the property and row, as in name[2], then reported
          // as a ReturnException describing the whole input list.
          LOG.error("cannot invoke setter method for property <" + propertyNames[n]
                        + "[" + k + "]> in synthetic bean array", e);
          throw new ReturnException(arrayType, list, rcMap);
        } catch (InvocationTargetException e) {
          LOG.error("unable to set property <" + propertyNames[n]
                        + "[" + k + "]> in synthetic bean array", e.getTargetException());
          throw new ReturnException(arrayType, list, rcMap);
        }
      }
    }

    return result;
  }

  @Override
  public Object convert(Class arrayType, Object[] array, ReturnConversionMap rcMap) throws ReturnException {
    // Each vector overload looks up the converter for the component type and hands it, together
    // with the input, to ArrayReturnConverter.
    return ArrayReturnConverter.convert(rcMap.lookupConverter(arrayType.getComponentType()), arrayType, array, rcMap);
  }

  @Override
  public Object convert(Class arrayType, int[] array, ReturnConversionMap rcMap) throws ReturnException {
    return ArrayReturnConverter.convert(rcMap.lookupConverter(arrayType.getComponentType()), arrayType, array, rcMap);
  }

  @Override
  public Object convert(Class arrayType, double[] array, ReturnConversionMap rcMap) throws ReturnException {
    return ArrayReturnConverter.convert(rcMap.lookupConverter(arrayType.getComponentType()), arrayType, array, rcMap);
  }

  @Override
  public Object convert(Class arrayType, byte[] array, ReturnConversionMap rcMap) throws ReturnException {
    return ArrayReturnConverter.convert(rcMap.lookupConverter(arrayType.getComponentType()), arrayType, array, rcMap);
  }

  @Override
  public Object convert(Class arrayType, String[] array, ReturnConversionMap rcMap) throws ReturnException {
    return ArrayReturnConverter.convert(rcMap.lookupConverter(arrayType.getComponentType()), arrayType, array, rcMap);
  }

  @Override
  public Class getConversionClass() {
    // The map registers this converter under Object[].class.
    return Object[].class;
  }
}
