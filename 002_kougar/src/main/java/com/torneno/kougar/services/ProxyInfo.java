package com.torneno.kougar.services;

import java.lang.reflect.Constructor;

/**
 * Holds the class and constructor used for the proxy object of a hybrid service.
 */
public class ProxyInfo {
    public Class clazz;
    public Constructor constructor;
}
