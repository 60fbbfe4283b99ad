/*
 * Base for converters that produce a single value. It declares every From* interface except
 * FromDictionary, so the dispatch in AbstractReturnConverter finds a handler for nulls, atoms,
 * vectors and lists, while dictionaries end in its error. The methods here convert only the first
 * element of a vector or list and log a warning, and an empty one is converted as null. Subclasses
 * supply the atom and null conversions that these methods call.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import org.apache.log4j.Logger;

abstract class AtomReturnConverter extends AbstractReturnConverter
  implements FromInteger, FromFloat, FromCharacter, FromSymbol,
             FromIntegerVector, FromFloatVector, FromCharacterVector,
             FromSymbolVector, FromList, FromNull {

  private static final Logger LOG = Logger.getLogger (AtomReturnConverter.class);

  public Object convert (Class type, Object[] values, ReturnConversionMap returnMap)
    throws ReturnException {

    LOG.warn ("received <list> while expecting an atom, converting first element");
    // values[0] is statically an Object, so it goes back through the dispatching convert; a nested
    // int[] would again give up its first element.
    return (values.length == 0) ? convert (type, returnMap)
                                : convert (type, values[0], returnMap);
  }

  public Object convert (Class type, int[] values, ReturnConversionMap returnMap)
    throws ReturnException {

    LOG.warn ("received <integer vector> while expecting an atom, converting first element");
    // Boxing to Integer makes overload resolution pick the subclass's Integer conversion rather
    // than the dispatcher; an empty vector uses the null conversion instead.
    return (values.length == 0) ? convert (type, returnMap)
                                : convert (type, new Integer (values[0]), returnMap);
  }

  public Object convert (Class type, double[] values, ReturnConversionMap returnMap) throws ReturnException {
    LOG.warn ("received <float vector> while expecting an atom, converting first element");
    return (values.length == 0) ? convert (type, returnMap)
                                : convert (type, new Double (values[0]), returnMap);
  }

  public Object convert (Class type, byte[] values, ReturnConversionMap returnMap)
    throws ReturnException {

    LOG.warn ("received <character vector> while expecting an atom, converting first element");
    return (values.length == 0) ? convert (type, returnMap)
                                : convert (type, new Byte (values[0]), returnMap);
  }

  public Object convert (Class type, String[] values, ReturnConversionMap returnMap)
    throws ReturnException {

    LOG.warn ("received <symbol vector> while expecting an atom, converting first element");
    // The element is already a String, so the subclass's String conversion is called directly.
    return (values.length == 0)
      ? convert (type, returnMap) : convert (type, values[0], returnMap);
  }
}
