/*
 * Routes each call made on a dynamic proxy to one of three places: handlers that set up the
 * service context, a matching method on a Java component object, or a remote engine request built
 * from the method's signature. For each Method, getCachedHandler builds a CachedHandler once and
 * stores it per instance. invoke then runs that handler, directly or through its authorization
 * interceptor. The fields scp and authzInterceptorProvider are filled by the setServiceContext or
 * configure calls. They must be set before a Java or unsharded engine handler is first built, and
 * before any engine call runs. Whether an engine call is a write call is read from a static field
 * on the proxy class and cached in a map shared by all instances.
 */
package com.torneno.kougar.services;

import com.appian.komodo.api.EngineCredentials;
import com.appian.komodo.api.EngineRequest;
import com.torneno.i18n.LocaleRepository;
import com.torneno.kougar.driver.KougarConnection;
import com.torneno.kougar.driver.KougarTimingUtils;
import com.torneno.kougar.mapper.Mapper;
import com.torneno.kougar.mapper.parameters.ParameterPreparer;
import com.torneno.kougar.mapper.parameters.annotations.ConvertWith;
import com.torneno.kougar.mapper.parameters.annotations.ReturnAs;
import com.torneno.services.AuthorizationInterceptorProvider;
import com.torneno.services.ContextSensitiveService;
import com.torneno.services.ContextSensitiveSingletonService;
import com.torneno.services.KougarServiceContext;
import com.torneno.services.Service;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.services.spring.ServiceContextProviderStaticImpl;
import com.torneno.util.JavaObjectMethodsUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Invokes appropriate methods based on whether a Java service exists or not.
 * If a java service does not exist, or if there is no matching method in the java service,
 * makes a kougar call to an internal Kougar service method.
 */
public class KougarServiceInvocationHandler implements InvocationHandler
{
    private static final Logger LOG = Logger.getLogger(KougarServiceInvocationHandler.class);

    /**
     * The logger name is the connection class name with "Timing" appended, so timing lines can be
     * switched on apart from LOG; the constant is public, so the same name can be used outside
     * this class.
     */
    public static final String TIMING_LOG_NAME = KougarConnection.class.getName()+"Timing";
    private static final Logger TIMING_LOG = Logger.getLogger(TIMING_LOG_NAME);

    /**
     * Static and keyed only by Method, so the flag is shared by every handler instance; the first
     * class checked for a Method decides the value that all later lookups return.
     */
    private static final ConcurrentHashMap<Method,Boolean> writeCallCache = new ConcurrentHashMap<Method,Boolean>();

    /*
     * Calls to setServiceContext and configureContextSensitiveSingletonService on the proxy are
     * handled here and passed on to the java service object and the internal kougar service.
     */
    protected static final Method SET_SERVICE_CONTEXT_METHOD = getSetServiceContextMethod();
    /**
     * Resolved once while the class initializes; if the lookup fails, the IllegalStateException
     * aborts class initialization, so the class cannot be used at all.
     */
    private static Method getSetServiceContextMethod()
    {
        try
        {
            return ContextSensitiveService.class.getMethod("setServiceContext", new Class[]{ ServiceContext.class });
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to find the method \"setServiceContext\" on "+  ContextSensitiveService.class.getName(), e);
        }
    }
    protected static final Method CONFIGURE_METHOD = getConfigureMethod();
    private static Method getConfigureMethod()
    {   
        try
        {
            // Both parameter types must match exactly, or getMethod throws NoSuchMethodException
            // and class initialization fails.
            return ContextSensitiveSingletonService.class.getMethod("configureContextSensitiveSingletonService", new Class[]{ ServiceContextProvider.class, AuthorizationInterceptorProvider.class});
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to find the method \"configureContextSensitiveSingletonService\" on "+  ContextSensitiveSingletonService.class.getName(), e);
        }
    }
    
    
    
    /**
     * Service context provider is needed for getting the current service context for singletons.
     * For non-singletons, it can be null until setServiceContext is called.
     */
    private ServiceContextProvider scp;
    
    /**
     * Authorization Interceptor Provider, which needs to be the same object as the service context
     * in order to work for non-singletons..
     */
    private AuthorizationInterceptorProvider authzInterceptorProvider;
    
    /**
     * Serves both as the target passed when looking up authorization interceptors and as the class
     * searched for the "$UPDATES" flag fields.
     */
    private final Class<?> proxyClass;
        
    private final KougarConnection connection;
    /**
     * Supplies the engine id, interface name and topology name for each request, and is the key
     * used to obtain credentials.
     */
    private final ServiceConnection svcConn;
    
    /**
     * Topology name of the engine the service calls.
     */
    private final String connectionId;
    private final Class<?> javaServiceClass;
    /**
     * May be null; then every non-setup method goes to the engine, and the setup handlers pass
     * nothing on to either service.
     */
    private final HybridServiceJavaComponent javaServiceObject;
    private final Service internalKougarService;
    /**
     * Asked anew on each engine call, and its result is handed to
     * EngineRequestTelemetry.startCall, so the consumer can differ from call to call.
     */
    private final Supplier<Optional<Consumer<EngineRequestTelemetry>>> monitoringCallback;
    
    public KougarServiceInvocationHandler(Class<?> proxyClass, KougarConnection connection, ServiceConnection svcConn, Class<?> javaServiceClass, HybridServiceJavaComponent javaServiceObject, Service internalKougarService,
            Supplier<Optional<Consumer<EngineRequestTelemetry>>> monitoringCallback)
    {
        this.proxyClass = proxyClass;
        this.connection = connection;
        this.svcConn = svcConn;
        // Computed once; it is used in the engine authorization name and in every timing line.
        this.connectionId = svcConn.getEngineId().toTopologyName();
        this.javaServiceClass = javaServiceClass;
        this.javaServiceObject = javaServiceObject;
        this.internalKougarService = internalKougarService;
        this.monitoringCallback = monitoringCallback;
    }
    
    /**
     * Filled by get-then-put without locking, so concurrent first calls may each build a handler
     * for the same method; the later put replaces the earlier one.
     */
    private final ConcurrentMap<Method,CachedHandler> handlers = new ConcurrentHashMap<Method,CachedHandler>();
    
    /**
     * There's a lot that you can do once in getCachedHandler(Method) so that you don't have to repeatedly do it in invoke(...).
     * Create a Handler object to simplify that.
     */
    interface CachedHandler
    {
        Object invoke(Object[] args) throws Throwable;
        /**
         * A null return means invoke runs the handler with no authorization step.
         */
        MethodInterceptor getAuthorizationInterceptor(); 
    }
    
    class JavaInvocationHandler implements CachedHandler
    {
        private final Method javaMethod;
        private final MethodInterceptor authzInterceptor;
        /**
         * Reads authzInterceptorProvider during construction, so a context must already be set;
         * the interceptor is then fixed for as long as this cached handler lives.
         */
        public JavaInvocationHandler(Method javaMethod)
        {
            this.javaMethod = javaMethod;
            
            // Java service methods of a hybrid service are authorized as "hybrid-service"
            this.authzInterceptor = authzInterceptorProvider.getAuthorizationInterceptor("hybrid-service", proxyClass);
        }
        
        public Object invoke(Object[] args) throws Throwable
        {
            try
            {
                return javaMethod.invoke(javaServiceObject, args);
            }
            catch (InvocationTargetException e)
            {
                // Unwraps the reflection wrapper so callers see the component's own exception;
                // other reflection errors propagate unchanged.
                throw e.getCause();
            }
        }

        public MethodInterceptor getAuthorizationInterceptor()
        {
            return authzInterceptor;
        }
    }
    
    /**
     * Turns one proxied method into an engine request, using the parameter types, write flag,
     * return type and exception types fixed when the handler was built.
     */
    class KInvocationHandler implements CachedHandler
    {
        private final String methodName;
        private final Class[] paramTypes;
        private final boolean updateFlag;
        private final Class returnType;
        private final Class[] exceptionTypes;
        private final MethodInterceptor authzInterceptor;

        /**
         * A method named "Foo$bar" is sent to the engine as function "Foo.bar".
         */
        public KInvocationHandler(String methodName, Class[] paramTypes, boolean updateFlag, Class returnType, Class[] exceptionTypes)
        {
            // Inner classes use a $ rather than a . in the name, we change it
            methodName = methodName.replace('$', '.');
            this.methodName = methodName;
            this.paramTypes = paramTypes;
            this.updateFlag = updateFlag;
            this.returnType = returnType;
            this.exceptionTypes = exceptionTypes;
            // Engine ids that carry a shard get no interceptor, so those calls skip authorization;
            // otherwise the interceptor is looked up under "k-service-" plus the connection id.
            this.authzInterceptor = svcConn.getEngineId().getShard().isPresent() ? null : authzInterceptorProvider.getAuthorizationInterceptor("k-service-" + connectionId, proxyClass);
        }
        
        @SuppressWarnings("unchecked")
        public Object invoke(Object[] args) throws Throwable
        {
            // Requires scp to be set by a setup call; the cast fails with ClassCastException for a
            // context that is not a KougarServiceContext.
            ServiceContext sc = scp.get();
            KougarServiceContext ksc = (KougarServiceContext) sc;
            
            // Null when the context has no identity; it is used only in log lines.
            String username = sc.getIdentity()!=null?sc.getIdentity().getIdentity():null;
            
            EngineCredentials engineCredentials;
            // Started before credentials are obtained, so a credential failure is also reported to
            // the telemetry.
            EngineRequestTelemetry.Tracker tracker = EngineRequestTelemetry.startCall(monitoringCallback.get(), svcConn.getEngineId(), methodName, args);
            long start = System.nanoTime();
            // Kept apart from start because start is reset after each logging section.
            long credentialsStart = start;
            
            try
            {
                // On failure, the exception is recorded, timed and logged, then rethrown
                // unchanged.
                engineCredentials = ksc.getEngineCredentials(svcConn);
            }
            catch (Exception e)
            {
                tracker.credentialsFailed(System.nanoTime() - credentialsStart);
                // get timing information, but only when the logging level dictates
                if (TIMING_LOG.isInfoEnabled())
                {
                    long total = System.nanoTime() - start;
                    TIMING_LOG.info(KougarTimingUtils.timing(connectionId, methodName, null, null, "Obtain Credentials Failure", username, total));
                    
                    start = System.nanoTime();
                }
                
                LOG.error("Error getting credentials for "+username, e);
                throw e;
            }
            tracker.credentialsSucceeded(credentialsStart);
            
            // get timing information, but only when the logging level dictates
            if (TIMING_LOG.isDebugEnabled())
            {
                // Measures only the credential step, because start was last set at entry.
                long total = System.nanoTime() - start;
                TIMING_LOG.debug(KougarTimingUtils.timing(connectionId, methodName, null, null, "Obtain Credentials", username, total));
                
                start = System.nanoTime();
            }
            
            // get timing information, but only when the logging level dictates
            if (TIMING_LOG.isTraceEnabled())
            {
                // Logs each argument numbered from one; two args give "Param (1/2) = …" and "Param
                // (2/2) = …".
                if (args != null && args.length > 0)
                {
                    for (int param = 0; param < args.length; param++)
                    {
                        String message = new StringBuilder().append("Param (").append(param+1).append("/").append(args.length).append(") = ").append(stringOf(args[param])).toString();
                        TIMING_LOG.trace(KougarTimingUtils.timing(connectionId, methodName, null, null, message, username, 0));
                    }
                }
                
                // Reset so the following parameter-conversion time excludes the trace logging.
                start = System.nanoTime();
            }
            
            // Starts as null so the catch below can report a failure even when parameter
            // preparation or the builder throws first.
            EngineRequest engineRequest = null;
            Object result;
            try
            {
                long prepareStart = System.nanoTime();
                // A missing locale becomes locale id "", and an engine id without a shard sends a
                // null shard; migration is always false here.
                engineRequest = EngineRequest.builder().setCredentials(engineCredentials).setFunctionName(methodName)
                    .setParams(ParameterPreparer.prepareParameters(paramTypes, args)).setUpdateFlag(updateFlag)
                    .setLocaleId(sc.getLocale() == null ? "" : LocaleRepository.getLocaleId(sc.getLocale()))
                    .setTimeZone(sc.getTimeZone()).setIsForMigration(false).setInterfaceName(svcConn.getInterfaceName())
                    .setEngineTopologyName(svcConn.getEngineTopologyName()).setShard(svcConn.getEngineId().getShard().orElse(null))
                    .clientRequest();
                // Receives elapsed nanoseconds for building the request.
                tracker.parametersPrepared(System.nanoTime() - prepareStart);
            
                // get timing information, but only when the logging level dictates
                if (TIMING_LOG.isDebugEnabled())
                {
                    long total = System.nanoTime() - start;
                    TIMING_LOG.debug(KougarTimingUtils.timing(connectionId, methodName, null, null, "Convert Parameters", username, total));
                }
            
                tracker.markClassicCallStart();
                // Performs the call and maps the reply, given the declared return and exception
                // types and the tracker.
                result = Mapper.request(connection, svcConn, returnType, exceptionTypes, engineRequest, tracker);
            }
            catch (Throwable t)
            {
                // Any Throwable, including one from parameter preparation, is recorded and
                // rethrown as is.
                tracker.callFailed(engineRequest, t);
                throw t;
            }
            // Reached only when Mapper.request returned normally.
            tracker.callSucceeded(engineRequest);
            
            if (TIMING_LOG.isTraceEnabled())
            {
                String message = new StringBuilder().append("Return = ").append(stringOf(result)).toString();
                TIMING_LOG.trace(KougarTimingUtils.timing(connectionId, methodName, null, null, message, username, 0));
            }

            return result;
        }

        public MethodInterceptor getAuthorizationInterceptor()
        {
            return authzInterceptor;
        }

    }
    
    /**
     * Formats values for trace lines: arrays go through ArrayUtils.toString, so int[]{1,2} gives
     * "{1,2}"; anything else is concatenated, so null gives "null". A failure while formatting an
     * array is swallowed, and the array is then concatenated instead.
     */
    private String stringOf(Object arg)
    { 
        try
        {
            if(arg != null && arg.getClass().isArray())
                return ArrayUtils.toString(arg);
        } catch (Throwable e) {}
        
        return arg+""; 
    } 
    
    
    /**
     * Wraps the given context in a static provider, so every later engine call uses this one
     * context; the context must also implement AuthorizationInterceptorProvider, or the cast
     * throws.
     */
    class SetServiceContextInvocationHandler implements CachedHandler
    {
        public Object invoke(Object[] args) throws Throwable
        {
            ServiceContext sc = (ServiceContext) args[0];
            KougarServiceInvocationHandler.this.scp = new ServiceContextProviderStaticImpl(sc);
            KougarServiceInvocationHandler.this.authzInterceptorProvider = (AuthorizationInterceptorProvider) sc;
            
            // pass the service context on to the java service object and the internal kougar service
            // if they are context sensitive; context sensitive singleton services get the scp object too.
            if(javaServiceObject != null)
            {
                // The internal service is handed the context only inside this block, so with no
                // Java object it is not configured here.
                if(javaServiceObject instanceof ContextSensitiveService) {
                    ((ContextSensitiveService)javaServiceObject).setServiceContext(sc);
                }
                
                if(internalKougarService instanceof ContextSensitiveService) {
                    ((ContextSensitiveService)internalKougarService).setServiceContext(sc);
                }
                
                // Singleton configuration receives the provider just built around this context,
                // not the caller's own provider.
                if(javaServiceObject instanceof ContextSensitiveSingletonService) {
                    ((ContextSensitiveSingletonService)javaServiceObject).configureContextSensitiveSingletonService(scp, authzInterceptorProvider);
                }
                
                if(internalKougarService instanceof ContextSensitiveSingletonService) {
                    ((ContextSensitiveSingletonService)internalKougarService).configureContextSensitiveSingletonService(scp, authzInterceptorProvider);
                }
            }
            
            // The proxy returns null to the caller.
            return null;
        }

        public MethodInterceptor getAuthorizationInterceptor()
        {
            // Setup calls run without authorization, which lets them run before any interceptor
            // provider exists.
            return null;
        }
    }
    
    /**
     * Takes the provider and interceptor provider straight from the arguments by cast; unlike the
     * context handler, it never calls setServiceContext on the components.
     */
    class ConfigureInvocationHandler implements CachedHandler
    {
        public Object invoke(Object[] args) throws Throwable
        {
            KougarServiceInvocationHandler.this.scp = (ServiceContextProvider) args[0];
            KougarServiceInvocationHandler.this.authzInterceptorProvider = (AuthorizationInterceptorProvider) args[1];
            
            if(javaServiceObject != null)
            {
                if(javaServiceObject instanceof ContextSensitiveSingletonService) {
                    ((ContextSensitiveSingletonService)javaServiceObject).configureContextSensitiveSingletonService(scp, authzInterceptorProvider);
                }
                
                if(internalKougarService instanceof ContextSensitiveSingletonService) {
                    ((ContextSensitiveSingletonService)internalKougarService).configureContextSensitiveSingletonService(scp, authzInterceptorProvider);
                }
            }
            
            return null;
        }

        public MethodInterceptor getAuthorizationInterceptor()
        {
            return null;
        }
    }
    
    /**
     * Adapts a cached handler to the MethodInvocation form, so the interceptor runs the real call
     * by calling proceed().
     */
    class KougarMethodInvocation implements MethodInvocation
    {
        private final CachedHandler handler;
        private final Method method;
        private final Object[] args;
        
        public KougarMethodInvocation(CachedHandler handler, Method method, Object[] args)
        {
            this.handler = handler;
            this.method = method;
            this.args = args;
        }
        
        public Object proceed() throws Throwable
        {
            return handler.invoke(args);
        }

        public Method getMethod()
        {
            return method;
        }

        public Object[] getArguments()
        {
            return args;
        }

        public Object getThis()
        {
            // There is no target object to expose, so an interceptor that asks for one gets an
            // exception.
            throw new UnsupportedOperationException();
        }

        public AccessibleObject getStaticPart()
        {
            // The interface Method stands as the static part.
            return method;
        }
        
    }
    
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // java.lang.Object methods are answered by this handler itself
        if (JavaObjectMethodsUtil.isJavaObjectMethod(method))
        {
            // Object methods are invoked on the handler instance, so their results describe this
            // handler rather than a service.
            return method.invoke(this, args);
        }
    
        // Built on the first call of each method and reused afterwards.
        CachedHandler handler = getCachedHandler(method);
        
        // go through the authorization interceptor when there is one
        MethodInterceptor authzInterceptor = handler.getAuthorizationInterceptor();
        if(authzInterceptor != null)
        {
            MethodInvocation invocation = new KougarMethodInvocation(handler, method, args);
            // The interceptor decides whether proceed() runs the handler at all.
            return authzInterceptor.invoke(invocation);
        }
        else
        {
            // No interceptor, no problem
            return handler.invoke(args);
        }
    }
    
    /**
     * Checks setup methods first, then a Java component method, and otherwise falls back to an
     * engine call; each result is cached under the interface Method.
     */
    private CachedHandler getCachedHandler(Method m)
    {
        CachedHandler handler = handlers.get(m);
        if(handler != null) {
            return handler;
        }
        
        // Method.equals compares declaring class, name and parameter types, so this matches only
        // the method declared by ContextSensitiveService.
        if(m.equals(SET_SERVICE_CONTEXT_METHOD))
        {
            handler = new SetServiceContextInvocationHandler();
            handlers.put(m, handler);
            return handler;
        }
        
        if(m.equals(CONFIGURE_METHOD))
        {
            handler = new ConfigureInvocationHandler();
            handlers.put(m, handler);
            return handler;
        }
        
        // Both the class and the object are needed; if either is null, every remaining method
        // becomes an engine call.
        if(javaServiceClass != null && javaServiceObject != null) 
        {
            Method javaMethod = null;
            
            // Check for a public method with parameter types as per the kougar method's argument list
            try
            {
                // Finds public methods, inherited ones included, whose parameter types match
                // exactly.
                javaMethod = javaServiceClass.getMethod(m.getName(), m.getParameterTypes());
            }
            catch (NoSuchMethodException e)
            {
                // If it doesn't exist, try methods declared by the class itself
                try
                {
                    // Covers non-public methods declared on the class itself, but not those of its
                    // superclasses; setAccessible allows them to be invoked.
                    javaMethod = javaServiceClass.getDeclaredMethod(m.getName(), m.getParameterTypes());
                    javaMethod.setAccessible(true);
                }
                catch (NoSuchMethodException e1)
                {
                    // not found
                }
            }
    
            // Once a Java method is cached, later calls never fall back to the engine, even when
            // the Java method throws.
            if(javaMethod != null)
            {
                if(LOG.isDebugEnabled()) 
                {
                    LOG.debug("Found Java method: " + javaMethod);
                }
                handler = new JavaInvocationHandler(javaMethod);
                
                handlers.put(m, handler);
                return handler;
            }
            else
            {
                LOG.debug("Java method not found; will call Kougar method");
            }
        }
        /*
         * if we got here, we're not *calling* the java object, *for whatever reason*,
         * looks like we should be calling the kougar service method
         */
        Class[] parameterTypes = m.getParameterTypes();
        
        // getParameterTypes returns a new array, so overwriting entries below leaves the Method
        // itself unchanged.
        Annotation[][] parameterAnnotations = m.getParameterAnnotations();
        
        // A parameter annotated @ConvertWith(X.class) is prepared as type X instead of its
        // declared type.
        for (int param = 0; param < parameterAnnotations.length; param++)
        {
            Annotation[] annotations = parameterAnnotations[param];
            for (Annotation annotation : annotations)
            {
                if(annotation instanceof ConvertWith) 
                {
                    ConvertWith convertWith = (ConvertWith) annotation;
                    parameterTypes[param] = convertWith.value();
                }
            }
        }
        // The return type given to Mapper.request is the declared one, unless @ReturnAs names
        // another.
        Class returnType = m.getReturnType();
        
        // Override return type if there is a @ReturnAs annotation
        Annotation returnAnnotation = m.getAnnotation(ReturnAs.class);
        if( null != returnAnnotation )
        {
            ReturnAs returnAs = (ReturnAs)returnAnnotation ;
            if ( null != returnAs.value() )
            {
                returnType = returnAs.value() ;
            }
        }
                
        // The write flag is looked up on the proxy class rather than on the interface that
        // declares the method.
        handler = new KInvocationHandler(m.getName(), parameterTypes, isWriteCall(proxyClass, m), returnType, m.getExceptionTypes());
        handlers.put(m, handler);
        return handler;
    }
    
    /**
     * Reads the static boolean field named after the method with an "$UPDATES" suffix.
     * When the field cannot be read the call is treated as a write call.
     */
    private boolean isWriteCall(Class<?> c, Method m)
    {
        // Serves the cached flag when present; otherwise it reads the field once and stores the
        // result.
        Boolean writeCall = writeCallCache.get(m);
        if(writeCall == null)
        {
            try
            {
                // A method "save" is read from the public field "save$UPDATES"; getField sees only
                // public fields, inherited ones included.
                Field field = c.getField(m.getName()+"$UPDATES");
                field.setAccessible(true);
                // The null target requires a static field; an instance field throws
                // NullPointerException and a non-boolean field throws IllegalArgumentException,
                // both caught below.
                writeCall = field.getBoolean(null);
            }
            catch (SecurityException e)
            {
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("Could not access the <" + m.getName() + "$UPDATES> field in the class: " + c, e);
                }
            }
            catch (IllegalAccessException e)
            {
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("Could not access the <" + m.getName() + "$UPDATES> field in the class: " + c, e);
                }
            }
            catch (NoSuchFieldException e)
            {
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("<" + m.getName() + "$UPDATES> field does not exist in the class: " + c, e);
                }
            }
            catch (NullPointerException e)
            {
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("Non-static <" + m.getName() + "$UPDATES> field in the class: " + c, e);
                }
            }
            catch (IllegalArgumentException e)
            {
                // field is not a boolean; fall back to the default
            }
    
            // Any failure above leaves writeCall null, so the call is treated as a write call.
            if(writeCall == null) // default behavior if field is not found
            {
                writeCall = Boolean.TRUE;
            }
            
            // putIfAbsent makes racing threads return the first stored value rather than their
            // own.
            Boolean previousWriteCall = writeCallCache.putIfAbsent(m, writeCall);
            if(previousWriteCall != null)
            {
                return previousWriteCall;
            }
        }
        return writeCall;
    }

    public KougarConnection getConnection()
    {
        return connection;
    }

    public Service getInternalKougarService()
    {
        return internalKougarService;
    }

    public Class<?> getJavaServiceClass()
    {
        return javaServiceClass;
    }

    public HybridServiceJavaComponent getJavaServiceObject()
    {
        return javaServiceObject;
    }

    /**
     * Returns the proxy class passed to the constructor.
     */
    public Class<?> getProxyInfo()
    {
        return proxyClass;
    }

    protected ServiceContextProvider getServiceContextProvider() 
    {
        // Null until a setup call has set a provider.
        return scp;
    }
    
    
}
