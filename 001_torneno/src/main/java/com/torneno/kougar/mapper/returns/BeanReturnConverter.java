/*
 * Builds a bean from a returned list of entries, each an Object[] holding a property name, a raw
 * value and, for some properties, a list of attribute pairs. Interface targets are handed to a
 * BeanInterfaceReturnConverter, which is registered with the conversion map and does the work.
 * Concrete targets are instantiated and each entry is matched to a writable property. The value is
 * then converted in one of three ways: by a RUNTIME_CLASS attribute for properties registered as
 * polymorphic, by reassembling typed chunks for the ResultPage "results" member, or by the
 * property's declared type through the map. The static polymorphic registry is shared by every
 * instance.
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

/**
 * Converts a returned list of name/value entries into a bean, setting each property that has a write method.
 */
public class BeanReturnConverter extends AbstractReturnConverter implements FromNull, FromDictionary {

    private static final Logger LOG = Logger.getLogger(BeanReturnConverter.class);

    /**
     * Attribute names read from an entry's attribute list when rebuilding the ResultPage results
     * array: CLASSES gives one class name per chunk, INDICES gives each chunk's target positions.
     */
    private static final String CLASSATTR = "CLASSES";
    private static final String INDICES = "INDICES";

    /**
     * Matched against the target class's name, so the ResultPage class is never loaded or
     * referenced here.
     */
    private static final String RESULTPAGE_CLASS = "com.torneno.suiteapi.common.ResultPage";
    private static final String RESULTPAGE_MEMBER_RESULTS = "results";

    /**
     * Attribute whose value names the class to convert a polymorphic property's value into.
     */
    private static final String RUNTIME_CLASS = "RUNTIME_CLASS";

    /**
     * Static, so changing it affects every instance; it only decides whether the error logged by
     * convert(Class, List, map) includes the exception.
     */
    private static boolean OUTPUT_STACK_TRACE_ON_ERROR = true;

    public static void setOutputStackTraceOnError(boolean state) {
        OUTPUT_STACK_TRACE_ON_ERROR = state;
    }

    /**
     * Keyed by the exact bean class, so a subclass does not inherit its parent's polymorphic
     * properties. Filled by addPolymorphicBeanProperty and read by every conversion.
     */
    private final static Map<Class, List<AppianPropertyDescriptor>> polyBeansPropertyMap = new HashMap<Class, List<AppianPropertyDescriptor>>();

    /**
     * Adds to the cache of polymorphic property descriptors for a particular bean class.
     * 
     * @param beanType the bean class
     * @param polymorphicProperties the new descriptors
     */
    public static void addPolymorphicBeanProperty(Class beanType, PropertyDescriptor[] polymorphicProperties) {
        // The list is created on the first call for a class; later calls append to it, so
        // registering the same descriptor twice keeps both entries.
        List<AppianPropertyDescriptor> propertiesList = polyBeansPropertyMap.get(beanType);
        if (propertiesList == null) {
            propertiesList = new ArrayList<AppianPropertyDescriptor>();
            polyBeansPropertyMap.put(beanType, propertiesList);
        }

        for (int i = 0, l = polymorphicProperties.length; i < l; ++i) {
            PropertyDescriptor pd = (polymorphicProperties[i]);
            try {
                // Plain descriptors are wrapped so they can be compared with the descriptors
                // PropertyDescriptorStore returns. One that fails introspection is logged and
                // skipped, and the remaining descriptors are still added.
                AppianPropertyDescriptor apd = (pd instanceof AppianPropertyDescriptor) ? (AppianPropertyDescriptor) pd : new AppianPropertyDescriptor(pd);
                propertiesList.add(apd);
            } catch (IntrospectionException e) {
                if (LOG.isInfoEnabled())
                    LOG.info("Could not introspect property: " + pd, e);
            }
        }
    }

    /**
     * There is no null bean conversion, so this always returns null.
     */
    public Object convert(final Class c, final ReturnConversionMap m) {
        // Used for a null return value; a missing bean stays null instead of becoming an empty
        // instance.
        return null;
    }

    public Object convert(final Class c, final List l, final ReturnConversionMap m) throws ReturnException {

        if (LOG.isDebugEnabled())
            LOG.debug("attempting bean conversion of return value <" + l + ">");

        // The exact-class check keeps subclasses from being redirected here. Registering the new
        // converter with the map lets later conversions of the same interface reach it directly.
        if (c.isInterface() && (BeanReturnConverter.class == getClass())) {
            // interfaces are converted through a dedicated interface converter
            final ReturnConverter rc = new BeanInterfaceReturnConverter(c);
            m.addConverter(rc);

            // delegate to the new converter
            return rc.convert(c, l, m);

        } else {
            // Any failure, including a ReturnException thrown while filling properties, is logged
            // and reported as a ReturnException, so no null or partly filled bean is returned.
            Object r = null;
            try {
                r = instantiateConcreteClass(c);
                convert(r, c, l, m);
            } catch (Exception e) {

                final String msg = "BeanReturnConverter conversion error: " + c + ", list class " +
                        ((null != l) ? l.getClass() : null) + ", return conversion map class " +
                        ((null != m) ? m.getClass() : null);
                if (OUTPUT_STACK_TRACE_ON_ERROR)
                    LOG.error(msg, e);
                else
                    LOG.error(msg);
                throw new ReturnException(c, l, m, e);
            }
            return r;
        }
    }

    /**
     * Fills an existing bean o in place. In each entry, t[0] is the property name, t[1] the raw
     * value and t[2] the optional attribute list. Entries are applied in list order.
     */
    public void convert(final Object o, final Class c, final List l, final ReturnConversionMap m) {

        final boolean DEBUG = LOG.isDebugEnabled();

        // A class that was never registered gets an empty list, so the contains check below is
        // always false for it.
        List<AppianPropertyDescriptor> propertiesList = polyBeansPropertyMap.get(c);
        // use an empty list when the bean has no polymorphic properties
        if (propertiesList == null)
            propertiesList = new ArrayList<AppianPropertyDescriptor>();

        int i;
        // Called outside the try, so a null list fails with a NullPointerException that is not
        // wrapped in a ReturnException.
        final int n = l.size();
        AppianPropertyDescriptor pd = null;

        for (i = 0; i < n; ++i) {

            final Object[] t;
            Object ct = null;
            Method writeMethod;
            try {

                final String field;

                // An element that is not an Object[], or a name that is not a String, ends in the
                // generic catch below. At that point pd still holds the previous entry's
                // descriptor.
                t = (Object[]) l.get(i);

                {
                    field = (String) t[0];
                }

                if (DEBUG)
                    LOG.debug("converting column <" + field + ">");

                // see if property name is in class
                pd = PropertyDescriptorStore.getPropertyDescriptor(c, field);

                // Names with no matching property are skipped, so extra columns in the return
                // value do no harm.
                if (null == pd) {
                    if (DEBUG)
                        LOG.debug("property <" + field + "> was not found in the bean <" + c + ">. Ignoring the property");
                } else {
                    writeMethod = pd.getCachedWriteMethod();

                    // Read-only properties are skipped in the same way.
                    if (writeMethod == null) {// there is no way to set the bean property
                        if (DEBUG)
                            LOG.debug("property <" + field + "> has no write method in the bean <" + c +
                                    ">. Ignoring the property");
                    } else {
                        // polymorphic properties are converted using their runtime class attribute
                        if (propertiesList.contains(pd)) {
                            ct = convertPolymorphicProperty(t, m, c);
                        }
                        // List Of Refs for ResultPage
                        else if (c.getName().equals(RESULTPAGE_CLASS) && RESULTPAGE_MEMBER_RESULTS.equals(field))
                            ct = convertObjectsfromAttributes(t, m);
                        else {
                            ct = convertProperty(o, t, pd, m);
                        }

                        try {
                            // An argument mismatch is only logged, and the property stays at
                            // whatever the constructor set. The log line checks both the bean and
                            // the value against the declared types, using Void.class in place of
                            // null, to show which side was incompatible.
                            writeMethod.invoke(o, new Object[]{ct});
                        } catch (IllegalArgumentException e) {
                            // Aid troubleshooting: arguments or targets being null is not quite clear from the exception
                            // message:
                            LOG.error("Unexpected error converting property <" + field + "> in bean of " + c + ": " + e.getMessage() + "; bean " +
                                    writeMethod.getDeclaringClass() + " & object " + ((null == o) ? Void.class : o.getClass()) + " are " +
                                    (writeMethod.getDeclaringClass().isAssignableFrom(o == null ? Void.class : o.getClass()) ? "" : "in") +
                                    "compatible; property " + pd.getCachedPropertyType() + " & argument " + ((null == ct) ? Void.class : ct.getClass()) +
                                    " are " + (pd.getCachedPropertyType().isAssignableFrom(ct == null ? Void.class : ct.getClass()) ? "" : "in") +
                                    "compatible; ignoring property. Dump of current conversion map: " + m, e);
                        }

                    }
                }
            } catch (ConversionException e) {
                // rethrow conversion exceptions as return exceptions
                throw (ReturnException) e;
            } catch (Exception e) {
                // Any other failure stops the whole bean: it is logged with context and wrapped,
                // so later entries are not applied.
                LOG.error(e, e);
                if (pd != null)
                    LOG.error("Error while trying to convert: <" + pd.getName() + "> of class <" + pd.getCachedPropertyType() + ">");

                LOG.error("Error while converting class <" + c + ">");
                LOG.error("Unexpected error while converting <" + l + "[" + i + "]>");
                throw new ReturnException(c, l, m, e);
            }
        }

    }

    /**
     * Converts a regular (non-polymorphic) bean property through the conversion map, using the property's type.
     * 
     * @param o the bean the property belongs to; not used in the default implementation
     * @param t the entry holding the property name and its value
     * @param pd the descriptor of the property
     * @param m the conversion map
     * @return the converted property value
     */
    protected Object convertProperty(Object o, Object[] t, AppianPropertyDescriptor pd, ReturnConversionMap m) {

        // Converts t[1] to the property's declared type. The bean argument is unused here and is
        // passed so that subclasses can look at it.
        return m.convert(pd.getCachedPropertyType(), t[1]);
    }

    /**
     * Requires a third element in t. A missing attribute list gives a NullPointerException, which
     * is turned into the same error as a missing RUNTIME_CLASS.
     */
    private Object convertPolymorphicProperty(final Object[] t, final ReturnConversionMap m, final Class c) throws Exception {

        final List list = (List) t[2];

        final Object[] attrs;
        try {
            attrs = list.toArray();
        } catch (NullPointerException e) {
            // the attribute list is missing
            throw new Exception("No <" + RUNTIME_CLASS + "> attribute found for the property of " + c.getName(), e);
        }

        // The first RUNTIME_CLASS pair wins. Its value must be a class name String, which becomes
        // the conversion target for t[1].
        for (int k = 0; k < attrs.length; k++) {
            final Object[] att = (Object[]) attrs[k];
            if (RUNTIME_CLASS.equals(att[0])) {
                String cls = (String) att[1];
                return m.convert(getClassFromString(cls), t[1]);

            }
        }
        throw new Exception("No <" + RUNTIME_CLASS + "> attribute found for the property of " + c.getName());
    }

    /**
     * Rebuilds the results array. Example: CLASSES {"A","B"} and INDICES {{0,2},{1}} give nosRes
     * 3. t[1][0] is converted as A into two objects placed at res[0] and res[2], and t[1][1] is
     * converted as B into one object at res[1]. Each converted chunk must be an Object[] whose
     * length matches its index row.
     */
    private Object convertObjectsfromAttributes(final Object[] t, final ReturnConversionMap m) throws Exception {

        int nosRes = 0;
        String[] refs = null;
        Object[] indexArray = null;
        int[][] index = null;

        Object[] attrs = ((List) t[2]).toArray();
        for (int k = 0; k < attrs.length; k++) {
            final Object[] att = (Object[]) attrs[k];
            if (CLASSATTR.equals(att[0])) {
                // Collect the return types of the whole array
                refs = (String[]) att[1];
                // A single class returns as soon as it is seen, whatever INDICES says, and the
                // result is the conversion of t[1][0] itself.
                if (refs.length == 1) {
                    // Go ahead and return the conversion of the single object
                    return m.convert(getClassFromString(refs[0]), ((Object[]) t[1])[0]);
                }
            } else if (INDICES.equals(att[0])) {
                // match the indices of the converted objects with respect to their locations in the whole object array
                indexArray = (Object[]) att[1];
                index = new int[indexArray.length][];
                for (int i = 0; i < indexArray.length; i++) {
                    index[i] = (int[]) indexArray[i];
                    nosRes += index[i].length;
                }
            }
        }

        if (null != refs) {
            final Object[] res;
            // CLASSES without INDICES, or with only empty index rows, is an error. With no CLASSES
            // at all, the method returns null instead.
            if (nosRes > 0 && index != null) {
                res = new Object[nosRes];
                for (int k = 0; k < refs.length; k++) {
                    Object[] row = new Object[index[k].length];
                    row = (Object[]) m.convert(getClassFromString(refs[k]), ((Object[]) t[1])[k]);
                    for (int j = 0; j < row.length; j++) {
                        res[index[k][j]] = row[j];
                    }
                }
                return res;
            } else {
                LOG.error("No <" + INDICES + "> attribute specified for the ResultPage conversion");
                throw new Exception("No <" + INDICES + "> attribute specified for the ResultPage conversion");
            }
        } else
            return null;
    }

    /**
     * Object.class as the conversion class lets this converter act as the general bean handler.
     */
    public Class getConversionClass() {
        return Object.class;
    }

    /**
     * True once the class has been registered at all, even with an empty descriptor array.
     */
    public static boolean isPolymorphicBean(Class dc) {
        return polyBeansPropertyMap.containsKey(dc);
    }

    /**
     * Needs an accessible no-argument constructor. Subclasses override this to choose how the bean
     * is created.
     */
    protected Object instantiateConcreteClass(Class d) throws IllegalAccessException, InstantiationException {
        return d.newInstance();
    }

    /**
     * This goes down the list of properties and returns the property whose name matches the desired name.
     */
    protected Object[] findProperty(List<Object[]> beanFromK, String targetPropertyName) {
        // Linear scan that returns the first entry with that name, or null if none matches.
        // Entries with a null name never match, but targetPropertyName itself must not be null.
        for (Object[] property : beanFromK) {
            String propertyName = (String) property[0];
            if (targetPropertyName.equals(propertyName))
                return property;
        }
        return null;
    }

}
