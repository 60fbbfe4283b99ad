/*
 * Describes a failed conversion of a value to a target type and builds the detail text for it.
 * Constructors take one of three forms: the source value, target class and conversion map; a
 * message and map; or a message and cause. getCustomMessage asks the map to name both types and
 * renders the value with the private smartString helpers. Those helpers cap nesting depth and
 * array length, so large nested arrays stay short.
 */
package com.torneno.kougar.mapper.exceptions;

import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.mapper.ConversionMap;

import java.util.Collection;
import java.util.Iterator;

/**
 * Abstract superclass for parameter or register-out conversion
 * errors.
 *
 */
@SuppressWarnings("serial")
public abstract class ConversionException extends KougarException
{
   /**
    * The value that failed to convert, returned by getObject and rendered in the message. It is
    * null when the exception is built from a message alone, and may also be null when a null value
    * failed.
    */
   private final Object from;
   private final Class<?> to;   /* null if constructed from a message only */
   private final ConversionMap map; /* null if constructed from a message and cause */

   /**
    * Records that the object was not able to be converted.
    */
   public ConversionException(Class<?> type_, Object object_, ConversionMap map_)
   {
      from = object_;
      to = type_;
      map = map_;
   }

   /**
    * Construct a ConversionException with an underlying cause.
    */
   public ConversionException(Class<?> type_, Object object_,
      ConversionMap map_, Throwable e_)
   {
      // The cause goes to the KougarException constructor, and the conversion details are also
      // kept here so the custom message can still describe them.
      super(e_);
      from = object_;
      to = type_;
      map = map_;
   }

   public ConversionException(Class<?> type_, Object object_,
      ConversionMap map_, String message_)
   {
      super(message_);
      from = object_;
      to = type_;
      map = map_;
   }
   /**
    * Keeps the map but no value or target type, so getCustomMessage will still ask the map to
    * describe a null value and a null type.
    */
   public ConversionException(String msg_, ConversionMap map_)
   {
      super(msg_);
      map = map_;
      from = null;
      to = null;
   }

   /**
    * With map null, getCustomMessage returns an empty string, so this form adds no conversion
    * detail.
    */
   public ConversionException(String msg_, Throwable cause_) {
      super(msg_, cause_);
      map = null;
      from = null;
      to = null;
   }

   public Object getObject() { return from; }

   @Override
   protected String getCustomMessage()
   {
      // Without a map the types cannot be named, so no detail is produced.
      if (map == null) return "";

      // Any custom text from KougarException is kept in front. For example, a null parent and an
      // Integer 7 give " unable to convert <7> of type <...> to type <...>", and the map supplies
      // both type names.
      final String parent = super.getCustomMessage();
      final String msg = " unable to convert <" + smartString(from) +
         "> of type <" + getObjectType() + "> to type <" + getConvertedType() + ">";

      return parent != null ? parent + msg : msg;
   }

   /**
    * Return the "from" type of the conversion, as described by the map.
    */
   protected String getObjectType()
   {
      return map.getObjectType(from);
   }

   /**
    * Return the "to" type of the conversion, as described by the map.
    */
   protected String getConvertedType()
   {
      return map.getConvertedType(to);
   }

   /**
    * Entry point used by the message. It starts the depth budget at MAX_SMART_STRING_LEVEL and
    * turns any RuntimeException that escapes the inner helper into readable text, so message
    * building does not fail.
    */
   private static final String smartString(Object value_)
   {
      try
      {
         return smartString(value_, MAX_SMART_STRING_LEVEL);
      }
      catch (RuntimeException ex)
      {
         return "(Cannot convert data to text: " + ex + ")";
      }
   }

   private static final String smartString(Object value_, int level_)
   {
      try
      {
         if (value_ == null)
            return "null";

         // The budget is decremented before the check. With a start of 5, the top value uses level
         // 4, values nested down to the fifth level are shown, and a sixth level prints "...".
         // Nulls are tested first, so a deep null still prints "null".
         if (--level_ < 0)
            return "...";

         if (value_ instanceof Object[])
         {
            final Object[] array = (Object[])value_;

            final StringBuilder builder = new StringBuilder();
            // Elements are rendered recursively with the same reduced level, so nested arrays and
            // collections share one depth budget.
            builder.append("[array " + array.getClass() + " length " + array.length + ":");
            int max = array.length;
            // Only the first MAX_ARRAY_LENGTH elements are shown; a 60-element array prints 50 of
            // them, then "...".
            if (max > MAX_ARRAY_LENGTH)
               max = MAX_ARRAY_LENGTH;
            for (int i=0; i < max; ++i)
            {
               if (i != 0) builder.append(SEP);
               builder.append(smartString(array[i], level_));
            }
            if (max < array.length)
               builder.append("...");
            builder.append("] ");
            return builder.toString();
         }

         if (value_ instanceof short[])
         {
            final short[] array = (short[])value_;
            final StringBuilder builder = new StringBuilder();
            builder.append("[short array " + array.getClass() + " length " + array.length + ":");
            int max = array.length;
            if (max > MAX_ARRAY_LENGTH)
               max = MAX_ARRAY_LENGTH;
            for (int i=0; i < max; ++i)
            {
               if (i != 0) builder.append(SEP);
               builder.append(array[i]);
            }
            if (max < array.length)
               builder.append("...");
            builder.append("] ");
            return builder.toString();
         }

         if (value_ instanceof int[])
         {
            final int[] array = (int[])value_;
            final StringBuilder builder = new StringBuilder();
            builder.append("[int array length " + array.length + ":");
            int max = array.length;
            if (max > MAX_ARRAY_LENGTH)
               max = MAX_ARRAY_LENGTH;
            for (int i=0; i < max; ++i)
            {
               if (i != 0) builder.append(SEP);
               builder.append(array[i]);
            }
            if (max < array.length)
               builder.append("...");
            builder.append("] ");
            // Every array and collection form ends with "] " including a trailing space; for
            // example, int[]{1,2,3} renders as "[int array length 3:1,2,3] ".
            return builder.toString();
         }

         if (value_ instanceof long[])
         {
            final long[] array = (long[])value_;
            final StringBuilder builder = new StringBuilder();
            builder.append("[long array length " + array.length + ":");
            int max = array.length;
            if (max > MAX_ARRAY_LENGTH)
               max = MAX_ARRAY_LENGTH;
            for (int i=0; i < max; ++i)
            {
               if (i != 0) builder.append(SEP);
               builder.append(array[i]);
            }
            if (max < array.length)
               builder.append("...");
            builder.append("] ");
            return builder.toString();
         }

         if (value_ instanceof float[])
         {
            final float[] array = (float[])value_;
            final StringBuilder builder = new StringBuilder();
            builder.append("[float array length " + array.length + ":");
            int max = array.length;
            if (max > MAX_ARRAY_LENGTH)
               max = MAX_ARRAY_LENGTH;
            for (int i=0; i < max; ++i)
            {
               if (i != 0) builder.append(SEP);
               builder.append(array[i]);
            }
            if (max < array.length)
               builder.append("...");
            builder.append("] ");
            return builder.toString();
         }

         if (value_ instanceof double[])
         {
            final double[] array = (double[])value_;
            final StringBuilder builder = new StringBuilder();
            builder.append("[double array length " + array.length + ":");
            int max = array.length;
            if (max > MAX_ARRAY_LENGTH)
               max = MAX_ARRAY_LENGTH;
            for (int i=0; i < max; ++i)
            {
               if (i != 0) builder.append(SEP);
               builder.append(array[i]);
            }
            if (max < array.length)
               builder.append("...");
            builder.append("] ");
            return builder.toString();
         }

         if (value_ instanceof byte[])
         {
            final StringBuilder builder = new StringBuilder();
            // Byte arrays are decoded as a whole into a String with the platform default charset
            // instead of being listed element by element, and they are not cut at
            // MAX_ARRAY_LENGTH.
            builder.append("[byte array " + new String((byte[])value_) + "]");
            return builder.toString();
         }

         if (value_ instanceof boolean[])
         {
            final boolean[] array = (boolean[])value_;
            final StringBuilder builder = new StringBuilder();
            builder.append("[boolean array " + array.getClass() + " length " + array.length + ":");
            int max = array.length;
            if (max > MAX_ARRAY_LENGTH)
               max = MAX_ARRAY_LENGTH;
            for (int i=0; i < max; ++i)
            {
               if (i != 0) builder.append(SEP);
               builder.append(array[i]);
            }
            if (max < array.length)
               builder.append("...");
            builder.append("] ");
            return builder.toString();
         }

         // Collections are walked with their iterator, and every element is rendered at the
         // current level; only the depth limit applies here, not the element cap.
         if (value_ instanceof Collection)
         {
            final Collection<?> collection = (Collection<?>)value_;

            final Iterator<?> iterator = collection.iterator();

            final StringBuilder builder = new StringBuilder();
            builder.append("[collection " + collection.getClass() + ":");
            boolean first = true;
            while (iterator.hasNext())
            {
               if (!first)
               {
                  builder.append(SEP);
               }
               first = false;
               builder.append(smartString(iterator.next(), level_));
            }
            builder.append("] ");

            return builder.toString();
         }

         // fall back to the standard string form
         return String.valueOf(value_);
      }
      catch (Exception e)
      {
         // Each recursive call has its own catch, so an Exception from an element's toString
         // replaces only that element with this marker, and its siblings still print.
         return "[exception in toString:" + String.valueOf(e) + "]";
      }
   }

   /**
    * Depth budget for smartString; the decrement rule above shows how 5 maps to printed levels.
    */
   private static final int MAX_SMART_STRING_LEVEL = 5;
   /**
    * Element cap for primitive and Object arrays; it does not apply to collections or byte arrays.
    */
   private static final int MAX_ARRAY_LENGTH = 50;
   private static final char SEP = ',';


}
