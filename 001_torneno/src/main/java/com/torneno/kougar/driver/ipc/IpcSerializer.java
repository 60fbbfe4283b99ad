/*
 * Encodes one value into a framed message and writes it to a stream in one call. write sizes the
 * payload first with payloadSize, allocates exactly 8 header bytes plus that size, then fills the
 * buffer through overloads that advance writerIndex. Numbers go out big-endian and header byte 0
 * stays zero, so IpcDeserializer reads the frame in big-endian order.
 */
package com.torneno.kougar.driver.ipc;

import com.appian.komodo.api.exceptions.SignalException;
import com.torneno.kougar.driver.exceptions.TcpException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

// Type codes: 1 int, 2 double, 3 byte, 4 string, 5 list, 6 null signal, -6 signal exception
// (written as 6), 0 object array; negative codes -1..-4 are arrays of int, double, byte and string.
public class IpcSerializer
{
  private byte[] buffer = new byte[8];
  private int writerIndex;

  public void write(IpcConnection.WriteMode writeMode, Object x, OutputStream out)
  {
    int size = payloadSize(x);
    buffer = new byte[8 + size];

    // Bytes 1 and 2 also stay zero; byte 3 holds the mode and bytes 4 to 7 the payload size.
    buffer[3] = writeMode.getValue();
    writerIndex = 4;

    write(size);
    write(x);
    try
    {
      out.write(buffer);
      out.flush();
    }
    catch (IOException e)
    {
      throw new TcpException(e);
    }
  }

  private int payloadSize(Object x)
  {
    int type = IpcConnection.typeOf(x);
    // Scalars cost 8 for tag plus value, with a byte still counted as 8; doubles cost 16 for tag,
    // padding and value; strings cost 5 plus their length for tag and terminator. Arrays start at
    // 8 for tag and count, so int[3] takes 8 + 3 * 4 = 20.
    int size = 8;
    if (type > 0 && type != 5)
    {
      return type == 4 ? 5 + elementCount(x)
        : type == 2 ? 16 : 8;
    }
    int n = elementCount(x);
    if (type == -4)
    {
      for (int i = 0; i < n; ++i)
      {
        String s = ((String[])x)[i];
        size += 1 + elementCount(s != null ? s : "");
      }
    }
    else if (type == 0)
    {
      for (int i = 0; i < n; ++i)
      {
        // Each nested size goes through IpcConnection.r8, as writerIndex does after each element,
        // so the buffer has room for those steps.
        size += IpcConnection.r8(payloadSize(((Object[])x)[i]));
      }
    }
    else if (type == -6)
    {
      return 5 + n; // N.B. n is the result of calling #elementCount on the exception message.
    }
    else if (type == 5)
    {
      Object[] objects = ((List)x).toArray();
      for (int i = 0; i < n; ++i)
      {
        size += IpcConnection.r8(payloadSize(objects[i]));
      }
    }
    else
    {
      // Byte arrays add one for the zero written after their contents.
      size += type == -1 ? n * 4 : type == -2 ? n * 8 : n + 1;
    }
    return size;
  }

  private static int elementCount(Object x)
  {
    int type = IpcConnection.typeOf(x);
    return type == 4 ? IpcConnection.strlen((String)x)
      : type == -6 ? IpcConnection.strlen(((SignalException)x).getMessage())
      : type == -1 ? ((int[])x).length : type == -2 ? ((double[])x).length
      : type == -3 ? ((byte[])x).length : type == 5 ? ((List)x).size() : ((Object[])x).length;
  }

  private void write(int x)
  {
    buffer[writerIndex] = (byte)(x >> 24);
    buffer[writerIndex + 1] = (byte)(x >> 16);
    buffer[writerIndex + 2] = (byte)(x >> 8);
    buffer[writerIndex + 3] = (byte)x;
    writerIndex += 4;
  }

  private void write(double x)
  {
    long w = Double.doubleToLongBits(x);
    // High word first, matching the reader's big-endian path for doubles.
    write((int)(w >> 32));
    write((int)w);
  }

  private void write(String x)
  {
    byte[] bytes = x.getBytes(IpcConnection.CHARACTER_ENCODING_CHARSET);
    int length = bytes.length;
    int i = 0;
    // Copying stops at the first zero byte because the reader ends a string there.
    while (i < length && bytes[i] != 0)
    {
      buffer[writerIndex++] = bytes[i++];
    }
    buffer[writerIndex++] = 0;
  }

  private void write(Object x)
  {
    int type = IpcConnection.typeOf(x);
    // Signal exceptions share tag 6 with a null signal; the reader tells them apart by the byte
    // after the tag.
    write(type == -6 ? 6 : type);
    if (type == 1)
    {
      write(((Integer)x).intValue());
    }
    else if (type == 2)
    {
      // Four padding bytes that the reader skips before the double.
      write(0);
      write(((Double)x).doubleValue());
    }
    else if (type == 3)
    {
      buffer[writerIndex++] = ((Byte)x).byteValue();
    }
    else if (type == 4)
    {
      write((String)x);
    }
    else if (type == -6)
    {
      write(((SignalException)x).getMessage());
    }
    else if (type == 6)
    {
      // A zero int, whose first byte is zero, so the reader returns null.
      write(0);
    }
    else
    {
      int i, n;
      write(n = elementCount(x));
      if (type == -1)
      {
        int[] intArray = (int[])x;
        for (i = 0; i < n; ++i)
        {
          write(intArray[i]);
        }
      }
      else if (type == -2)
      {
        double[] doubleArray = (double[])x;
        for (i = 0; i < n; ++i)
        {
          write(doubleArray[i]);
        }
      }
      else if (type == -3)
      {
        byte[] bytes = (byte[])x;
        for (i = 0; i < n; ++i)
        {
          buffer[writerIndex++] = bytes[i];
        }
        buffer[writerIndex++] = 0;
      }
      else if (type == -4)
      {
        String[] arrayString = (String[])x;
        for (i = 0; i < n; ++i)
        {
          String s = arrayString[i];
          write(s != null ? s : "");
        }
      }
      else
      {
        x = type == 5 ? ((List)x).toArray() : x;
        Object[] objectArray = (Object[])x;
        for (i = 0; i < n; ++i)
        {
          write(objectArray[i]);
          writerIndex = IpcConnection.r8(writerIndex);
        }
      }
    }
  }

}
