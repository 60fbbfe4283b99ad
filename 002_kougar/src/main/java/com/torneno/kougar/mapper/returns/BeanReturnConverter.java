/*
 * Builds JavaBeans from dictionary return values, that is Lists whose rows are Object arrays
 * holding a name, a value and sometimes an attribute list. The dispatch in AbstractReturnConverter
 * reaches the List conversion, which creates the bean; the four-argument convert then matches each
 * row to a property descriptor and calls its setter with the value converted through the
 * ReturnConversionMap. Interface targets are handed to a BeanInterfaceReturnConverter. Properties
 * registered as polymorphic take their class from a RUNTIME_CLASS attribute, and the results of a
 * ResultPage are built from several typed groups. The registration map is static and shared by
 * every instance.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ConversionException;
import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.util.AppianPropertyDescriptor;
import com.torneno.util.PropertyDescriptorStore;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BeanReturnConverter extends AbstractReturnConverter
  implements FromNull, FromDictionary {

  private static final Logger LOG = Logger.getLogger (BeanReturnConverter.class);

  private static final String CLASSATTR = "CLASSES";
  private static final String INDICES = "INDICES";
  private static final String RESULTPAGE_CLASS = "com.torneno.suiteapi.common.ResultPage";
  private static final String RESULTPAGE_MEMBER_RESULTS = "results";
  /**
   * Static and settable, so one call changes logging for every converter.
   */
  private static boolean OUTPUT_STACK_TRACE_ON_ERROR = true;
  /**
   * Keyed by exact class: a subclass of a registered bean is not covered unless it is registered
   * itself.
   */
  private static final Map<Class, List<AppianPropertyDescriptor>> polyBeansPropertyMap = new HashMap<Class, List<AppianPropertyDescriptor>>();

  private static final String RUNTIME_CLASS = "RUNTIME_CLASS";

  /**
   * Dynamically change whether stack traces are logged on conversion errors.
   * @param state true to log stack traces
   */
  public static void setOutputStackTraceOnError (boolean state) {
     OUTPUT_STACK_TRACE_ON_ERROR = state;
   }



  /**
   * Registers polymorphic properties of a bean type. Such properties are converted
   * using the class named by their RUNTIME_CLASS attribute.
   */
  public static void addPolymorphicBeanProperty (Class beanType,
                            PropertyDescriptor[] polymorphicProperties) {
    List<AppianPropertyDescriptor> propertiesList = polyBeansPropertyMap.get (beanType);
    // Repeated registrations for a type append to the same list, and add does not check for
    // duplicates.
    if (propertiesList == null) {
      propertiesList = new ArrayList<AppianPropertyDescriptor> ();
      polyBeansPropertyMap.put (beanType, propertiesList);
    }

    for (int i = 0, length = polymorphicProperties.length; i < length; i++) {
      PropertyDescriptor pd = polymorphicProperties[i];
      try {
        // Plain descriptors are wrapped; one that fails introspection is logged at info and
        // skipped while the others are still registered.
        AppianPropertyDescriptor apd =
          pd instanceof AppianPropertyDescriptor ? (AppianPropertyDescriptor) pd :
            new AppianPropertyDescriptor (pd);
        propertiesList.add (apd);
      } catch (IntrospectionException e) {
        if (LOG.isInfoEnabled ()) {
          LOG.info ("Could not introspect property: "+pd, e);
        }
      }
    }
  }


  /**
   * A null value becomes a null bean, not an empty instance.
   */
  public Object convert (Class type, ReturnConversionMap returnMap) {
    // bean conversion of <null> returns null
    return null;
  }

  public Object convert (Class type, List list, ReturnConversionMap returnMap)
    throws ReturnException {

    if (LOG.isDebugEnabled ()) {
      LOG.debug ("attempting bean conversion of return value <" + list + ">");
    }

    // Only the exact base class redirects interface targets; BeanInterfaceReturnConverter also
    // receives an interface type, and without the class check it would redirect to itself without
    // end.
    if (type.isInterface () && (BeanReturnConverter.class == getClass ())) {
      ReturnConverter rc = new BeanInterfaceReturnConverter (type);
      returnMap.addConverter (rc);
      return rc.convert (type, list, returnMap);
    }

    // instantiate the actual bean
    Object result = null;
    try {
      // The default needs an accessible no-argument constructor; BeanInterfaceReturnConverter
      // overrides this to build its synthesized class.
      result = instantiateConcreteClass (type);

      // populate the bean
      convert (result, type, list, returnMap);
    }
    catch (Exception e) {
      String msg = "BeanReturnConverter conversion error: " + type + ", list class " + ((list != null) ? list.getClass () : null) + ", return conversion map class " + ((returnMap != null) ? returnMap.getClass () : null);
      if (OUTPUT_STACK_TRACE_ON_ERROR) {
        LOG.error (msg, e);
      } else {
        LOG.error (msg);
      }
      // Any failure while creating or populating the bean is wrapped here, including a
      // ReturnException already thrown by the population step.
      throw new ReturnException (type, list, returnMap, e);
    }

    // return the properly converted bean
    return result;
  }

  public void convert (Object target,
                       Class type,
                       List list,
                       ReturnConversionMap returnMap)
  {
    // Log levels are read once per bean rather than once per row.
    final boolean INFO = LOG.isInfoEnabled ();
    final boolean DEBUG = LOG.isDebugEnabled ();

    // get the set of polymorphic properties for this class
    List<AppianPropertyDescriptor> propertiesList = polyBeansPropertyMap.get (type);
    if (propertiesList == null) {
      // Unregistered types get an empty list, so no row is treated as polymorphic.
      propertiesList = new ArrayList<AppianPropertyDescriptor> ();
    }

    // query the big list of beans to extract the relevant ones
    int n = list.size ();
    // Kept outside the loop so the error handler can name a property; if a row fails before its
    // lookup, this still holds the previous row's descriptor.
    AppianPropertyDescriptor pd = null;
    for (int i = 0; i < n; i++) {
      Object converted = null;
      try {
        // get the column from the big list of beans
        Object[] row = (Object[]) list.get (i);
        // Row layout: [0] property name, [1] value, [2] optional attribute list. A row that is not
        // an Object[] throws ClassCastException, which aborts the whole bean.
        String field = (String) row[0];

        if (DEBUG) {
          LOG.debug ("converting column <" + field + ">");
        }

        // find the property in our member list to see if we are interested in it
        pd = PropertyDescriptorStore.getPropertyDescriptor (type, field);
        // Names with no matching property are skipped, so extra fields in the value do no harm.
        if (null == pd) {
          if (INFO) {
            LOG.info ("property <" + field + "> was not found in the bean <" + type
                    + ">. Ignoring the property");
          }
          // go on to the next property
          continue;
        }

        // find the write method
        Method writeMethod = pd.getCachedWriteMethod ();
        // Read-only properties are skipped in the same way.
        if (writeMethod == null) {
          if (INFO) {
            LOG.info ("property <" + field + "> has no write method in the bean <" +
                      type + ">. Ignoring the property");
          }
          // go on to the next property
          continue;
        }

        // special case: a polymorphic bean - query the attributes for the real bean type
        if (propertiesList.contains (pd)) {
          converted = convertPolymorphicProperty (row, returnMap, type);

        }
        // special case: ResultPage
        else if (type.getName ().equals (RESULTPAGE_CLASS) &&
                 RESULTPAGE_MEMBER_RESULTS.equals (field)) {

          converted = convertObjectsfromAttributes (row, returnMap);

        }
        // normal case: use the return type
        else {
          converted = convertProperty (target, row, pd, returnMap);
        }

        // set the property
        try {
			// A setter that rejects the converted value's type is logged with both compatibility
			// checks, and the property is left unset while the remaining rows continue.
			writeMethod.invoke (target, new Object[] { converted });
		} catch (IllegalArgumentException e) {
			// an incompatible argument is logged and the property ignored
			LOG.error ("Unexpected error converting property <" +
						field + "> " +
						"in bean of " + type + ": " +
						e.getMessage () + "; " +
						"bean " + writeMethod.getDeclaringClass () + " & " +
						"object " + (null == target ? Void.class : target.getClass ()) + " are " +
						(writeMethod.getDeclaringClass ().isAssignableFrom (null == target ? Void.class : target.getClass ()) ? "" : "in") +
						"compatible; " +
						"property " + pd.getCachedPropertyType () + " & " +
						"argument " + (null == converted ? Void.class : converted.getClass ()) + " are " +
						(pd.getCachedPropertyType ().isAssignableFrom (null == converted ? Void.class : converted.getClass ()) ? "" : "in") +
						"compatible; " +
						"ignoring property. " +
						"Dump of current conversion map: " + returnMap, e);
		}

      } catch (ConversionException e) {
        // just rethrow
        throw (ReturnException) e;
      }
      catch (Exception e) {
        // Other failures, such as malformed rows or exceptions thrown by a setter, abort the bean
        // with ReturnException.
        LOG.error (e,e);
        if (pd != null) {
          LOG.error ("Error while trying to convert: <" + pd.getName () + "> of class <"+pd.getCachedPropertyType ()+">");
        }
        LOG.error ("Error while converting class <" + type + ">");
        LOG.error ("Unexpected error while converting <" + list + "[" + i + "]>");
        throw new ReturnException (type, list, returnMap, e);
      }
    }
  }

  protected Object convertProperty (Object bean,
                                    Object[] row,
                                    AppianPropertyDescriptor pd, ReturnConversionMap returnMap) {
    // Converts the value to the property's declared type through the map; subclasses may override
    // this and use the bean argument.
    return returnMap.convert (pd.getCachedPropertyType (), row[1]);
  }

  private Object convertPolymorphicProperty (Object[] row,
                                             ReturnConversionMap returnMap, Class type)
    throws Exception {

    // row[2] holds [name, value] pairs; a row with attributes [["RUNTIME_CLASS", name]] has its
    // value converted to the class with that name.
    List list = (List) row[2];

    Object[] attrs;

    try {
      // A missing attribute list surfaces as NullPointerException and is reported as a missing
      // RUNTIME_CLASS.
      attrs = list.toArray ();
    } catch (NullPointerException e) {
      throw new Exception ("No <RUNTIME_CLASS> attribute found for the property of " +
                           type.getName (), e);
    }

    for (int k = 0; k < attrs.length; k++) {
      Object[] att = (Object[]) attrs[k];

      if (RUNTIME_CLASS.equals (att[0])) {
        String cls = (String) att[1];
        // The first RUNTIME_CLASS pair wins; the class is loaded through the project class loader
        // and initialized.
        return returnMap.convert (getClassFromString (cls), row[1]);
      }
    }

    throw new Exception ("No <RUNTIME_CLASS> attribute found for the property of " +
                         type.getName ());
  }

  /**
   * record[1] is an Object[] of value groups, CLASSES names one class per group, and INDICES gives
   * each group's positions in the result. For CLASSES [A, B] and INDICES [[0,2],[1]], nosRes is 3,
   * group 0 converted to A fills slots 0 and 2, and group 1 converted to B fills slot 1. With no
   * CLASSES the result is null.
   */
  private Object convertObjectsfromAttributes (Object[] record,
                                               ReturnConversionMap returnMap) throws Exception {
    int nosRes = 0;
    String[] refs = null;
    int[][] index = null;

    List list = (List) record[2];
    Object[] attrs = list.toArray ();

    for (int k = 0; k < attrs.length; k++) {
      Object[] att = (Object[]) attrs[k];

      if (CLASSATTR.equals (att[0])) {
        refs = (String[]) att[1];

        // Optimise for the single class case
        if (refs.length == 1) {
          // With a single class, its converted group is returned as is, even before INDICES is
          // read.
          return returnMap.convert (getClassFromString (refs[0]), ((Object[]) record[1])[0]);
        }
      } else if (INDICES.equals (att[0])) {
        Object[] indexArray = (Object[]) att[1];
        index = new int[indexArray.length][];

        for (int i = 0; i < indexArray.length; i++) {
          index[i] = (int[]) indexArray[i];
          // Total result size is the sum of all index array lengths.
          nosRes += index[i].length;
        }
      }
    }

    /*
     * Get ResultPage object from the values
     */
    if (null != refs) {
      Object[] res = null;
      if (nosRes > 0 && index != null) {
        res = new Object[nosRes];

        for (int k = 0; k < refs.length; k++) {
          Object[] converted = new Object[index[k].length];

          // Each group must convert to an Object[] no longer than its index array, or the cast or
          // the placement below fails.
          converted = (Object[]) returnMap.convert (getClassFromString (refs[k]),
                                                    ((Object[]) record[1])[k]);

          for (int j = 0; j < converted.length; j++) {
            res[index[k][j]] = converted[j];
          }
        }
        return res;
      } else {
        LOG.error ("No <INDICES> attribute specified for the ResultPage conversion");
        // Several classes need INDICES with at least one position, or the groups cannot be placed.
        throw new Exception ("No <INDICES> attribute specified for the ResultPage conversion");
      }
    } else {
      return null;
    }
  }

  /**
   * @see in interface {@link ReturnConverter#getConversionClass()}
   */
  public Class getConversionClass () {
    // Object.class is reported, since the bean type comes from the requested target type.
    return Object.class;
  }

  public static boolean isPolymorphicBean (Class beanType) {
    // True once any registration call has been made for this exact class, even if every descriptor
    // in it failed introspection.
    return polyBeansPropertyMap.containsKey (beanType);
  }

  protected Object instantiateConcreteClass (Class type)
    throws IllegalAccessException, InstantiationException {

    // Class.newInstance needs an accessible no-argument constructor; failures propagate to the
    // caller.
    return type.newInstance ();
  }

  protected Object[] findProperty (List<Object[]> properties, String targetPropertyName) {
    // Linear search returning the first row with the given name, or null; rows with a null name
    // never match, and targetPropertyName must not be null.
    for (Object[] property : properties) {
      String propertyName = (String) property[0];
      if (targetPropertyName.equals(propertyName)) {
        return property;
      }
    }
    return null;
  }
}
