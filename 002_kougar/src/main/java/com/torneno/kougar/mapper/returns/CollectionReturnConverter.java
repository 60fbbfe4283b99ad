/*
 * Builds a Java Collection from any of the vector return shapes or a list, and returns null for a
 * missing value. Each convert overload first asks createCollection for an empty instance of the
 * requested type, then adds the elements in array order. Primitive elements are boxed and object
 * elements are added as they are.
 */
package com.torneno.kougar.mapper.returns;

import com.torneno.kougar.mapper.exceptions.ReturnException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Convert vector and list returns to collections
 */
public class CollectionReturnConverter extends AbstractReturnConverter implements
		FromNull, FromIntegerVector, FromFloatVector, FromCharacterVector, FromSymbolVector, FromList {
	private static final Logger LOG = Logger.getLogger(CollectionReturnConverter.class);

	/**
	 * Null converts to a null collection.
	 */
	public Object convert(Class type, ReturnConversionMap map) {
		return null;
	}

	public Object convert(Class type, int[] data, ReturnConversionMap map) throws ReturnException {
		// Created before the loop, so an instantiation failure throws ReturnException even for an
		// empty array.
		Collection collection = createCollection(type, data, map);
		for (int i = 0; i < data.length; i++) {
			// Each int is boxed as an Integer; with a Set target, repeated values collapse to one
			// element.
			collection.add(new Integer(data[i]));
		}
		return collection;
	}

	public Object convert(Class type, double[] data, ReturnConversionMap map) throws ReturnException {
		Collection collection = createCollection(type, data, map);
		for (int i = 0; i < data.length; i++) {
			collection.add(new Double(data[i]));
		}
		return collection;
	}

	public Object convert(Class type, byte[] data, ReturnConversionMap map) throws ReturnException {
		Collection collection = createCollection(type,data, map);
		for (int i = 0; i < data.length; i++) {
			collection.add(new Byte(data[i]));
		}
		return collection;
	}

	public Object convert(Class type, String[] data, ReturnConversionMap map) throws ReturnException {
		Collection collection = createCollection(type,data, map);
		for (int i = 0; i < data.length; i++) {
			collection.add(data[i]);
		}
		return collection;

	}

	public Object convert(Class type, Object[] data, ReturnConversionMap map) throws ReturnException {
		Collection collection = createCollection(type,data, map);
		for (int i = 0; i < data.length; i++) {
			// Elements go in unconverted, so nested values keep whatever form the caller produced.
			collection.add(data[i]);
		}
		return collection;

	}

	private Collection createCollection(Class type, Object value, ReturnConversionMap map) throws ReturnException {
		try {
			// Set itself cannot be instantiated, so it is mapped to HashSet. Other types need a
			// public no-argument constructor on a concrete class: List or Collection fail and
			// raise ReturnException, while ArrayList works.
			if (Set.class == type) {
				return new HashSet();
			} else {
				return (Collection) type.newInstance();
			}
		} catch (Exception problems) {
			// The cause is logged here because ReturnException is built without it.
			LOG.warn("unable to instantiate collection object of <" + type + ">",problems);
			throw new ReturnException(type,value,map);
		}
	}

	public Class getConversionClass() {
		return Collection.class;
	}

}
