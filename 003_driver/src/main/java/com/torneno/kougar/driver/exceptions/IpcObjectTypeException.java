package com.torneno.kougar.driver.exceptions;

/**
 * Invalid object type in protocol stream.
 */
public class IpcObjectTypeException extends IpcProtocolException {
    private int objectType;

    /**
     * Constructor with detail message type.
     * @param type the object type.
     */
    public IpcObjectTypeException(int type) {
        super("invalid object type: " + type);
        objectType = type;
    }

    /**
     * Constructor with detail message class.
     * @param clazz the object class for the exception.
     */
    public IpcObjectTypeException(Class clazz) {
        super("invalid object class: " + clazz);
    }

    /**
     * Get the object type.
     * @return the object type.
     */
    int getObjectType() {
        return objectType;
    }
}
