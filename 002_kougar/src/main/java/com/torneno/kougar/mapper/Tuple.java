package com.torneno.kougar.mapper;

import java.util.List;

/**
 * Tuple is an "atom" for concrete (NVPairs) in a Kougar variable and
 * for attributes in a Kougar Message. Tuple aggregates the three
 * components: name, value and (list of) attributes. Value and list
 * of attributes may be null but name is a required element.
 *
 */
public class Tuple
{
   private final String _name;
   private final Object _value;  /* might be null */
   private final Object[][] _attributes;

   /**
    * Sets attributes to zero-dim Object[] if not found in
    * the tuple_ array. Assumes that the name is a String and
    * the attribute list is a List.
    */
   public Tuple(Object[] tuple_)
   {
      _name = (String)tuple_[0];
      _value = tuple_[1];
      List attributeList = null;
      try { attributeList = (List)tuple_[2]; } catch (Exception ex) {};
      if (attributeList != null)
      {
         final int nAttributes = attributeList.size();
         _attributes = new Object[nAttributes][];
         for (int i=0; i < nAttributes; ++i)
         {
            final Object attr = attributeList.get(i);

            _attributes[i] = (attr instanceof Object[]) ?
               (Object[])attr : castObjectArray(attr);
         }
      }
      else
         _attributes = new Object[0][];
   }

   /**
    * Returns unqualified tuple name.
    */
   public String getName() { return _name; }

   /**
    * Raw value, or null if not set.
    */
   public Object getValue() { return _value; }

   /**
    * May return zero-length array if no attributes defined, but never
    * returns null.
    */
   public Object[][] getAttributes() { return _attributes; }

   /**
    * Creates an array of Tuple objects from tuple_, which should
    * be an Object[] containing Object[].
    */
   public static Tuple[] createTuples(Object[] tuples_)
   {
      if (tuples_ == null) return null;
      final int length = tuples_.length;
      final Tuple[] tuples = new Tuple[length];

      for (int i = 0; i < length; ++i)
      {
         final Object element = tuples_[i];

         final Object[] tuple = (element instanceof Object[]) ?
            (Object[])element : castObjectArray(element);

         tuples[i] = new Tuple(tuple);
      }

      return tuples;
   }

   /**
    * Attempts to create an Object[] via a direct cast or conversion of
    * primitive elements to wrapper objects. This is a convenience for
    * users of the mapper, who may supply Kougar objects using a mix of
    * primitive and Object data types.
    */
   public static Object[] castObjectArray(Object object)
   {
      if (object == null)
         return null;

      if (object instanceof Object[])
         return (Object[])object;

      if (object instanceof byte[])
      {
         final byte[] source = (byte[])object;
         final int len = source.length;
         final Byte[] dest = new Byte[len];
         for (int i = 0; i < len; ++i)
            dest[i] = new Byte(source[i]);
         return dest;
      }

      if (object instanceof short[])
      {
         final short[] source = (short[])object;
         final int len = source.length;
         final Short[] dest = new Short[len];
         for (int i = 0; i < len; ++i)
            dest[i] = new Short(source[i]);
         return dest;
      }

      if (object instanceof int[])
      {
         final int[] source = (int[])object;
         final int len = source.length;
         final Integer[] dest = new Integer[len];
         for (int i = 0; i < len; ++i)
            dest[i] = source[i];
         return dest;
      }

      if (object instanceof long[])
      {
         final long[] source = (long[])object;
         final int len = source.length;
         final Long[] dest = new Long[len];
         for (int i = 0; i < len; ++i)
            dest[i] = source[i];
         return dest;
      }

      if (object instanceof float[])
      {
         final float[] source = (float[])object;
         final int len = source.length;
         final Float[] dest = new Float[len];
         for (int i = 0; i < len; ++i)
            dest[i] = new Float(source[i]);
         return dest;
      }

      if (object instanceof double[])
      {
         final double[] source = (double[])object;
         final int len = source.length;
         final Double[] dest = new Double[len];
         for (int i = 0; i < len; ++i)
            dest[i] = new Double(source[i]);
         return dest;
      }

      if (object instanceof boolean[])
      {
         final boolean[] source = (boolean[])object;
         final int len = source.length;
         final Boolean[] dest = new Boolean[len];
         for (int i = 0; i < len; ++i)
            dest[i] = new Boolean(source[i]);
         return dest;
      }

      throw new ClassCastException("Cannot cast to Object[] " +
         "from " + object.getClass());
   }

   /**
    * Creates an array of Tuple objects from a List whose elements
    * are tuple arrays.
    */
   public static Tuple[] createTuples(List tuples_)
   {
      return createTuples(tuples_.toArray(new Object[tuples_.size()]));
   }

   /**
    * Finds the first tuple from the tuples_ list with a name that
    * equals name_. Returns null if no tuple with the name is found.
    */
   public static Tuple findFirstTupleNamed(String name_, Tuple[] tuples_)
   {
      if (name_ == null || tuples_ == null)
         return null;

      int count = tuples_.length;

      for (int i = 0; i < count; i++)
      {
         final Tuple tuple = tuples_[i];
         if (name_.equals(tuple.getName()))
            return tuples_[i];
      }
      return null;
   }
}
