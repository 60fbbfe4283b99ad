/*
 * Turns a column-wise dictionary result into a typed array of beans, one bean per row. The
 * dictionary is a list of (name, value) pairs, and each value is either one scalar or an array
 * with one entry per row. The dictionary method first fixes the row count from the array columns.
 * It then either sets each column on new beans through their cached property mutators, or regroups
 * each row into a name/value list and hands it back to the ReturnConversionMap. Vector and list
 * inputs go to ArrayReturnConverter with the component type's converter.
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

public class ObjectArrayReturnConverter extends AbstractReturnConverter implements FromNull, FromDictionary, FromIntegerVector, FromFloatVector, FromList, FromSymbolVector, FromCharacterVector {

    private static final Logger LOG = Logger.getLogger(ObjectArrayReturnConverter.class);

    /**
     * A null result maps to a null array, not an empty one, whatever array type is requested.
     */
    @Override
    public Object convert(final Class type, final ReturnConversionMap map) {
        return null;
    }

    @Override
    public Object convert(final Class arrayType_, final List list_, final ReturnConversionMap rcMap_) throws ReturnException {


        // each list entry is a (name, value) column of the inner beans
        final int numElements = list_.size();
        // An interface cannot be instantiated, so an interface component type is replaced by the
        // class BeanSynthesizer builds for it; that class is then used for the result array, the
        // converter lookup and the property lookups.
        Class componentType = arrayType_.getComponentType();
        if (componentType.isInterface()) {
            final BeanSynthesizer synth = new BeanSynthesizer(componentType);
            componentType = synth.beanClass();
        }

        // These three arrays are parallel and indexed by column: the name, the runtime class of
        // the value (Object for null, so isArray() can be called on every slot), and the raw
        // value.
        final String[] propertyNames = new String[numElements];
        final Class[] elementTypes = new Class[numElements]; // temp used for recording which elements are actually arrays
        final Object[] values = new Object[numElements]; // the value associated with each property. For scalar properties
        // this will be a single object, for array properties this will be an array
        int numObjects = 0; // the number of objects in the array
        int firstArrayField = -1; // -1 until an array column fixes the count

        for (int i = 0; i < numElements; i++) {
            final Object[] tuple = (Object[]) list_.get(i);

            propertyNames[i] = (String) tuple[0];
            final Object value = values[i] = tuple[1];
            if (value != null) {
                elementTypes[i] = value.getClass();
            }
            else {
                elementTypes[i] = Object.class;
            }

            // Row count rule: scalar and null columns give one row until the first array column
            // sets the count to its length; every later array column must have that same length,
            // and scalar columns are broadcast to every row. Example: name=["a","b","c"] and age=7
            // give three beans, each with age 7; adding ids=[1,2] then fails with a
            // ReturnException.
            if (numObjects == 0 && firstArrayField < 0) {
                if (value == null) {
                    numObjects = 1; // this will get overwritten if we find an array
                } else if (elementTypes[i].isArray()) {
                    numObjects = Array.getLength(value);
                    firstArrayField = i;
                } else {
                    numObjects = 1;
                }
            } else //noinspection IfStatementWithTooManyBranches
                if (numObjects == 1 && firstArrayField < 0) {
                    if (elementTypes[i].isArray()) {
                        numObjects = Array.getLength(value);
                        firstArrayField = i;
                    }
                } else {
                    if (elementTypes[i].isArray()) {
                        final int columnLength = Array.getLength(value);
                        if (columnLength != numObjects) {
                            LOG.error("column <" + propertyNames[i] + "> has " + columnLength + " values, but column <" + propertyNames[firstArrayField] + "> has " + numObjects + " values");
                            throw new ReturnException(arrayType_, list_, rcMap_);
                        }
                    }
                }
        } // end-for: "records" (elements) in the array

        final Object[] r = Tuple.castObjectArray(Array.newInstance(componentType, numObjects));
        final ReturnConverter registeredConverter = rcMap_.safeConverter(componentType);
        // Only an exact registered converter counts here, because safeConverter does not search
        // wider or narrower types; it and polymorphic beans take the row-by-row delegation branch,
        // while plain beans are filled by reflection.
        final boolean isPrimitiveOrAbstract = registeredConverter != null || BeanReturnConverter.isPolymorphicBean(componentType);

        if (!isPrimitiveOrAbstract) {
            // plain beans: instantiate each element and set every column
            // through the property's mutator

            final AppianPropertyDescriptor[] propertyDescriptors = new AppianPropertyDescriptor[numElements];
            final Class[] propertyTypes = new Class[numElements];
            final Method[] propertyMutators = new Method[numElements];

            //noinspection ErrorNotRethrown
            try {
                for (int i = 0; i < numElements; i++) {
                    // PropertyDescriptorStore supplies the cached property type and write method
                    // used when setting values; a name with no matching property leaves a null
                    // descriptor, and that column is then skipped.
                    propertyDescriptors[i] = PropertyDescriptorStore.getPropertyDescriptor(componentType, propertyNames[i]);
                    if (null == propertyDescriptors[i]) {
                        LOG.warn("property <" + propertyNames[i] + "> was not found in the bean <" + componentType + ">. Ignoring the property");
                        continue;
                    }
                    propertyTypes[i] = propertyDescriptors[i].getCachedPropertyType();
                    propertyMutators[i] = propertyDescriptors[i].getCachedWriteMethod();
                }
            }
            catch (final IntrospectionException e) {
                LOG.warn("Unexcepted error while Introspecting <" + componentType + ">", e);
                throw new ReturnException(arrayType_, list_, rcMap_, e);
            }

            try {
                for (int i = 0; i < numObjects; i++) {
                    // Every bean is created before any property is set; Class.newInstance needs an
                    // accessible no-argument constructor, and either failure aborts the whole
                    // conversion.
                    r[i] = componentType.newInstance();
                }
            }
            catch (InstantiationException e) {
                LOG.error("unable to instantiate bean " + componentType, e);
                throw new ReturnException(arrayType_, list_, rcMap_);
            }
            catch (IllegalAccessException e) {
                LOG.error("unable to instantiate bean " + componentType, e);
                throw new ReturnException(arrayType_, list_, rcMap_);
            }


            // The setters take one argument, so a single one-slot array is refilled and passed to
            // every Method.invoke call.
            final Object[] ri = new Object[1]; // we'll use this for each newly created object

            for (int i = 0; i < numElements; i++) {
                if (propertyDescriptors[i] != null) {
                    // error reporting if the mutator was not found
                    if (null == propertyMutators[i]) {
                        LOG.error("No mutator found for property " + componentType + "." + propertyNames[i]
                                + ".  Continuing to convert anyway. [i=" + i + ", numElements=" + numElements + ", propertyNames=" + Arrays.toString(propertyNames) + ", propertyTypes= "
                                + Arrays.toString(propertyTypes) + ", propertyDescriptors=" + Arrays.toString(propertyDescriptors) + ", propertyMutators=" + Arrays.toString(propertyMutators)
                                + ", list_=" + list_
                                + "]");
                        continue;
                    }
                    // j is declared outside the try so the catch blocks can report which row's
                    // setter failed.
                    int j = 0;
                    try {
                        if (elementTypes[i].isArray()) {
                            for (j = 0; j < numObjects; j++) {
                                // An array column gives each bean its own entry, converted through
                                // the map to the property's declared type.
                                ri[0] = rcMap_.convert(propertyTypes[i], Array.get(values[i], j));
                                propertyMutators[i].invoke(r[j], ri);
                            }
                        }
                        else {
                            for (j = 0; j < numObjects; j++) {
                                // A scalar column is converted again for each bean rather than
                                // once, so every bean receives the result of its own conversion
                                // call.
                                ri[0] = rcMap_.convert(propertyTypes[i], values[i]);
                                propertyMutators[i].invoke(r[j], ri);
                            }
                        }
                    }
                    catch (IllegalAccessException e) {
                        LOG.error("cannot invoke setter method for property <" + propertyNames[i] + "[" + j + "]> in synthetic bean array", e);
                        throw new ReturnException(arrayType_, list_, rcMap_);
                    }
                    catch (InvocationTargetException e) {
                        // getTargetException logs the exception thrown inside the setter rather
                        // than the reflective wrapper.
                        LOG.error("unable to set property <" + propertyNames[i] + "[" + j + "]> in synthetic bean array", e.getTargetException());
                        throw new ReturnException(arrayType_, list_, rcMap_);
                    }
                }
            }

        }
        else { // registered converters and polymorphic beans
            // project everything into a sequence of tuples
            for (int j = 0; j < numObjects; j++) {
                final List<Object[]> newList = new ArrayList<Object[]>();
                for (int i = 0; i < numElements; i++) {
                    // Each row becomes a list of three-slot tuples holding the column name and
                    // this row's value, with the third slot left null; the map then converts that
                    // list to the component type as a single-bean dictionary.
                    final Object[] tuple = new Object[3];

                    tuple[0] = propertyNames[i];
                    // A null column passes null to every row; an array column contributes its j-th
                    // entry, and a scalar column the same value each time.
                    if (values[i] != null && elementTypes[i].isArray()) {
                        tuple[1] = Array.get(values[i], j);
                    }
                    else {
                        tuple[1] = values[i];
                    }
                    newList.add(tuple);
                } // end-for: fields

                r[j] = rcMap_.convert(componentType, newList);
            } // end-for: components
        }
        return r;
    }

    @Override
    public Object convert(final Class type, final Object[] array, final ReturnConversionMap map) throws ReturnException {
        // A vector or list result is converted element by element by ArrayReturnConverter, using
        // whatever converter the full lookup chain finds for the component type.
        return ArrayReturnConverter.convert(map.lookupConverter(type.getComponentType()), type, array, map);
    }

    @Override
    public Object convert(final Class type, final int[] array, final ReturnConversionMap map) throws ReturnException {
        return ArrayReturnConverter.convert(map.lookupConverter(type.getComponentType()), type, array, map);
    }

    @Override
    public Object convert(final Class type, final double[] array, final ReturnConversionMap map) throws ReturnException {
        return ArrayReturnConverter.convert(map.lookupConverter(type.getComponentType()), type, array, map);
    }

    @Override
    public Object convert(final Class type, final byte[] array, final ReturnConversionMap map) throws ReturnException {
        return ArrayReturnConverter.convert(map.lookupConverter(type.getComponentType()), type, array, map);
    }

    @Override
    public Object convert(final Class type, final String[] array, final ReturnConversionMap map) throws ReturnException {
        return ArrayReturnConverter.convert(map.lookupConverter(type.getComponentType()), type, array, map);
    }

    @Override
    public Class getConversionClass() {
        return Object[].class;
    }

}
