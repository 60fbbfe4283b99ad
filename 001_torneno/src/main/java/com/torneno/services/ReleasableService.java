package com.torneno.services;

import com.torneno.services.exceptions.ServiceException;

/**
 * Interface for services which need a callback before being released back to the service manager.
 */
@Deprecated
public interface ReleasableService {
    void release() throws ServiceException;
}
