/*
 * Resolves and applies a ParameterConverter for a parameter's class. Converters are stored by
 * conversion class. lookupConverter tries an exact key first, then scans every entry for the
 * closest class via isCloserConverter, and for array types also tries wrapping the component's
 * converter in an ArrayParameterConverter. It caches any winner under the looked-up class, so
 * later calls take the exact path. convert uses that lookup and throws ParameterException when
 * nothing fits.
 */
package com.torneno.kougar.mapper.parameters;

import com.torneno.kougar.mapper.AbstractConversionMap;
import com.torneno.kougar.mapper.Converter;
import com.torneno.kougar.mapper.TypeConverterResolver;
import com.torneno.kougar.mapper.exceptions.AmbiguousConversionException;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.kougar.mapper.returns.TypeReturnConversion;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ParameterConversionMap extends AbstractConversionMap implements TypeConverterResolver {
  /**
   * Holds both registered converters and cached lookup results under the same keys.
   */
  protected final ConcurrentMap<Class, ParameterConverter> map = new ConcurrentHashMap<Class, ParameterConverter>(300);

  private static final int BETTER = 0;
  private static final int WORSE = 1;
  private static final int AMBIGUOUS = 2;

  protected void addConverter(Class c, ParameterConverter converter) {
    if(LOG.isDebugEnabled()) {
      LOG.debug("adding converter" + " <" + converter + ">" + " for type" + " <" + c.getName() + ">");
    }
    // A second converter for the same class replaces the first, and only a warning is logged.
    Converter previousConverter = map.put(c, converter);
    if(previousConverter != null) {
      LOG.warn("converter" + " <" + converter + ">" + " for type" + " <" + c.getName() + ">" + " has replaced converter" + " <" + previousConverter + ">");
    }
  }

  public void addConverter(ParameterConverter converter) {
    // The key is the converter's own getConversionClass.
    addConverter(converter.getConversionClass(), converter);
  }

  public Object convert(Class targetClass, Object value) throws ParameterException {
    ParameterConverter converter = lookupConverter(targetClass);
    if(converter == null) {
      throw new ParameterException(targetClass, value, this);
    }
    // The converter receives this map so it can convert nested values, as MapParameterConverter
    // does for entry values.
    return converter.convert(targetClass, value, this);
  }

  public ParameterConverter safeConverter(Class c) {
    // Exact match only, with no search: returns null when the class has no entry, registered or
    // cached.
    return map.get(c);
  }

  public ParameterConverter lookupConverter(Class lookupClass) throws AmbiguousConversionException {
    ParameterConverter bestParameterConverter = safeConverter(lookupClass);
    if(bestParameterConverter != null) {
      return bestParameterConverter;
    }

    Class bestClass = null;
    Set entrySet = map.entrySet();
    Iterator it = entrySet.iterator();
    try {
      while(it.hasNext()) {
        Map.Entry entry = (Map.Entry)it.next();
        ParameterConverter parameterConverter = (ParameterConverter)entry.getValue();
        Class currentClass = (Class)entry.getKey();
        // Example: when looking up HashMap.class with no best yet, the Map.class entry wins
        // because Map is assignable from HashMap. ConcurrentHashMap defines no scan order, so the
        // winner among several candidates rests on these pairwise comparisons.
        switch(isCloserConverter(lookupClass, currentClass, bestClass)) {
            case BETTER:
            bestParameterConverter = parameterConverter;
            bestClass = currentClass;
            break;
            case AMBIGUOUS:
            // A tie between keys holding the same converter instance, such as a class and a cached
            // subclass, does not count as ambiguous.
            if(bestParameterConverter != parameterConverter) {
              throw new AmbiguousConversionException(lookupClass, bestParameterConverter, parameterConverter, this);
            }
            break;
            default:
        }
      }
    } catch(NoSuchElementException e) {
    }
    if(lookupClass.isArray()) {
      // Recursive lookup of the element type, which may itself cache an entry.
      ParameterConverter parameterConverter = lookupConverter(lookupClass.getComponentType());
      if(parameterConverter != null) {
        parameterConverter = new ArrayParameterConverter(parameterConverter);
        Class currentClass = parameterConverter.getConversionClass();
        switch(isCloserConverter(lookupClass, currentClass, bestClass)) {
            case BETTER:
            bestParameterConverter = parameterConverter;
            bestClass = currentClass;
            break;
            case AMBIGUOUS:
            // The wrapper is a new instance, so an AMBIGUOUS result here always throws.
            if(bestParameterConverter != parameterConverter) {
              throw new AmbiguousConversionException(lookupClass, bestParameterConverter, parameterConverter, this);
            }
            break;
            default:
        }
      }
    }
    if(bestParameterConverter != null) {
      // Caches the choice, e.g. HashMap.class to the Map converter, so the next lookup returns at
      // the exact-match step.
      map.put(lookupClass, bestParameterConverter);
    }
    return bestParameterConverter;
  }

  /**
   * Return BETTER if converterClass is more suitable than currentClass for toClass.
   */
  private int isCloserConverter(Class toClass, Class converterClass, final Class currentClass) {
    // With no best yet, a candidate counts only if it is the requested class or a supertype of it.
    if(currentClass == null) {
      return converterClass.isAssignableFrom(toClass) ? BETTER : WORSE;
    }
    // Otherwise the candidate must be compatible with the requested class. It is BETTER if the
    // current best is compatible with it, AMBIGUOUS if neither direction holds, and WORSE if only
    // the candidate is compatible with the best.
    if(isCompatibleWith(converterClass, toClass)) {
      if(isCompatibleWith(currentClass, converterClass)) {
        return BETTER;
      } else if(!isCompatibleWith(converterClass, currentClass)) {
        return AMBIGUOUS;
      }
    }
    return WORSE;
  }

  public TypeParameterConversion getParameterTypeConverter(Long typeId) throws Exception {
    return null;
  }

  public TypeReturnConversion getReturnTypeConverter(Long typeId) throws Exception {
    return null;
  }
}
