/*
 * Sends every wire value to a per-type singleton handler. On write, the Java class of the value
 * picks a handler, which writes its type id and then its data. On read, the leading 4-byte type id
 * indexes a fixed table of the same handlers. The static read, write and size methods are the
 * entry points, and the list-like handlers call them again for each element, so nested values
 * recurse through here. Handlers hold no mutable state: all position state lives in the ByteBuffer
 * passed in, and no handler changes that buffer's byte order.
 */
package com.torneno.kougar.driver.ipc.data;

import com.torneno.kougar.driver.exceptions.Signal;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is the base class for all data type handlers.
 *
 * <p>The served data types are the like the following:</p>
 * <ul>
 *     <li>TYPE_SYMBOL_VECTOR (Vector of symbols, equivalent to a String[]
 *                             in Java.)</p>
 *     <li>TYPE_CHARACTER_VECTOR (Vector of characters, equivalent to
 *                                an array of char or an array of Java bytes)</p>
 *     <li>TYPE_FLOAT_VECTOR (Vector of float, equivalent to a double[]
 *                            in Java)</p>
 *     <li>TYPE_INTEGER_VECTOR (Vector of integers, equivalent to an int[]
 *                              in Java)</p>
 *     <li>TYPE_LIST (Mixed list, equivalent to an Object[] in Java)</p>
 *     <li>TYPE_INTEGER (Integer, equivalent to a java.lang.Integer)</p>
 *     <li>TYPE_FLOAT (Float, equivalent to a java.lang.Double)</p>
 *     <li>TYPE_CHARACTER (Characters, equivalent to char in C and byte in Java)</p>
 *     <li>TYPE_SYMBOL (Symbol, equivalent to a String in Java.)</p>
 *     <li>TYPE_DICTIONARY (Dictionary, equivalent to a List in Java)</p>
 *     <li>TYPE_NULL_OR_SIGNAL (Null or Signal, when found during a
 *                              read, is <tt>null</tt> or a Signal.)</p>
 * </ul>
 *
 * <p>Every value is written as its type id followed by the value's data.
 * Elements of a mixed list are aligned on 8 byte boundries.</p>
 *
 */
public abstract class DataHandler<T> {

    private static final Logger LOG =
        Logger.getLogger(DataHandler.class);

    /**
     * Return the appropriate serializer for the value type.
     *
     * @param <V> The type of the value to be serialized.
     *
     * @param value The value that is to be serialized.
     *
     * @return Returns the correct DataHandler if there is one available for
     *     this class. Otherwise returns null.
     */
    @SuppressWarnings("unchecked") /* cast from instanceof type checks */
    private static <V> DataHandler<? super V> getHandler(V value) {
        // Order matters here. String[] is tested before Object[] because a String[] is also an
        // instanceof Object[], so swapping them would send symbol vectors to the mixed-list
        // handler. null fails every instanceof test, so it reaches the explicit null check and,
        // like a Signal, goes to NullOrSignalHandler. Any other class, such as Long or char[],
        // gets null.
        final DataHandler<? super V> handler;
        if (value instanceof Integer)
            handler = (DataHandler<? super V>)IntegerHandler.INSTANCE;
        else if (value instanceof String[])
            handler = (DataHandler<? super V>)SymbolVectorHandler.INSTANCE;
        else if (value instanceof Object[])
            handler = (DataHandler<? super V>)ListHandler.INSTANCE;
        else if (value instanceof String)
            handler = (DataHandler<? super V>)SymbolHandler.INSTANCE;
        else if (value instanceof int[])
            handler = (DataHandler<? super V>)IntegerVectorHandler.INSTANCE;
        else if (value == null)
            handler = (DataHandler<? super V>)NullOrSignalHandler.INSTANCE;
        else if (value instanceof Double)
            handler = (DataHandler<? super V>)FloatHandler.INSTANCE;
        else if (value instanceof double[])
            handler = (DataHandler<? super V>)FloatVectorHandler.INSTANCE;
        else if (value instanceof List)
            handler = (DataHandler<? super V>)DictionaryHandler.INSTANCE;
        else if (value instanceof Byte)
            handler = (DataHandler<? super V>)CharacterHandler.INSTANCE;
        else if (value instanceof byte[])
            handler = (DataHandler<? super V>)CharacterVectorHandler.INSTANCE;
        else if (value instanceof Signal)
            handler = (DataHandler<? super V>)NullOrSignalHandler.INSTANCE;
        else
            handler = null;
        return handler;
    }

    /**
     * The ordered list of DataHandlers that maps (type_id + 4) to
     * the correct DataHandler. The value 4 is used so that the index
     * remains positive. The values in the comments are the actual type_id
     * values.
     */
    private static final DataHandler<?>[] types = {
      /* index0 is type-4   -4 */ SymbolVectorHandler.INSTANCE,
      /* index1 is type-3  -3 */ CharacterVectorHandler.INSTANCE,
      /* index2 is type-2  -2 */ FloatVectorHandler.INSTANCE,
      /* index3 is type-1  -1 */ IntegerVectorHandler.INSTANCE,
      /* index4 is type-0  -0 */ ListHandler.INSTANCE,
      /* index5 is type+1   1 */ IntegerHandler.INSTANCE,
      /* index6 is type+2   2 */ FloatHandler.INSTANCE,
      /* index7 is type+3   3 */ CharacterHandler.INSTANCE,
      /* index8 is type+4   4 */ SymbolHandler.INSTANCE,
      /* index9 is type+5   5 */ DictionaryHandler.INSTANCE,
      /* index10 is type+6 6 */ NullOrSignalHandler.INSTANCE};

    /**
     * Read a correctly serialized instance of the value from the given
     * ByteBuffer.
     *
     * @param in       A non-null initialization ByteBuffer
     *
     * @return The correcly deserialized instance will be returned.
     */
    public static <V> V read(ByteBuffer in) {
        // The id is read before the range check, so when the exception is thrown the buffer has
        // already moved 4 bytes.
        final int typeId = in.getInt();
        // Valid ids run from -4 to types.length - 5, which is 6 with eleven handlers. The table
        // index is id + 4, so table order must match the ids. For example, id -3 maps to index 1,
        // the character vector handler, and id 7 is rejected.
        if (typeId < -4 || typeId > types.length - 5) {
            throw new IllegalArgumentException("Unknown type id " + typeId);
        }
        @SuppressWarnings("unchecked")
        DataHandler<V> dh = (DataHandler<V>)types[typeId + 4];
        // The unchecked cast does not check the caller's V; a caller expecting the wrong type gets
        // a ClassCastException where it assigns the result, not here.
        return dh.readValue(in);
    }

    /**
     * Write a correctly serialized instance of the value into the given
     * ByteBuffer.
     *
     * @param out      A non-null initialization ByteBuffer
     * @param value    The value that is to be serialized.
     */
    public static <V> void write(ByteBuffer out, V value) {
        // The value must be of a supported class; otherwise getHandler returns null and reading
        // handler.typeId throws NullPointerException.
        DataHandler<? super V> handler = getHandler(value);
        // The type id always goes before the data, which is the order read expects; the handler
        // then writes only the payload.
        out.putInt(handler.typeId);
        handler.writeValue(out, value);
    }

    /**
     * Determine the size of the given value when serialized.
     *
     * @param <V> The type of the value to be serialized.
     *
     * @param value The value that is to be serialized.
     *
     * @return Returns the number of bytes that would be required to hold the
     *     value.
     *
     * @throws NullPointerException if the value does not have a serializer
     *     available.
     */
    public static <V> int size(V value) {
        // The result always includes the 4-byte type id, because every handler's sizeValue counts
        // it; ListHandler relies on this when it pads each element's size to 8 bytes.
        DataHandler<? super V> handler = getHandler(value);
        if(handler == null) {
            String msg = "No DataHandler for "
                       + ( value != null? value.getClass() : "null");
            // A Throwable with no handler is logged with its stack trace before the exception is
            // thrown, so that error is still recorded when it reaches serialization.
            if(value instanceof Throwable) {
                LOG.error("Throwable w/o DataHandler", (Throwable)value);
            }
            throw new NullPointerException(msg);
        } else
            return handler.sizeValue(value);
    }

    /**
     * Get the java type of this type handler. For example:
     * <ul>
     *     <li>TYPE_SYMBOL yields String.class</li>
     *     <li>TYPE_SYMBOL_VECTOR yields String[].class</li>
     *     <li>TYPE_CHARACTER_VECTOR yields byte[].class</li>
     *     <li>TYPE_FLOAT_VECTOR yields double[].class</li>
     *     <li>TYPE_INTEGER_VECTOR yields int[].class</li>
     *     <li>TYPE_LIST yields Object[].class</li>
     *     <li>TYPE_INTEGER yields Integer.class</li>
     *     <li>TYPE_FLOAT yields Double.class</li>
     *     <li>TYPE_CHARACTER yields Byte.class</li>
     *     <li>TYPE_NULL_OR_SIGNAL yields Signal.class and null</li>
     *     <li>TYPE_DICTIONARY yields List.class</li>
     * </ul>
     */
    abstract Class<T> getRepresentationClass();

    /**
     * KDB identifier that is written to the wire before the actual
     * data of this type is written.
     */
    final int typeId;

    /**
     * Build a new DataHandler for the given type.
     *
     * @param typeId The KDB type that this DataHandler will handle.
     */
    DataHandler(final int typeId) { this.typeId = typeId; }

    /**
     * Read a correctly serialized instance of the value from the given
     * ByteBuffer.
     *
     * @param in A non-null initialization ByteBuffer
     */
    abstract T readValue(ByteBuffer in);

    /**
     * Write a correctly serialized instance of the value into the given
     * ByteBuffer.
     *
     * @param out   A non-null initialization ByteBuffer
     * @param value The value that is to be serialized.
     */
    abstract void writeValue(ByteBuffer out, T value);

    /**
     * Determine the unaligned length that is required to serialize
     * this value onto the wire. Note that the actual length of the field on
     * the wire may use more bytes depending on 8 byte alignment.
     *
     * @param value The value that is to be serialized.
     *
     * @return returns the number of bytes required by this value on the
     * wire. (Padding and alignment are ignored.)
     */
    abstract int sizeValue(T value);

}
