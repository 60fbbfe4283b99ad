package com.torneno.services;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The context a service is called in: who calls it, in which locale and time zone, and the
 * context-sensitive service instances already made for it.
 */
public interface ServiceContext {

    ASLIdentity getIdentity();

    Locale getLocale();

    TimeZone getTimeZone();

    /**
     * @return the service instance cached in this context under the name, or null
     */
    Object getService(String name);

    void addService(String name, Object service);
}
