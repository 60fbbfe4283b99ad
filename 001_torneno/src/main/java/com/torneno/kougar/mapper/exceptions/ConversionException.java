/*
 * Holds the source object, requested target type and conversion map of a failed conversion, and
 * builds a readable failure message from them. getCustomMessage adds a conversion sentence only
 * when a map was supplied. It asks the map to name both types and renders the object through the
 * bounded recursive smartString, so large or deeply nested values stay short. The constructors
 * differ only in whether a message or a cause is passed up. The message-only and cause-only forms
 * leave from and to null.
 */
package com.torneno.kougar.mapper.exceptions;

import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.mapper.ConversionMap;

import java.util.Collection;
import java.util.Iterator;

public abstract class ConversionException extends KougarException {

	private final Object from;
	private final Class<?> to;
	private final ConversionMap map; // if there were conversions, this is the map they were made with

	/**
	 * smartString(value, 5) decrements before checking, so calls entered with levels 5, 4, 3, 2
	 * and 1 render, and a value six levels deep prints "..." instead. Null prints "null" at any
	 * depth because it is tested first.
	 */
	private static final int MAX_SMART_STRING_LEVEL = 5; // maximum nesting of complex object
	private static final int MAX_ARRAY_LENGTH = 50; // maximum length of arrays that are toStringed
	private static final char SEP = ',';  // separator for smartString

	public ConversionException(Class<?> type, Object object, ConversionMap map) {
		from = object;
		to = type;
		this.map = map;
	}

	public ConversionException(Class<?> type, Object object, ConversionMap map, Throwable cause) {
		super(cause);
		from = object;
		to = type;
		this.map = map;
	}

	public ConversionException(Class<?> type, Object object, ConversionMap map, String message) {
		super(message);
		from = object;
		to = type;
		this.map = map;
	}

	/**
	 * from and to stay null here, but the map is kept, so getCustomMessage still builds the
	 * conversion sentence from null values.
	 */
	public ConversionException(String msg, ConversionMap map) {
		super(msg);
		this.map = map;
		from = null;
		to = null;
	}

	/**
	 * With no map, getCustomMessage returns an empty string for exceptions built this way.
	 */
	public ConversionException(String msg, Throwable cause) {
		super(msg, cause);
		this.map = null;
		this.from = null;
		this.to = null;
	}

	public Object getObject() {
		return from;
	}

	@Override
	protected String getCustomMessage() {
		// Without a map the result is empty rather than the parent's message, so the parent text
		// is dropped as well.
		if (map == null) return "";
		String parent = super.getCustomMessage();
		String msg = " unable to convert <" + smartString(from) + "> of type <" + getObjectType() + "> to type <" + getConvertedType() + ">";
		// If the parent has no custom message, the conversion sentence stands alone and keeps its
		// leading space.
		return (parent != null) ? parent + msg : msg;
	}

	protected String getObjectType() {
		return map.getObjectType(from);
	}

	protected String getConvertedType() {
		return map.getConvertedType(to);
	}

	/**
	 * Starts rendering at the maximum depth. A RuntimeException that escapes rendering becomes
	 * text instead of propagating out of message construction.
	 */
	private static final String smartString(Object value) {
		try {
			return smartString(value, MAX_SMART_STRING_LEVEL);
		} catch (RuntimeException e) {
			return "(Cannot convert data to text: " + e + ")";
		}
	}

	private static final String smartString(Object value, int level) {
		try {
			if (value == null) return "null";
			// The level is decremented before the depth test, so a value reached at level 0
			// becomes "..." while its nulls still print "null".
			level--;
			if (level < 0) return "...";
			// Object arrays recurse into each element with the already decremented level and show
			// the array class and full length. Only the first 50 elements are written; for a
			// 60-element array, elements 0 to 49 are followed by "...".
			if (value instanceof Object[]) {
				StringBuilder result = new StringBuilder();
				Object[] array = (Object[]) value;
				result.append("[array " + array.getClass() + " length " +array.length + ":");

				int max = array.length;
				if (max > MAX_ARRAY_LENGTH) max = MAX_ARRAY_LENGTH;

				for (int i = 0; i < max; i++) {
					if (i != 0) {
						result.append(SEP);
					}
					result.append(smartString(array[i], level));
				}
				if (max < array.length) result.append("...");
				result.append("] ");
				return result.toString();
			} else if (value instanceof short[]){
				StringBuilder result = new StringBuilder();
				short[] array = (short[]) value;
				result.append("[short array " + array.getClass() + " length " +array.length + ":");

				int max = array.length;
				if (max > MAX_ARRAY_LENGTH) max = MAX_ARRAY_LENGTH;

				for (int i = 0; i < max; i++) {
					if (i != 0) result.append(SEP);
					result.append(array[i]);
				}
				if (max < array.length) result.append("...");
				result.append("] ");
				return result.toString();
			} else if (value instanceof int[]){
				StringBuilder result = new StringBuilder();
				int[] array = (int[]) value;
				result.append("[int array length " + array.length + ":");

				int max = array.length;
				if (max > MAX_ARRAY_LENGTH) max = MAX_ARRAY_LENGTH;

				for (int i = 0; i < max; i++) {
					if (i != 0) result.append(SEP);
					result.append(array[i]);
				}
				if (max < array.length) result.append("...");
				result.append("] ");
				return result.toString();
			} else if (value instanceof long[]){
				StringBuilder result = new StringBuilder();
				long[] array = (long[]) value;
				result.append("[long array length " + array.length + ":");

				int max = array.length;
				if (max > MAX_ARRAY_LENGTH) max = MAX_ARRAY_LENGTH;

				for (int i = 0; i < max; i++) {
					if (i != 0) result.append(SEP);
					result.append(array[i]);
				}
				if (max < array.length) result.append("...");
				result.append("] ");
				return result.toString();
			} else if (value instanceof float[]){
				StringBuilder result = new StringBuilder();
				float[] array = (float[]) value;
				result.append("[float array length " + array.length + ":");

				int max = array.length;
				if (max > MAX_ARRAY_LENGTH) max = MAX_ARRAY_LENGTH;

				for (int i = 0; i < max; i++) {
					if (i != 0) result.append(SEP);
					result.append(array[i]);
				}
				if (max < array.length) result.append("...");
				result.append("] ");
				return result.toString();
			} else if (value instanceof double[]){
				StringBuilder result = new StringBuilder();
				double[] array = (double[]) value;
				result.append("[double array length " + array.length + ":");

				int max = array.length;
				if (max > MAX_ARRAY_LENGTH) max = MAX_ARRAY_LENGTH;

				for (int i = 0; i < max; i++) {
					if (i != 0) result.append(SEP);
					result.append(array[i]);
				}
				if (max < array.length) result.append("...");
				result.append("] ");
				return result.toString();
			} else if (value instanceof byte[]){
				StringBuilder result = new StringBuilder();
				byte[] array = (byte[]) value;
				result.append("[byte array " + new String(array) + "]");
				return result.toString();
			} else if (value instanceof boolean[]) {
				StringBuilder result = new StringBuilder();
				boolean[] array = (boolean[]) value;
				result.append("[boolean array " + array.getClass() + " length " +array.length + ":");

				int max = array.length;
				if (max > MAX_ARRAY_LENGTH) max = MAX_ARRAY_LENGTH;

				for (int i = 0; i < max; i++) {
					if (i != 0) result.append(SEP);
					result.append(array[i]);
				}

				if (max < array.length) result.append("...");
				result.append("] ");

				return result.toString();
			} else if (value instanceof Collection) {
				Collection<?> c = (Collection<?>) value;
				Iterator<?> it = c.iterator();
				StringBuilder result = new StringBuilder();
				result.append("[collection " +c.getClass() + ":");
				boolean first = true;
				while (it.hasNext()) {
					if (first) {
						first = false;
					} else {
						result.append(SEP);
					}
					result.append(smartString(it.next(), level));
				}
				result.append("] ");
				return result.toString();
			} else {
				// Every other value uses its own toString, and only Collection and the array types
				// above get the structured form.
				return String.valueOf(value);
			}
		} catch (Exception e) {
			// A toString that throws replaces only this level's rendering with the exception text,
			// so enclosing arrays or collections still print their other elements.
			return "[exception in toString:" + e + "]";
		}
	}
}
