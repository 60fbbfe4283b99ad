/*
 * Builds dynamic proxies for service interfaces that are named by class name, and sends their
 * calls through an invocation handler tied to an engine connection, optionally together with a
 * Java component object. getKougarService loads and caches the interface class, then optionally
 * loads and instantiates a Java component class. It hands that component a plain internal proxy,
 * picks the connection from the service id, and wraps all of this in a
 * KougarServiceInvocationHandler. Instantiation uses a per-class chain of strategies: a static
 * no-arg getInstance, then a public no-arg constructor, then a stored exception. Each failure
 * moves the cached strategy one step along the chain. Both caches are static, so every factory
 * instance shares them.
 */
package com.torneno.kougar.services;

import com.appian.komodo.config.EngineId;
import com.torneno.kougar.driver.KougarConnection;
import com.torneno.naming.ServiceConnections;
import com.torneno.services.Service;
import com.torneno.services.exceptions.UnsupportedServiceException;
import com.torneno.util.ClassLoaderUtils;
import com.torneno.util.LazyFinalReference;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class KougarServiceFactory {
    private static final Logger LOG                    = Logger.getLogger(KougarServiceFactory.class);
    /**
     * Maps a class name to its loaded interface class; getProxyClass fills it with putIfAbsent so
     * that concurrent loads of one name all return the same Class.
     */
    private static final ConcurrentHashMap<String, Class<?>>         proxyClassCache       = new ConcurrentHashMap<String, Class<?>>();
    /**
     * Holds the current instantiation strategy for each class; a strategy that fails is replaced
     * here, so later calls start from the fallback instead of retrying the failed step.
     */
    private static final ConcurrentHashMap<Class, ClassInstantiator> classInstantiators    = new ConcurrentHashMap<Class, ClassInstantiator>();

    /**
     * The handler receives this as the method reference MONITORING_CALLBACK::get, so the callback
     * is read each time the handler asks for it, not when the handler is built.
     */
    public static final LazyFinalReference<Consumer<EngineRequestTelemetry>> MONITORING_CALLBACK = new LazyFinalReference<Consumer<EngineRequestTelemetry>>();

    /**
     * A null name gives null, which getKougarService reads as "no Java component".
     */
    protected final Class<?> loadClassFromClasspath(String className_) throws ClassNotFoundException {
        if(className_ == null) {
            return null;
        }
        return ClassLoaderUtils.loadClassFromClasspath(className_);
    }

    /**
     * A null class gives null. Otherwise this picks a first strategy: static getInstance if
     * usable, else the public no-arg constructor, else a strategy that only rethrows the lookup
     * error.
     */
    protected final Object getClassInstance(Class<?> class_) throws SecurityException, ReflectiveOperationException {
        if(class_ == null) {
            return null;
        }
        ClassInstantiator classInstantiator = classInstantiators.get(class_);
        if(classInstantiator == null) {
            try {
                // Throws NoSuchMethodException when getInstance is absent or not static, which
                // moves the choice on to the constructor.
                classInstantiator = new ClassInstantiatorGetInstance(class_);
            } catch (NoSuchMethodException|SecurityException e1) {
                try {
                    classInstantiator = new ClassInstantiatorEmptyConstructor(class_);
                } catch (NoSuchMethodException e) {
                    classInstantiator = new ClassInstantiatorReflectiveOperationException(e);
                } catch (SecurityException e) {
                    classInstantiator = new ClassInstantiatorSecurityException(e);
                }
            }
            // Uses put, not putIfAbsent, so two threads racing on the first call may each build a
            // strategy, and the later put wins.
            classInstantiators.put(class_, classInstantiator);
        }
        // Retries until an instance is returned or the chain ends. Example: getInstance throws
        // InvocationTargetException, so next gives the constructor strategy, which is cached and
        // tried. If that fails too, next stores its error in a terminal strategy, which rethrows
        // it on the following pass. Its next returns null, so the error is logged and thrown.
        while(true) {
            try {
                return classInstantiator.getInstance();
            } catch (ReflectiveOperationException e) {
                try {
                    // Building the next strategy can fail by itself, for example when no public
                    // no-arg constructor exists; that failure becomes a terminal strategy instead
                    // of escaping.
                    classInstantiator = classInstantiator.next(e);
                } catch (ReflectiveOperationException e1) {
                    classInstantiator = new ClassInstantiatorReflectiveOperationException(e1);
                } catch (SecurityException e1) {
                    classInstantiator = new ClassInstantiatorSecurityException(e1);
                }
                // Null means the chain has ended; e is the error from the strategy that just
                // failed.
                if(classInstantiator == null) {
                    LOG.warn("Class " + class_ + " could not be instantiated.", e);
                    throw e;
                } else {
                    classInstantiators.put(class_, classInstantiator);
                }
            }
        }
    }

    /**
     * getInstance makes an object or throws; next returns the fallback to use after the given
     * failure, or null when there is none.
     */
    private static interface ClassInstantiator {
        public Object getInstance() throws ReflectiveOperationException, IllegalArgumentException; // throws
                                                                         // registered
                                                                         // exception
                                                                         // or
                                                                         // IllegalArgumentException
        public ClassInstantiator next(ReflectiveOperationException e) throws NoSuchMethodException, SecurityException;
    }

    /**
     * Calls a no-arg getInstance declared on the class itself; it must be static because it is
     * invoked with a null target.
     */
    private static final class ClassInstantiatorGetInstance implements ClassInstantiator {

        private static final Class[]  GET_INSTANCE_PARAMS        = new Class[0];
        private static final Object[] INVOKE_GET_INSTANCE_PARAMS = new Object[0];
        private final Class           class_;
        private final Method          m;

        public ClassInstantiatorGetInstance(Class class_) throws NoSuchMethodException, SecurityException {
            this.class_ = class_;
            // getDeclaredMethod also finds non-public methods, but none is made accessible. An
            // inaccessible one therefore fails at invoke, and next then moves to the constructor.
            this.m = class_.getDeclaredMethod("getInstance", GET_INSTANCE_PARAMS);
            if (Modifier.isStatic(m.getModifiers()) == false) {
                LOG.warn("Class " + class_ + " has non-static getInstance method.  Using constructor.");
                throw new NoSuchMethodException();
            }
        }

        @Override
        public Object getInstance() throws // registered exceptions
                IllegalAccessException, IllegalArgumentException, InvocationTargetException {
            return m.invoke(null, INVOKE_GET_INSTANCE_PARAMS);
        }

        @Override
        public ClassInstantiator next(ReflectiveOperationException e) throws NoSuchMethodException, SecurityException {
            // Ignores the failure itself; any getInstance error leads to the constructor fallback.
            return new ClassInstantiatorEmptyConstructor(class_);
        }

        public String toString() {
            return "[ClassInstantiatorGetInstance:" + class_ + "," + m + "]";
        }
    }

    /**
     * Only a public no-arg constructor is found by getConstructor; setAccessible lets it be called
     * even when the class itself is not public.
     */
    private static final class ClassInstantiatorEmptyConstructor implements ClassInstantiator {
        private static final Class<?>[]  EMPTY_CONSTRUCTOR_PARAMS        = new Class[0];
        private static final Object[] EMPTY_CONSTRUCTOR_INVOKE_PARAMS = new Object[0];

        private final Constructor<?>          constructor;

        public ClassInstantiatorEmptyConstructor(Class class_) throws NoSuchMethodException, SecurityException {
            this.constructor = class_.getConstructor(EMPTY_CONSTRUCTOR_PARAMS);
            this.constructor.setAccessible(true);
        }

        @Override
        public Object getInstance() throws // registered exceptions
                InstantiationException, IllegalAccessException,
                IllegalArgumentException, InvocationTargetException {
            return constructor.newInstance(EMPTY_CONSTRUCTOR_INVOKE_PARAMS);
        }

        @Override
        public ClassInstantiator next(ReflectiveOperationException e) {
            return new ClassInstantiatorReflectiveOperationException(e);
        }

        public String toString() {
            return "[ClassInstantiatorEmptyConstructor:" + constructor + "]";    
        }
    }

    /**
     * Terminal strategy: it replays its stored exception on every call, and next returns null to
     * end the chain.
     */
    private static final class ClassInstantiatorReflectiveOperationException implements ClassInstantiator {

        private final ReflectiveOperationException e;

        public ClassInstantiatorReflectiveOperationException(ReflectiveOperationException e) {
            this.e = e;
        }

        @Override
        public Object getInstance() throws // registered exceptions
                ReflectiveOperationException {
            throw e;
        }

        @Override
        public ClassInstantiator next(ReflectiveOperationException e) {
            return null;
        }

        public String toString() {
            return "[ClassInstantiatorReflectiveOperationException]";    
        }
    }

    /**
     * SecurityException is unchecked and not caught by getClassInstance's
     * ReflectiveOperationException handler, so this strategy's exception escapes straight to the
     * caller on each call.
     */
    private static final class ClassInstantiatorSecurityException implements ClassInstantiator {

        private final SecurityException e;

        public ClassInstantiatorSecurityException(SecurityException e) {
            this.e = e;
        }

        @Override
        public Object getInstance() throws // registered exceptions
                SecurityException {
            throw e;
        }

        @Override
        public ClassInstantiator next(ReflectiveOperationException e) {
            return null;
        }

        public String toString() {
            return "[ClassInstantiatorSecurityException]";    
        }
    }

    /**
     * Returns null for a null name or any load failure; getKougarService turns that null into
     * UnsupportedServiceException. Failures are not cached, so each call loads again.
     */
    protected final Class<?> getProxyClass(String className) {
        if (className == null) {
            return null;
        }

        Class<?> proxyClass = proxyClassCache.get(className);
        if (proxyClass != null) {
            return proxyClass;
        }

        try {
            proxyClass = ClassLoaderUtils.loadClassFromClasspath(className);

            Class<?> currentProxyClass = proxyClassCache.putIfAbsent(className, proxyClass);
            if (currentProxyClass == null) {
                return proxyClass;
            } else {
                return currentProxyClass;
            }
        } catch (Exception e) {
            LOG.error("unexpected error: proxy class constructor not found", e);
            return null;
        }
    }

    /**
     * Protected so that subclasses can supply the connection for an engine id.
     */
    protected KougarConnection getConnection(EngineId id) {
        return ServiceConnections.getInstance().getConnectionManager().getConnection(id);
    }

    /**
     * Makes a service with no Java component.
     */
    public final Object getKougarService(String serviceId_, String className_) throws Exception {
        return getKougarService(serviceId_, className_, null);
    }

    public final Object getKougarService(String serviceId_, String className_, String javaImplClassName_) throws Exception {
        Class<?> proxyClass = getProxyClass(className_);

        if (proxyClass == null) {
            throw new UnsupportedServiceException("Cannot create kougar service for: " + className_ + ", serviceId=" + serviceId_ + ")");
        }

        Class<?> javaServiceClass = loadClassFromClasspath(javaImplClassName_);

        // A component class must implement HybridServiceJavaComponent, because the instance is
        // cast to it just below.
        if(javaServiceClass != null && !HybridServiceJavaComponent.class.isAssignableFrom(javaServiceClass)) {
            throw new UnsupportedServiceException("Java class " + javaServiceClass + " does not implement HybridServiceJavaComponent");
        }

        HybridServiceJavaComponent javaServiceObject = (HybridServiceJavaComponent) getClassInstance(javaServiceClass);
        Service internalKougarService = null;
        if(javaServiceObject != null) {
            // This recursive call has no implementation name, so the inner proxy gets no component
            // and the recursion stops there. The cast needs className_ to name a Service subtype.
            internalKougarService = (Service)getKougarService(serviceId_, className_);
            javaServiceObject.setKougarService(internalKougarService);
        }

        // The engine id parsed from the service id chooses which connection carries the calls.
        ServiceConnection svcConn  = ServiceConnection.from(serviceId_);
        KougarConnection connection = getConnection(svcConn.getEngineId());

        InvocationHandler invocationHandler = createInvocationHandler(proxyClass, connection, svcConn, javaServiceClass, javaServiceObject,
                internalKougarService);
        // The proxy implements only the loaded interface and is defined in the class loader that
        // ClassLoaderUtils provides.
        return Proxy.newProxyInstance(ClassLoaderUtils.getClassLoader(), new Class[] { proxyClass }, invocationHandler);
    }

    /**
     * Protected so that a subclass can replace the handler while keeping the setup done in
     * getKougarService.
     */
    protected InvocationHandler createInvocationHandler(Class<?> proxyClass, KougarConnection connection, 
            ServiceConnection svcConn, Class<?> javaServiceClass,
            HybridServiceJavaComponent javaServiceObject,
            Service internalKougarService) {
        return new KougarServiceInvocationHandler(proxyClass, connection, svcConn,
                javaServiceClass, javaServiceObject, internalKougarService, MONITORING_CALLBACK::get);
    }
}
