package com.torneno.services;

/**
 * This interface allows a service to adapt to the calling context. When loaded, each service's setServiceContext
 * method is called.
 *
 * @deprecated
 */
@Deprecated
public interface ContextSensitiveService extends Service {
    String SET_SERVICE_CONTEXT_METHOD_NAME = "setServiceContext";

    /**
     * This method <b>must</b> be implemented on any service that uses a ServiceContext in order to run.
     * 
     * @param context
     *            the context in which this service instance will operate.
     */
    void setServiceContext(ServiceContext context);

}
