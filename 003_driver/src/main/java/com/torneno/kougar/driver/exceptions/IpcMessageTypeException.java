package com.torneno.kougar.driver.exceptions;

/**
 * Invalid message type in protocol stream.
 */
public class IpcMessageTypeException extends IpcProtocolException {
    private final int messageType;
    private final Object object;

    /**
     * Constructor with unexpected message type.
     * @param messageType unexpected message.
     */
    public IpcMessageTypeException(int messageType) {
        super("invalid message type: " + messageType);
        this.messageType = messageType;
        this.object = null;
    }

    /**
     * Constructor with unexpected message type and offending object.
     * @param messageType unexpected message type.
     * @param object the offending object.
     */
    public IpcMessageTypeException(int messageType, Object object) {
        super("invalid message type: " + messageType);
        this.messageType = messageType;
        this.object = object;
    }

    /**
     * Get the invalid message type.
     * @return the invalid message type.
     */
    public int getMessageType() {
        return messageType;
    }

    /**
     * Get the object causing the invalid message type.
     * @return the object causing the exception.
     */
    public Object getObject() {
        return object;
    }
}
