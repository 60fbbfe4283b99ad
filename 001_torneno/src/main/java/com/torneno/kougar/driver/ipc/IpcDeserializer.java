/*
 * Decodes one framed message from a stream. The frame is an 8-byte header whose first byte selects
 * the byte order, whose fourth byte is the message type and whose last four give the body length,
 * followed by a body holding one tagged value. readMessage reads the header into the reused header
 * buffer, reads exactly the body length into a new buffer and parses it with read, which recurses
 * into lists and object arrays. The parsers share buffer, readIndex and littleEndian, so one
 * message is parsed fully before the next call.
 */
package com.torneno.kougar.driver.ipc;

import com.appian.komodo.api.exceptions.SignalException;
import com.appian.komodo.codec.types.Signal;
import com.torneno.kougar.driver.exceptions.IpcException;
import com.torneno.kougar.driver.exceptions.IpcMessageTypeException;
import com.torneno.kougar.driver.exceptions.IpcObjectTypeException;
import com.torneno.kougar.driver.exceptions.TcpException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

// Type codes: 1 int, 2 double, 3 byte, 4 string, 5 list, 6 signal, 0 object array;
// negative codes -1..-4 are arrays of int, double, byte and string.
public class IpcDeserializer implements AutoCloseable
{
  private byte[] buffer;
  private byte[] headerBuffer = new byte[8];
  private boolean littleEndian;
  /**
   * Cursor into buffer; the stream reader resets it to 0, so it is set to 4 only after the header
   * arrives.
   */
  private int readIndex;

  public Object readMessage(InputStream inputStream) throws IpcException
  {
    // Read the header
    read(buffer = headerBuffer, inputStream);

    // Analyze message header
    littleEndian = (buffer[0] == 1);
    byte type = buffer[3];

    // Read remaining bytes of the message.
    readIndex = 4;
    int length = readInt();
    if (length < 0)
    {
      throw truncated();
    }
    // The read below leaves readIndex at 0, so parsing starts at the body's first byte.
    buffer = new byte[length];
    read(buffer, inputStream);

    switch(type)
    {
      // only a response message carries a readable result
      case 2:
        return read();

      case 0:
      case 1:
      default:
        // Other message types are still parsed so their value travels with the exception.
        throw new IpcMessageTypeException(type, read());
    }
  }

  private void read(byte[] b, InputStream inputStream) throws TcpException
  {
    int length = b.length;
    int off = 0;
    int read = 0;
    int retries = 0;
    while (off < length)
    {
      try
      {
        if (0 > (read = inputStream.read(b, off, length - off)))
        {
          throw new EOFException("Socket returned no more data at end of stream");
        }
      }
      catch (IOException t)
      {
        // Timeouts are counted over the whole call and retried until the count reaches
        // IpcConnection.READ_RETRY_COUNT; any other IOException, end of stream included, fails at
        // once.
        if (t instanceof SocketTimeoutException && ++retries < IpcConnection.READ_RETRY_COUNT)
        {
          continue;
        }
        throw new TcpException(t);
      }
      off += read;
      readIndex = 0;
    }
  }

  private void require(int count)
  {
    // The negative test also rejects negative lengths taken from the message.
    if (count < 0 || count > buffer.length - readIndex)
    {
      throw truncated();
    }
  }

  private static TcpException truncated()
  {
    return new TcpException(new EOFException("Message ended before the expected data"));
  }

  private int readInt()
  {
    require(4);
    int value;
    if (littleEndian)
    {
      // The top byte needs no mask since the shift by 24 drops its sign bits; bytes 01 00 00 00
      // give 1 here and 16777216 in big-endian order.
      value = (buffer[readIndex] & 0xFF) + ((buffer[readIndex + 1] & 0xFF) << 8)
        + ((buffer[readIndex + 2] & 0xFF) << 16) + (buffer[readIndex + 3] << 24);
    }
    else
    {
      value = (buffer[readIndex + 3] & 0xFF) + ((buffer[readIndex + 2] & 0xFF) << 8)
        + ((buffer[readIndex + 1] & 0xFF) << 16) + (buffer[readIndex] << 24);
    }
    readIndex += 4;
    return value;
  }

  private double readDouble()
  {
    long ls, ms;
    long bits;
    ls = readInt();
    ms = readInt();
    // The first int is the low word in little-endian order and the high word otherwise; the mask
    // keeps a negative low word, such as -1, from filling the high 32 bits.
    if (littleEndian)
    {
      bits = (ms << 32) + (0x00000000FFFFFFFFL & ls);
    }
    else
    {
      bits = (ls << 32) + (0x00000000FFFFFFFFL & ms);
    }
    return Double.longBitsToDouble(bits);
  }

  private String readString()
  {
    int bytesLength = 0;
    int i = readIndex;
    while (i >= 0 && i < buffer.length && buffer[i] != 0)
    {
      ++i;
    }
    // No zero terminator before the end of the body counts as a truncated message.
    if (i < 0 || i >= buffer.length)
    {
      throw truncated();
    }
    bytesLength = i - readIndex;
    String string = bytesLength > 0
      ? new String(buffer, readIndex, bytesLength, IpcConnection.CHARACTER_ENCODING_CHARSET) : "";
    readIndex += bytesLength;
    ++readIndex;
    return string;
  }

  private Object read() throws IpcObjectTypeException
  {
    int type = readInt();

    switch (type)
    {
      case 1:
        return readInt();
      case 2:
        // A double has 4 padding bytes between its tag and its value.
        readIndex += 4;
        return readDouble();
      case 3:
        require(1);
        return buffer[readIndex++];
      case 4:
        return readString();
      case 6: {
        // a positive first byte marks a signal name, otherwise the signal is null
        require(1);
        // A positive first byte starts the signal name; otherwise the value is null and readIndex
        // is not advanced.
        if (buffer[readIndex] > 0)
        {
          return new SignalException(Signal.of(readString()));
        }
        // NULL
        return null;
      }
      default: {
        int len = readInt();
        // Needs at least one byte per element, so a huge count fails before any array is
        // allocated.
        require(len);
        switch (type)
        {
          case 5: {
            Object[] list = new Object[len];
            for (int i = 0; i < len; ++i)
            {
              list[i] = read();
              // The same IpcConnection.r8 step the serializer applies to writerIndex, so both
              // sides agree on where the next element begins.
              readIndex = IpcConnection.r8(readIndex);
            }
            // Arrays.asList gives a fixed-size list over the array.
            return Arrays.asList(list);
          }
          case 0: {
            Object[] dict = new Object[len];
            for (int i = 0; i < len; ++i)
            {
              dict[i] = read();
              readIndex = IpcConnection.r8(readIndex);
            }
            return dict;
          }
          case -1: {
            int[] array = new int[len];
            for (int i = 0; i < len; ++i)
            {
              array[i] = readInt();
            }
            return array;
          }
          case -2: {
            double[] array = new double[len];
            for (int i = 0; i < len; ++i)
            {
              array[i] = readDouble();
            }
            return array;
          }
          case -3: {
            byte[] array = new byte[len];
            for (int i = 0; i < len;)
            {
              array[i++] = buffer[readIndex++];
            }
            // Skips the zero byte the serializer writes after byte array contents.
            ++readIndex;
            return array;
          }
          case -4: {
            String[] strings = new String[len];
            for (int i = 0; i < len; ++i)
            {
              strings[i] = readString();
            }
            return strings;
          }
          default:
            // Any other type in a list, dict, or array isn't supported
            throw new IpcObjectTypeException(type);
        }
      }
    }
  }

  @Override
  public void close()
  {
    // Only the body is dropped; readMessage reassigns buffer on its next call.
    buffer = null;
  }

}
