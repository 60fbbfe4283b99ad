/*
 * Sends one message holding each value kind through both ends of the IPC codec and checks that it
 * decodes to the same values and Java types. IpcSerializer writes a synchronous request frame that
 * IpcProtocolHandler reads, while IpcDeserializer accepts only response frames. IpcProtocolHandler
 * writes response frames in its own byte order, which both readers decode. text renders a decoded
 * value with its Java types, so a value that comes back as a different type makes the comparison
 * fail.
 */
package com.torneno.kougar.driver.ipc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.appian.komodo.api.exceptions.SignalException;
import com.appian.komodo.codec.types.Signal;
import com.torneno.kougar.driver.exceptions.IpcMessageTypeException;
import com.torneno.kougar.driver.ipc.IpcProtocolHandler.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** D8: IPC frames, client side (IpcSerializer/IpcDeserializer) and server side (IpcProtocolHandler). */
class DriverIpcJobsTest {

  /**
   * Covers Integer, Double, Byte, a non-ASCII String, null, a signal, nested arrays including an
   * empty one, a list of a name array and a value array, primitive int, double and byte arrays,
   * and a String array holding an empty string.
   */
  private static final Object[] MESSAGE = {
    7, -2.5, (byte) 0x41, "h\u00e9llo", null, new SignalException(Signal.of("NOT_FOUND@id=1")),
    new Object[] { 1, "two", new Object[0] }, Arrays.asList(new String[] { "k1", "k2" }, new Object[] { 3, "v" }),
    new int[] { 1, -2 }, new double[] { 0.5, -1e300 }, new byte[] { 9, 0, -1 }, new String[] { "a", "", "\u00fc" } };

  @Test
  void d8EveryValueTypeInBothByteOrders() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new IpcSerializer().write(IpcConnection.WriteMode.SYNCHRONOUS, MESSAGE, out);
    byte[] bigEndian = out.toByteArray();
    // The frame IpcSerializer writes starts with a zero byte.
    assertEquals(0, bigEndian[0]);
    Message request = handler(new ByteArrayInputStream(bigEndian), null).read();
    assertEquals(Message.Type.SYNCH_REQUEST, request.type);
    assertEquals(text(MESSAGE), text(request.content));
    // IpcDeserializer refuses a request frame with IpcMessageTypeException.
    assertThrows(IpcMessageTypeException.class, () -> new IpcDeserializer().readMessage(new ByteArrayInputStream(bigEndian)));
    bigEndian[3] = 2; // the same frame as a response
    assertEquals(text(MESSAGE), text(new IpcDeserializer().readMessage(new ByteArrayInputStream(bigEndian))));

    out.reset();
    // The handler's response frame is read back below by IpcDeserializer and by the handler
    // itself.
    handler(InputStream.nullInputStream(), out).write(new Message(Message.Type.SYNCH_RESPONSE, MESSAGE));
    byte[] nativeOrder = out.toByteArray();
    assertEquals(text(MESSAGE), text(new IpcDeserializer().readMessage(new ByteArrayInputStream(nativeOrder))));
    assertEquals(text(MESSAGE), text(handler(new ByteArrayInputStream(nativeOrder), null).read().content));
  }

  @Test
  void d8ASignalWithNonAsciiText() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new IpcSerializer().write(IpcConnection.WriteMode.SYNCHRONOUS, new SignalException(Signal.of("NOT_FOUND@name=\u00e9t\u00e9")), out);
    assertEquals("signal NOT_FOUND@name=\u00e9t\u00e9", text(handler(new ByteArrayInputStream(out.toByteArray()), null).read().content));
  }

  private static IpcProtocolHandler handler(InputStream in, ByteArrayOutputStream out) {
    // A null output gets a throwaway buffer, for handlers that are only read from.
    return new IpcProtocolHandler(Channels.newChannel(in), Channels.newChannel(out != null ? out : new ByteArrayOutputStream()));
  }

  /** The value's text with its Java types, so that two decoded values can be compared. */
  private static String text(Object v) {
    if (v instanceof SignalException) {
      return "signal " + ((SignalException) v).getMessage();
    } else if (v instanceof Object[]) {
      // Arrays print their class name and then their elements recursively, so Object[] and
      // String[] stay apart.
      return v.getClass().getSimpleName() + Arrays.stream((Object[]) v).map(DriverIpcJobsTest::text).collect(Collectors.joining(",", "(", ")"));
    } else if (v instanceof List) {
      // A List prints as "List" followed by its array form, so a List never matches an Object[] of
      // the same elements.
      return "List" + text(((List<?>) v).toArray());
    } else if (v instanceof int[]) {
      return "int[]" + Arrays.toString((int[]) v);
    } else if (v instanceof double[]) {
      return "double[]" + Arrays.toString((double[]) v);
    } else if (v instanceof byte[]) {
      return "byte[]" + Arrays.toString((byte[]) v);
    }
    // Anything else prints its simple class name before its value, so an Integer 7 and a Long 7
    // differ.
    return v == null ? "null" : v.getClass().getSimpleName() + " " + v;
  }
}
