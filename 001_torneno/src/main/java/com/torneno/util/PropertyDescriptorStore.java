/*
 * Caches, per class, a map from property name to AppianPropertyDescriptor built by JavaBeans
 * introspection. getMap checks the cache, and otherwise populateMap gathers descriptors through
 * getAllPropertyDescriptors, which also walks super-interfaces, and drops transient properties.
 * Both public lookups share this cache, which is keyed by the Class itself (a ClassValue), so
 * classes of one name from different loaders, such as synthesized beans, each get their own entry
 * and an entry goes away with its class.
 */
package com.torneno.util;

import com.torneno.kougar.mapper.Transient;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PropertyDescriptorStore {

  private static final Logger LOG = Logger.getLogger(PropertyDescriptorStore.class);

  private static final ClassValue<Map<String, AppianPropertyDescriptor>> classMap = new ClassValue<Map<String, AppianPropertyDescriptor>>() {
    @Override
    protected Map<String, AppianPropertyDescriptor> computeValue(Class<?> c) {
      try {
        return populateMap(c);
      } catch (IntrospectionException e) {
        throw new UndeclaredThrowableException(e);
      }
    }
  };

  public static final String TRANSIENT_SUFFIX = "$TRANSIENT";

  public static AppianPropertyDescriptor getPropertyDescriptor(final Class c, final String property) throws IntrospectionException {
    Map<String, AppianPropertyDescriptor> m = getMap(c);
    // Returns null for a property name the class does not expose.
    return m.get(property);
  }

  public static AppianPropertyDescriptor[] getPropertyDescriptors(final Class c) throws IntrospectionException {
    final Map<String, AppianPropertyDescriptor> m = getMap(c);
    // Order follows the HashMap, not declaration order.
    return m.values().toArray(new AppianPropertyDescriptor[m.size()]);
  }

  /**
   * @implNote: ClassValue may populate the map more than once when two threads ask at once, but
   *            keeps one of them and holds no lock while introspecting.
   *            
   * @return A map of all property descriptors for the current class.
   * @throws IntrospectionException the introspection exception
   */
  private static Map<String, AppianPropertyDescriptor> getMap(final Class clazz) throws IntrospectionException {
    try {
      return classMap.get(clazz);
    } catch (UndeclaredThrowableException e) {
      throw (IntrospectionException) e.getCause();
    }
  }

  /**
   * For interfaces, the return value of Introspector.getPropertyDescriptors() doesn't include super-interfaces.
   * Here, if the class is an interface, we get its property descriptors and recursively
   * add the property descriptors for all its super-interfaces.
   *
   * @param c - the class to get the property descriptors for
   * @return the property descriptors for the given class
   * @throws IntrospectionException
   */
  private static PropertyDescriptor[] getAllPropertyDescriptors(final Class c) throws IntrospectionException {
    if (c.isInterface()) {
      // A null stop class includes every property the interface itself declares.
      BeanInfo beanInfo = Introspector.getBeanInfo(c, null);
      PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
      Class[] supers = c.getInterfaces();
      int supersLength = supers.length;
      List<PropertyDescriptor> desc = new ArrayList<PropertyDescriptor>(supersLength + pds.length);
      for (PropertyDescriptor pd : pds) {
        desc.add(pd);
      }
      for (int i = 0; i < supersLength; i++) {
        // The recursion covers the whole super-interface graph, so a property declared in several
        // interfaces appears more than once. For example, if B extends A and both have getX, the
        // list is [B.x, A.x], and populateMap's later put keeps A's descriptor.
        pds = getAllPropertyDescriptors(supers[i]);
        for (PropertyDescriptor pd : pds) {
          desc.add(pd);
        }
      }

      return desc.toArray(new PropertyDescriptor[desc.size()]);
    }
    // Stopping at Object.class leaves getClass out as a "class" property.
    return Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();
  }

  /**
   * Populate map for current class.
   * 
   * @return Map of property descriptors based on the passed in clazz
   */
  private static Map populateMap(final Class clazz) throws IntrospectionException {
    PropertyDescriptor[] propertyDescriptors = getAllPropertyDescriptors(clazz);

    // The empty map is still cached by getMap, so the introspection is not repeated.
    if (propertyDescriptors == null || propertyDescriptors.length == 0) {
      return new HashMap();
    }

    final int numDescriptors = propertyDescriptors.length;
    final Map<String, AppianPropertyDescriptor> m = new HashMap<>(numDescriptors);
    for (int i = 0; i < numDescriptors; i++) {
      final PropertyDescriptor propertyDescriptor = propertyDescriptors[i];
      final String name = propertyDescriptor.getName();
      final Method getter = propertyDescriptor.getReadMethod();
      // Don't put this property on the map if it has the Kougar @Transient annotation
      // or if it has the legacy "static final boolean [name]$TRANSIENT" class property
      if (getter == null || !getter.isAnnotationPresent(Transient.class)) {
        try {
          // getField sees only public fields, including inherited ones. For example, property
          // "name" is skipped when a public static boolean "name$TRANSIENT" is true; any caught
          // exception below is logged and the property is still added.
          final Field transientField = clazz.getField(name + TRANSIENT_SUFFIX);
          // throws NullPointerException if the field is an instance field
          if (transientField.getBoolean(null)) {
            continue;
          }
        } catch (SecurityException e) {
          LOG.error("Transient field for " + clazz + "." + name + " not accessible", e);
        } catch (NoSuchFieldException e) {
          // Do nothing here... this field just isn't transient.
        } catch (NullPointerException e) {
          LOG.error("Transient field for " + clazz + "." + name + " not static", e);
        } catch (IllegalAccessException e) {
          LOG.error("Transient field for " + clazz + "." + name + " not accessible", e);
        }
        m.put(name, new AppianPropertyDescriptor(propertyDescriptor));
      }
    }

    return m;
  }
}
