package com.torneno.services;

/**
 * The identity of the user a service is called for.
 */
public interface ASLIdentity {

    String getIdentity();
}
