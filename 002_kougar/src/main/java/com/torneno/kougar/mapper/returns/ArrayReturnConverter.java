/*
 * Converts array return values element by element, handing each element to a component
 * ReturnConverter and collecting the results in a new array of the target type's component type.
 * The instance convert forwards to the static convert with the converter fixed at construction,
 * and the static form accepts any component converter. Null, and values already assignable to the
 * target type, are returned unchanged. Arrays of references and arrays of primitives take separate
 * paths, and any other value raises ReturnException.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

public class ArrayReturnConverter implements ReturnConverter{

  // Private data members

  private static final Logger LOG = Logger.getLogger (ArrayReturnConverter.class);

  /**
   * Converts every single element, so it decides the element rules, for example narrowing numbers
   * to bytes.
   */
  private final ReturnConverter componentConverter;
  private final Class arrayClass;

  /**
   * Creates a new array return converter using the passed return converter to convert component types
   * @param converter The converter to use for conversion of component type e.g. Integer(s), Bean(s), etc.
   */
  public ArrayReturnConverter (ReturnConverter converter) {
    componentConverter = converter;
    // A zero-length array is built only to obtain its Class: a component conversion class of
    // Byte.TYPE gives byte[].class, and one of Object.class gives Object[].class.
    arrayClass = Array.newInstance (converter.getConversionClass (), 0).getClass ();
  }

  /**
   * Converts each object of the array to the type specified by the component return converter.
   */
  @Override
  public Object convert (Class targetType, Object value, ConversionMap conversionMap)
    throws ReturnException {

    return convert (componentConverter, targetType, value, conversionMap);
  }

  /**
   * @see in interface {@link ReturnConverter#getConversionClass()}
   */
  @Override
  public Class getConversionClass () {
    return arrayClass;
  }

  public boolean canConvert (Object value) {
    // Null is accepted; any other value must be an instance of the array class, so a byte[]
    // wrapper rejects int[].
    return value == null || arrayClass.isAssignableFrom (value.getClass ());
  }

  public static Object convert (ReturnConverter converter, Class targetType, Object value,
                                ConversionMap conversionMap)
    throws ReturnException
  {
    // targetType is expected to be an array class, because its component type sizes and types the
    // result below.
    if (value == null || targetType.isAssignableFrom (value.getClass ())) {
      // we're done
      return value;
    }

    if (value instanceof Object[]) {
      Object[] source = (Object[]) value;

      if (LOG.isDebugEnabled ()) {
        LOG.debug ("performing item-by-item conversion of return value <"
            + value
            + "> to <"
            + targetType + ">");
      }

      try {
        int length = source.length;
        Class componentType = targetType.getComponentType ();
        Object result = Array.newInstance (componentType, length);
        // With a reference component type the converted objects are assigned directly; with a
        // primitive one, such as Object[] of Integers into int[], each result must go through
        // Array.set, which unwraps it.
        if (result instanceof Object[]) {
          Object[] target = (Object[]) result;

          for (int i = 0; i < length; i++) {
            target[i] = converter.convert (componentType, source[i], conversionMap);
          }
          return target;
        }

        for (int i = 0; i < length; i++) {
          Array.set (result, i, converter.convert (componentType, source[i], conversionMap));
        }
        return result;
      } catch (IllegalArgumentException e) {
        // IllegalArgumentException from Array.set, meaning a converted element cannot be stored as
        // the component type, is wrapped with the failing value and target type.
        throw new ReturnException (targetType, value, (ReturnConversionMap) conversionMap, e);
      }
    } else if (value.getClass ().isArray ()) {
      // value is a primitive array of some sort

      if (LOG.isDebugEnabled ()) {
        LOG.debug ("performing item-by-item conversion of return value <"
            + value
            + "> to <"
            + targetType + ">");
      }

      try {
        int length = Array.getLength (value);
        Class componentType = targetType.getComponentType ();
        Object result = Array.newInstance (componentType, length);
        for (int i = 0; i < length; i++) {
          // Array.get boxes each primitive element, so an int[] source presents Integers to the
          // component converter.
          Array.set (result, i, converter.convert (componentType, Array.get (value, i), conversionMap));
        }
        return result;
      } catch (IllegalArgumentException e) {
        throw new ReturnException (targetType, value, (ReturnConversionMap) conversionMap, e);
      }
    }
    else {
      // A non-array value that is not already of the target type cannot be converted element-wise.
      throw new ReturnException (targetType, value, (ReturnConversionMap) conversionMap);
    }
  }
}
