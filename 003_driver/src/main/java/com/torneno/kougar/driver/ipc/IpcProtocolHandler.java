package com.torneno.kougar.driver.ipc;

import com.torneno.kougar.driver.ipc.data.DataHandler;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * <pre>
 * This class implements a basic protocol for a message passing system with
 * support for two classes of messages (<i>requests</i> vs. <i>responses</i>)
 * and two sub-classes of <i>requests</i>, asynchronous and synchronous.
 * 
 * 0x00      <b>   0      1      2      3      4      5      6      7      </b>
 *       | order |   reserved   |  T  |        content length            |
 * 0x08      --------  content -----------------------------------
 * </pre>
 * Each message is divided into a fixed size 8-byte header followed directly by
 * a <i>content</i> section. The fields are defined as follows:
 * <table>
 * <tr>
 * <td><b><i>order</i></b></td>
 * <td> A one-byte field for the byte order of the message, big endian (0) or
 * little endian (1).</td>
 * </tr>
 * <tr>
 * <td><b><i>reserved</i></b></td>
 * <td> Two bytes, written as zero and skipped on read.</td>
 * </tr>
 * <tr>
 * <td><b><i>T</i></b></td>
 * <td> A one-byte field for the type of request, one of asynchronous (0),
 * synchronous (1), or synchronous response (2).</td>
 * </tr>
 * <tr>
 * <td><b><i>content length</i></b></td>
 * <td> A four-bytes field stating the length of content in bytes.</td>
 * </tr>
 * <tr>
 * <td><b><i>content</i></b></td>
 * <td> Content of arbitrary length, read and written via {@link DataHandler}.</td>
 * </tr>
 * </table>
 * Only blocking I/O is supported.
 **/

public class IpcProtocolHandler {

	/**
	 * contains meta information, type of request, and generic content.
	 * 
	 */
	public static final class Message {

		public enum Type {
			ASYNCH_REQUEST, SYNCH_REQUEST, SYNCH_RESPONSE;
			private static final Type[] TYPES = new Type[] { ASYNCH_REQUEST,
					SYNCH_REQUEST, SYNCH_RESPONSE };
/**		    ASYNCH_REQUEST  -> 0
 *          SYNCH_REQUEST   -> 1
 *          SYNCH_RESPONSE  -> 2
*/
		}

		public Message(Type type, Object content) {
			this.type = type;
			this.content = content;
		}

		private Message(byte type, Object content) {
			this(Type.TYPES[type], content);
		}

		public final Type type;
		public final Object content;
	}

	/**
	 * Create a new message reader and writer using the provided channel for
	 * both incoming and outgoing data.
	 * 
	 * @param channel the source and sink of data
	 */
	public IpcProtocolHandler(ByteChannel channel) {
	   this(channel, channel);
	}


	public IpcProtocolHandler(ReadableByteChannel inChannel, WritableByteChannel outChannel) {
		this.inChannel    = inChannel;
		this.outChannel   = outChannel;
		allocateOutBuffer(DEFAULT_BUFFER_SIZE);
		allocateInBuffer(DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Read from the protocol producer. This blocks until one full message is
	 * read.
	 * 
	 * @return A message written by a sender
	 * @throws IOException
	 */
	public Message read() throws IOException {
		inHeader.clear();
		inBody.clear();

		int bytesRead = 0;
		do {
			bytesRead = inChannel.read(inHeader);
			if (bytesRead < 0) {
				throw new EOFException();
			}
		} while (inHeader.hasRemaining());

		inHeader.flip();

		// the first header byte selects the byte order of the message
		final ByteOrder order = ((inHeader.get() == 1) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

		inHeader.order(order);
		inHeader.getShort(); // skipping the reserved bytes
		
		final byte type = inHeader.get();  // index of the message type
		final int size = inHeader.getInt();

		if (type < 0 || type >= Message.Type.TYPES.length) {
			throw new IOException("Invalid message type " + type);
		}
		if (size < 0) {
			throw new IOException("Invalid content length " + size);
		}

		final int capacity = inBody.capacity();
		if (size > capacity) {
			// larger than steady state size
			allocateInBuffer(size);
		} else if (capacity > STEADY_BUFFER_SIZE && size <= STEADY_BUFFER_SIZE) {
			// larger than steady state size and should decrease buffer size
			allocateInBuffer(STEADY_BUFFER_SIZE);
		}
		
		inBody.limit(size);

		while (inBody.hasRemaining()) {
			bytesRead = inChannel.read(inBody);
			if (bytesRead < 0) {
				throw new EOFException();
			}
		}

		inBody.flip();
		inBody.order(order);
		return new Message(type, DataHandler.read(inBody));
	}

	/**
	 * Write a message to a protocol consumer.
	 * 
	 * @param message
	 * @throws IOException
	 */
	public void write(Message message) throws IOException {

		final int size = DataHandler.size(message.content);
		final int messageSize = HEADER_LENGTH + size;

		final int capacity = outMessage.capacity();
		if (messageSize > capacity) {
			// larger than steady state size
			allocateOutBuffer(messageSize);
		} else if (capacity > STEADY_BUFFER_SIZE
				&& messageSize <= STEADY_BUFFER_SIZE) {
			// larger than steady state size and should decrease buffer size
			allocateOutBuffer(STEADY_BUFFER_SIZE);
		}

		outMessage.clear();
		outMessage.limit(messageSize);
		outMessage.put(DEFAULT_ORDER_BYTE);
		outMessage.put((byte) 0);
		outMessage.put((byte) 0);
		outMessage.put((byte)message.type.ordinal());
		outMessage.putInt(size);

		DataHandler.write(outMessage, message.content);
		outMessage.flip();

		do {
			outChannel.write(outMessage);
		} while (outMessage.hasRemaining());
	}

	private void allocateInBuffer(int size) {
		inBody = ByteBuffer.allocate(size);
	}

	private void allocateOutBuffer(int size) {
		outMessage = ByteBuffer.allocate(size);
		outMessage.order(DEFAULT_ORDER);
	}

	private static final int STEADY_BUFFER_SIZE = 1 << 20; // 1 megabyte
	private static final int HEADER_LENGTH = 8;
	private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;
	
	// byte order of outgoing messages
	private static final ByteOrder DEFAULT_ORDER = ByteOrder.nativeOrder();
	private static final byte DEFAULT_ORDER_BYTE = (byte) ((DEFAULT_ORDER == ByteOrder.BIG_ENDIAN) ? 0 : 1);

	private final ByteBuffer inHeader = ByteBuffer.allocate(HEADER_LENGTH);
	private ByteBuffer inBody;
	private ByteBuffer outMessage;
	private ReadableByteChannel inChannel;
	private WritableByteChannel outChannel;

}
