/*
 * Wraps engine tuple arrays shaped [name, value, attributes] as objects holding a name, a value
 * and an array of attribute arrays. createTuples turns an array or a list of raw tuples into Tuple
 * objects, converting each element to Object[] through castObjectArray. Attribute entries are
 * normalised the same way, and findFirstTupleNamed looks a tuple up by name.
 */
package com.torneno.kougar.mapper;

import java.util.List;

/**
 * A named value with an optional list of attribute arrays.
 */
public class Tuple {

  private final String _name;
  private final Object _value;
  private final Object[][] _attributes;

  public Tuple(final Object[] tuple_) {
    // Element 0 must be a String or the cast throws ClassCastException; element 1 is kept as
    // given.
    _name = (String) tuple_[0];
    _value = tuple_[1];
    List attributeList_;
    // A tuple with only two elements (ArrayIndexOutOfBoundsException), a third element that is not
    // a List (ClassCastException) or a null third element all end up with zero attributes instead
    // of failing.
    try {
      attributeList_ = (List) tuple_[2];
    } catch (final Exception e) {
      attributeList_ = null;
    }

    if (attributeList_ != null) {
      int nAttributes_ = attributeList_.size();
      _attributes = new Object[nAttributes_][];
      for (int i = 0; i < nAttributes_; ++i) {
        Object attr = attributeList_.get(i);
        // Attribute entries that are primitive arrays are boxed into new wrapper arrays, while
        // Object[] entries are used as is.
        _attributes[i] = (attr instanceof Object[]) ? ((Object[]) attr) : castObjectArray(attr);
      }
    } else {
      _attributes = new Object[0][];
    }
  }

  public String getName() {
    return _name;
  }

  public Object getValue() {
    return _value;
  }

  public Object[][] getAttributes() {
    return _attributes;
  }

  public static Tuple[] createTuples(final Object[] tuples_) {
    // Returns null, not an empty array, for a null input. Each element is turned into Object[] and
    // then into a Tuple, so a non-array element throws ClassCastException.
    if (tuples_ == null) {
      return null;
    }
    int length_ = tuples_.length;
    Tuple[] result_ = new Tuple[length_];
    for (int i = 0; i < length_; ++i) {
      Object o_ = tuples_[i];
      Object[] tuple_ = (o_ instanceof Object[]) ? ((Object[]) o_) : castObjectArray(o_);
      result_[i] = new Tuple(tuple_);
    }
    return result_;
  }

  /**
   * Convenient conversion from array of primitives to Object[].
   * WARNING: This requires copying the array and could be inefficient.
   */
  public static Object[] castObjectArray(final Object o_) {
    // Object[] input comes back as the same instance. The seven primitive array types below are
    // boxed element by element into a new wrapper array, e.g. int[]{1,2} becomes Integer[]{1,2}.
    // char[] and any non-array value reach the ClassCastException.
    if (o_ == null) {
      return null;
    } else if (o_ instanceof Object[]) {
      return (Object[]) o_;

    } else if (o_ instanceof byte[]) {
      byte[] a_ = (byte[]) o_;
      int len_ = a_.length;
      Byte[] a2_ = new Byte[len_];
      for (int i = 0; i < len_; ++i) {
        a2_[i] = a_[i];
      }
      return a2_;

    } else if (o_ instanceof short[]) {
      short[] a_ = (short[]) o_;
      int len_ = a_.length;
      Short[] a2_ = new Short[len_];
      for (int i = 0; i < len_; ++i) {
        a2_[i] = a_[i];
      }
      return a2_;

    } else if (o_ instanceof int[]) {
      int[] a_ = (int[]) o_;
      int len_ = a_.length;
      Integer[] a2_ = new Integer[len_];
      for (int i = 0; i < len_; ++i) {
        a2_[i] = a_[i];
      }
      return a2_;

    } else if (o_ instanceof long[]) {
      long[] a_ = (long[]) o_;
      int len_ = a_.length;
      Long[] a2_ = new Long[len_];
      for (int i = 0; i < len_; ++i) {
        a2_[i] = a_[i];
      }
      return a2_;

    } else if (o_ instanceof float[]) {
      float[] a_ = (float[]) o_;
      int len_ = a_.length;
      Float[] a2_ = new Float[len_];
      for (int i = 0; i < len_; ++i) {
        a2_[i] = a_[i];
      }
      return a2_;

    } else if (o_ instanceof double[]) {
      double[] a_ = (double[]) o_;
      int len_ = a_.length;
      Double[] a2_ = new Double[len_];
      for (int i = 0; i < len_; ++i) {
        a2_[i] = a_[i];
      }
      return a2_;

    } else if (o_ instanceof boolean[]) {
      boolean[] a_ = (boolean[]) o_;
      int len_ = a_.length;
      Boolean[] a2_ = new Boolean[len_];
      for (int i = 0; i < len_; ++i) {
        a2_[i] = a_[i];
      }
      return a2_;
    } else {
      throw new ClassCastException("Cannot cast to Object[] from " + o_.getClass());
    }
  }

  public static Tuple[] createTuples(final List tuples_) {
    return createTuples(tuples_.toArray(new Object[tuples_.size()]));
  }

  public static Tuple findFirstTupleNamed(final String name_, final Tuple[] tuples_) {
    // Linear scan that returns the first tuple whose name equals name_, or null when either
    // argument is null or nothing matches.
    if (name_ == null || tuples_ == null) {
      return null;
    }
    int n_ = tuples_.length;
    Tuple tuple_;
    for (int i = 0; i < n_; ++i) {
      tuple_ = tuples_[i];
      if (name_.equals(tuple_.getName())) {
        return tuples_[i];
      }
    }
    return null;
  }
}
