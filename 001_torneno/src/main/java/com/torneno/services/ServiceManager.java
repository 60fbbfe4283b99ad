package com.torneno.services;

import com.appian.komodo.config.EngineId;
import com.appian.komodo.config.EngineName;
import com.torneno.kougar.driver.ConnectionManager;
import com.torneno.services.exceptions.ServiceException;
import com.torneno.services.exceptions.UnsupportedServiceException;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.ServiceContextProviderStaticImpl;
import com.torneno.util.MethodInvocationReflectionImpl;
import com.google.common.annotations.VisibleForTesting;

import java.beans.IntrospectionException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

/**
 * Maps service names and service interfaces to their implementation classes.
 * @deprecated This class is meant to provide backward compatibility with ServiceInfo config.
 */
@Deprecated
public class ServiceManager {
    private static final Logger LOG = Logger.getLogger(ServiceManager.class);

    /**
     * Marker value for a parameter that should be passed with its default value.
     */
    public static final Object DEFAULT_PARAM_VALUE = new Object();

    private static final String SINGLETON_ACCESSOR_METHOD_NAME = "getInstance";

    /**
     * Cache of classes' singleton accessor methods
     */
    private final ConcurrentHashMap<Class<?>, Method> accessorCache = new ConcurrentHashMap<Class<?>, Method>();

    /**
     * Configured services
     */
    private final ConcurrentHashMap<String, ServiceInfo> services = new ConcurrentHashMap<String, ServiceInfo>();
    private final ConcurrentHashMap<String, ServiceInfo> servicesByInterfaceClassName = new ConcurrentHashMap<String, ServiceInfo>();

    /**
     * Flag used to indicate that the full list of configured services has already been error
     * logged. This helps prevent too much logging.
     */
    private static boolean ERROR_LISTED_SERVICES = false;

    /**
     * The service names that have been logged. This cache prevents against excessive logging.
     */
    private static ConcurrentMap<String, String> ERRORED_ON_SERVICES = new ConcurrentHashMap<String, String>();

    /**
     * Creates a ServiceManager that mirrors the configuration
     */
    public ServiceManager(Iterable<ServiceConfiguration> configuration) throws ClassNotFoundException {
        this(configuration, null);
    }

    /**
     * Creates a ServiceManager that mirrors the configuration.
     * @param connectionManager only used if creating a multiple configuration service. May be null if not needed.
     */
    public ServiceManager(Iterable<ServiceConfiguration> configuration, ConnectionManager connectionManager) throws ClassNotFoundException {
        update(configuration, false, connectionManager);
    }

    private final Method getSingletonAccessorMethod(Class<?> clazz) throws SecurityException, NoSuchMethodException {
        Method accessorMethod = clazz.getMethod(SINGLETON_ACCESSOR_METHOD_NAME, (Class[]) null);
        accessorMethod = accessorCache.putIfAbsent(clazz, accessorMethod);

        if (accessorMethod == null) {
            accessorMethod = accessorCache.get(clazz);
        }

        return accessorMethod;
    }

    /**
     * Uses a cached singleton accessor method if there is one, else tries the no-arg constructor
     * and, if that is not accessible, falls back to the static getInstance() method.
     */
    private final Object getInstance(Class<?> clazz) throws InstantiationException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method accessorMethod = accessorCache.get(clazz);

        if (accessorMethod == null) {
            try {
                return clazz.newInstance();
            }
            catch (IllegalAccessException ex) {
                accessorMethod = getSingletonAccessorMethod(clazz);
            }
        }
        return accessorMethod.invoke(null, (Object[]) null);
    }

    @VisibleForTesting
    public void update(Iterable<ServiceConfiguration> configurations) throws ClassNotFoundException {
        update(configurations, true, null);
    }

    @VisibleForTesting
    private void update(Iterable<ServiceConfiguration> configurations, boolean persistOldServices, ConnectionManager connectionManager) throws ClassNotFoundException {
        Map<String, ServiceInfo> tempServicesMap = new HashMap<String, ServiceInfo>();
        if (persistOldServices) {
            tempServicesMap.putAll(services);
        }

        for (ServiceConfiguration config : configurations) {
            if (config == null) {
                LOG.warn("Null service configuration provided.");
            } else {
                String configName = config.getName();

                if (!configName.endsWith("*")) {
                    tempServicesMap.put(configName, new ServiceInfo(config));
                }
                else if (connectionManager != null) {
                    List<ServiceParameter> params = config.getParameters();
                    if (params.size() >= 2) {
                        String baseConfigName = configName.substring(0, configName.length() - 1);
                        ServiceParameter param = params.get(0);
                        String value = param.getValue();
                        if (value != null && value.endsWith("*")) {
                            String baseValue = value.substring(0, value.length() - 1);
                            EngineName engineName = EngineName.parse(baseValue);
                            for (EngineId engineId : connectionManager.getEngineIdsByEngineName(engineName)) {
                                engineId.getShard().ifPresent(shard -> {
                                    // Add service for each engine shard
                                    ServiceConfiguration multipleConfig = config;
                                    try {
                                        multipleConfig = config.clone();
                                    } catch (CloneNotSupportedException e) {
                                        LOG.fatal("Could not clone ServiceConfiguration", e);
                                    }
                                    ServiceParameter multipleParam = multipleConfig.getParameters().get(0);
                                    multipleParam.setValue(baseValue + shard);
                                    tempServicesMap.put(baseConfigName + shard, new ServiceInfo(multipleConfig));
                                });
                            }
                        }
                    }
                }
            }
        }
        set(tempServicesMap);
    }

    /**
     * @deprecated acquires the service without a service context or authorization interceptor provider.
     */
    @Deprecated
    public Object acquire(String name) {
        return instantiateService(name, null);
    }

    /**
     * Acquires a service instance.
     * @param sc the serviceContext, used to determine authorization-based proxies,
     *           and possibly Context-sensitive behaviour.
     * @return the service instance, possibly a proxy that performs authorization.
     */
    public Object acquire(String name, ServiceContext sc) throws ServiceException {
        try {
            if(sc == null) {
                return instantiateService(name, null);
            } else {
                Object service = sc.getService(name);

                if (service == null) {
                    AuthorizationInterceptorProvider authzInterceptorProvider = (AuthorizationInterceptorProvider) sc;
                    service = instantiateService(name, authzInterceptorProvider);
                }

                //If the service is also context sensitive, set the service context, and cache locally
                if(service instanceof ContextSensitiveService) {
                    if(sc.getIdentity() == null ||
                       sc.getIdentity().getIdentity() == null)
                    {
                        throw new ServiceException(
                            "Service <" + name + "> requires a valid ServiceContext because it implements " +
                            "ContextSensitiveService");
                    } else {
                        //Set the service context and cache
                        ((ContextSensitiveService)service).setServiceContext(sc);
                        sc.addService(name, service);
                    }
                }
                if(service instanceof ContextSensitiveSingletonService) {
                    if(sc.getIdentity() == null ||
                       sc.getIdentity().getIdentity() == null) {
                        throw new ServiceException(
                                "Service <" + name + "> requires a valid ServiceContext because it implements " +
                                "ContextSensitiveSingletonService");
                    } else {
                        ServiceContextProvider scp = new ServiceContextProviderStaticImpl(sc);
                        AuthorizationInterceptorProvider authzInterceptorProvider = (AuthorizationInterceptorProvider) sc;

                        //Set the service context and cache
                        ((ContextSensitiveSingletonService)service).configureContextSensitiveSingletonService(scp, authzInterceptorProvider);
                        sc.addService(name, service);
                    }
                }
                return service;
            }
        }
        catch (ServiceException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new ServiceException("Unable to instantiate service <" + name + ">", ex);
        }
    }

    public <T extends ContextSensitiveSingletonService> T acquire(Class<T> targetService, ServiceContextProvider scp, AuthorizationInterceptorProvider authzInterceptorProvider) throws ServiceException {
        try {
            ServiceInfo serviceInfo = getServiceInfo(targetService);
            @SuppressWarnings("unchecked")
            T service = (T) instantiateService(serviceInfo, authzInterceptorProvider);
            service.configureContextSensitiveSingletonService(scp, authzInterceptorProvider);
            return service;
        }
        catch (ServiceException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new ServiceException("Unable to instantiate service <" + targetService.getName() + ">", ex);
        }
    }

    private static String getInterfaceNameOrNull(ServiceInfo info) {
        return ((info == null) || (info.getConfig() == null)) ? null : info.getConfig().getInterfaceName();
    }

    private void set(Map<String, ServiceInfo> newServices) {
        // build new class name map for our new services
        Map<String, ServiceInfo> servicesByInterfaceClassNamePrepare = new HashMap<String, ServiceInfo>();
        for (ServiceInfo info : newServices.values()) {
            String serviceInterfaceName = getInterfaceNameOrNull(info);
            if (serviceInterfaceName != null) {
                servicesByInterfaceClassNamePrepare.put(serviceInterfaceName, info);
            }
        }

        // remove any old services that no longer exist
        Set<String> existing = new HashSet<String>(this.services.keySet());
        Set<String> proposed = newServices.keySet();
        existing.removeAll(proposed);
        for (String removedKey : existing) {
            remove(removedKey);
        }

        // publish the new services
        this.services.putAll(newServices);
        this.servicesByInterfaceClassName.putAll(servicesByInterfaceClassNamePrepare);
    }

    private ServiceInfo remove(String serviceName) {
        ServiceInfo serviceInfo = services.get(serviceName);
        if (serviceInfo != null) {
            String serviceInterfaceName = getInterfaceNameOrNull(serviceInfo);
            if (serviceInterfaceName != null) {
                servicesByInterfaceClassName.remove(serviceInterfaceName);
            }
            services.remove(serviceName);
        }
        return serviceInfo;
    }

    public ServiceInfo getServiceInfo(String serviceName) {
        // check raw services first
        ServiceInfo serviceInfo = services.get(serviceName);
        if (serviceInfo != null) {
            return serviceInfo;
        }

        String msg = ERRORED_ON_SERVICES.get(serviceName);
        if (msg == null) {
            // No stack trace is logged here; callers may catch this exception and ignore it.
            msg = "Service <" + serviceName + "> not found";
            ERRORED_ON_SERVICES.put(serviceName, msg);

            LOG.error(msg);

            if (!ERROR_LISTED_SERVICES) {
                ERROR_LISTED_SERVICES = true;

                // list valid services
                StringBuilder sb = new StringBuilder();
                boolean init = true;
                for (String service : services.keySet()) {
                    if (init) {
                        init = false;
                    }
                    else {
                        sb.append(',');
                    }
                    sb.append(service);
                }

                LOG.error("Valid services: " + sb);
            }
        }

        throw new UnsupportedServiceException(msg);
    }

    ServiceInfo getServiceInfo(Class<?> serviceInterface) {
        String serviceInterfaceClassName = serviceInterface.getName();

        // look up by interface class name
        ServiceInfo serviceInfo = servicesByInterfaceClassName.get(serviceInterfaceClassName);
        if (serviceInfo != null) {
            return serviceInfo;
        }

        throw new UnsupportedServiceException("Service <" + serviceInterfaceClassName + "> not found");
    }

    private Object instantiateService(String serviceName, AuthorizationInterceptorProvider authzInterceptorProvider) {
        ServiceInfo serviceInfo = getServiceInfo(serviceName);
        try {
            return instantiateService(serviceInfo, authzInterceptorProvider);
        }
        catch (Exception ex) {
            throw new ServiceException("Unable to instantiate service <" + serviceName + "> (" + serviceInfo + ")", ex);
        }
    }

    private Object instantiateService(ServiceInfo serviceInfo, AuthorizationInterceptorProvider authzInterceptorProvider) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException {
        boolean singleton = serviceInfo.getConfig().getSingleton();
        Object service = serviceInfo.getSingletonInstance();

        if (singleton && (service != null)) {
            return service;
        }
        else {
            Object[] params = serviceInfo.getFunctionParameters();

            Class<?> factoryClass = serviceInfo.getFactoryClass();

            if (factoryClass != null) {
                Method factoryMethod = serviceInfo.getFactoryMethod();

                // Factory could be static or instance based
                if (Modifier.isStatic(factoryMethod.getModifiers())) {
                    service = factoryMethod.invoke(null, params);
                }
                else {
                    // Try grabbing the factory instance. If successful, invoke the factory method on it
                    try {
                        Object factoryInstance = getInstance(factoryClass);
                        service = factoryMethod.invoke(factoryInstance, params);
                    }
                    catch (InstantiationException ex) {
                        LOG.error(ex, ex);
                        throw new InstantiationException("Could not instantiate factory class " + factoryClass);
                    }
                }
            }
            else {
                // No factory, just get the constructor and instantiate our class
                Constructor<?> constructor = serviceInfo.getConstructor();

                /**
                 * Set up parms (if any) and build the new object using the constructor
                 */
                service = constructor.newInstance(params);
            }

            // Fill in our properties, if any
            serviceInfo.populateProperties(service);

            // Wrap in an authorization proxy, which will check if the methods can be called in the current context.
            service = wrapInAuthzProxy(serviceInfo, service, authzInterceptorProvider);

            if (singleton) {
                serviceInfo.setSingletonInstance(service);
            }

            return service;
        }
    }

    /**
     * Wraps a service implementation object with a {@link ServiceInvocationHandler},
     * which will invoke the authorization interceptor as needed.
     * @return the wrapped object, or the original object if it is already a proxy or a ConnectionManager,
     *         or if there is no authorization interceptor provider.
     */
    private Object wrapInAuthzProxy(ServiceInfo serviceInfo, Object serviceImpl, AuthorizationInterceptorProvider authzInterceptorProvider) {
        if (authzInterceptorProvider == null) {
            return serviceImpl;
        }
        if (Proxy.isProxyClass(serviceImpl.getClass()) || (serviceImpl instanceof ConnectionManager)) {
            // Don't re-proxy an existing proxy and don't wrap the ConnectionManager
            return serviceImpl;
        }

        Class<?> serviceInterface = serviceInfo.getServiceInterface();
        if (serviceInterface == null) {
            throw new IllegalStateException("Cannot attach authorization proxy, because the service interface " +
                    "cannot be determined. serviceImpl=" + serviceImpl.getClass().getName() + ", " + serviceInfo);
        }

        // Interface list to proxy: serviceInterface + all the impl's interfaces.
        // This keeps the impl's other interfaces, such as those of context-sensitive services, reachable.
        Class<?>[] implInterfaces = serviceImpl.getClass().getInterfaces();
        Set<Class<?>> proxyInterfaces = new HashSet<Class<?>>();
        proxyInterfaces.add(serviceInterface);
        proxyInterfaces.addAll(Arrays.asList(implInterfaces));
        
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Wrapping service impl in authorization proxy. interfaces=" +
                        proxyInterfaces + ", impl=" + serviceImpl.getClass().getName() + ", " + serviceInfo);
            }
            // note that this list must have unique classes, and there may be duplicates in the implInterfaces
            Class<?>[] proxyInterfacesArr = proxyInterfaces.toArray(new Class[proxyInterfaces.size()]);
            MethodInterceptor authzInterceptor = authzInterceptorProvider.getAuthorizationInterceptor("java-service", serviceInterface);
            InvocationHandler ih = new ServiceInvocationHandler(serviceInterface, serviceImpl, authzInterceptor);
            return Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    proxyInterfacesArr,
                    ih);
        }
        catch (Exception ex) {
            throw new IllegalStateException("Cannot attach authorization proxy. interfaces=" +
                    proxyInterfaces + ", impl=" + serviceImpl.getClass().getName() + ", " + serviceInfo, ex);
        }
        
    }

    /**
     * Invokes a service method.
     * This performs authorization checks, based on the {@link MethodInterceptor} wrapped
     * by this object instance, before delegating to the actual service implementation class.
     */
    public static class ServiceInvocationHandler implements InvocationHandler {
        private final Class<?> serviceInterface;
        private final Object serviceImpl;
        private final MethodInterceptor authzInterceptor;

        public ServiceInvocationHandler(Class<?> serviceInterface, Object serviceImpl, MethodInterceptor authzInterceptor) {
            this.serviceInterface = serviceInterface;
            this.serviceImpl = serviceImpl;
            this.authzInterceptor = authzInterceptor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            MethodInvocation invocation = new MethodInvocationReflectionImpl(serviceImpl, method, args);

            // there are some methods in services that are part of the infrastructure,
            // and thus should not be authorization checked
            if (ContextSensitiveService.SET_SERVICE_CONTEXT_METHOD_NAME.equals(method.getName()) || ContextSensitiveSingletonService.CONFIGURE_METHOD_NAME.equals(method.getName())) {
                return invocation.proceed();
            }
            return authzInterceptor.invoke(invocation);
        }

        public Class<?> getServiceInterface() {
            return serviceInterface;
        }

        public Object getServiceImpl() {
            return serviceImpl;
        }
    }

    public void release(ReleasableService service) {
        service.release();
    }

    public String[] getServiceNames() {
        return services.keySet().toArray(new String[0]);
    }
}
