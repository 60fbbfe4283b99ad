package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.ClassLoaderUtils;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractReturnConverter implements ReturnConverter {
  private static final String LOG_NAME = AbstractReturnConverter.class.getName();
  private static final Logger LOG = Logger.getLogger (LOG_NAME);

  /**
   * Dispatches the conversion to the From* interface implemented by this converter
   * that matches the type of the value.
   *
   * @see com.torneno.kougar.mapper.returns.ReturnConverter#convert(java.lang.Class, java.lang.Object,
   * com.torneno.kougar.mapper.ConversionMap)
   * @param type - the <code>java.lang.Class</code> instance representing the class of the converted object
   * @param value - the return value to convert
   * @param conversionMap - the conversion map, used as a <code>ReturnConversionMap</code>
   *
   * @return - The converted object
   * @throws ReturnException - If the object returned cannot be converted to the target class
   */
  public Object convert (Class type, Object value, ConversionMap conversionMap)
    throws ReturnException {

    Class thisClass = getClass();
    ReturnConversionMap returnMap = (ReturnConversionMap) conversionMap;

    // first, perform <null> conversion
    if (value == null && FromNull.class.isAssignableFrom (thisClass)) {
      return ((FromNull) this).convert (type, returnMap);
    }

    // next, attempt conversion from atom
    if (value instanceof Integer
        && FromInteger.class.isAssignableFrom (thisClass)) {
      return ((FromInteger) this).convert (type, (Integer) value, returnMap);
    }

    if (value instanceof Double
        && FromFloat.class.isAssignableFrom (thisClass)) {
      return ((FromFloat) this).convert (type, (Double) value, returnMap);
    }

    if (value instanceof String
        && FromSymbol.class.isAssignableFrom (thisClass)) {
      return ((FromSymbol) this).convert (type, (String) value, returnMap);
    }

    if (value instanceof Byte
        && FromCharacter.class.isAssignableFrom (thisClass)) {
      return ((FromCharacter) this).convert (type, (Byte) value, returnMap);
    }

    // next, attempt conversion from vector
    if (value instanceof int[]
        && FromIntegerVector.class.isAssignableFrom (thisClass)) {
      return ((FromIntegerVector) this).convert (type, (int[]) value, returnMap);
    }

    if (value instanceof double[]
        && FromFloatVector.class.isAssignableFrom (thisClass)) {
      return ((FromFloatVector) this).convert (type, (double[]) value, returnMap);
    }

    if (value instanceof String[]
        && FromSymbolVector.class.isAssignableFrom (thisClass)) {
      return ((FromSymbolVector) this).convert (type, (String[]) value, returnMap);
    }

    if (value instanceof byte[]
        && FromCharacterVector.class.isAssignableFrom (thisClass)) {
      return ((FromCharacterVector) this).convert (type, (byte[]) value, returnMap);
    }

    // next, attempt conversion from list
    if (value instanceof Object[]
        && FromList.class.isAssignableFrom (thisClass)) {
      return ((FromList) this).convert (type, (Object[]) value, returnMap);
    }

    if (value instanceof List
        && FromDictionary.class.isAssignableFrom (thisClass)) {
      return ((FromDictionary) this).convert (type, (List) value, returnMap);
    }

    // if we're here, an illegal combination was requested -- error
    LOG.error (getClass ()
        + " does not support the necessary From* interface to convert return value <"
        + value + "> to <" + getConversionClass() + ">");
    throw new ReturnException (type, value, returnMap);
  }


  /**
   * A helper method to convert a string class name to a class instance
   * 
   * @param className -
   *          the string containing the class name
   * @return - the class instance
   * @throws ClassNotFoundException -
   *           if the class cannot be found
   */
  protected Class getClassFromString (String className)
    throws ClassNotFoundException {

    ClassLoader loader = ClassLoaderUtils.getClassLoader();

    return Class.forName (className, true, loader);
  }

  /**
   * A helper method to find something in a list
   *
   * @param list - the list that came back from a <code>convert</code> method
   * @param name - the name of an object in the list to return
   * @return the first value that corresponds to the key
   */
  public static Object findInList (List list, String name) {
    if (list != null) {
      int listSize = list.size();

      for (int i = 0; i < listSize; i++) {
        try {
          Object[] bean = (Object[]) list.get (i);
          String beanName = (String) bean[0];

          if (beanName.equals (name)) {
            return bean[1];
          }
        } catch (Exception e) {
          // ignore this element, go to the next one
        }
      }
    }

    return null;
  }
}
