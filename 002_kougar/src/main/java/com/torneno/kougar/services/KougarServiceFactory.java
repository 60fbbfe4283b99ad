/*
 * Builds dynamic-proxy instances of a service interface named by class name, each driven by an
 * invocation handler bound to a connection from a named connection manager. Proxy constructors are
 * cached per interface name, and the way to instantiate each Java component class is cached per
 * class; both caches are static maps shared by every factory instance. When a Java implementation
 * class is named, it must implement HybridServiceJavaComponent. It is instantiated through a
 * static getInstance or a public no-argument constructor and handed a plain proxy for the same
 * interface, and both are then passed to the handler.
 */
package com.torneno.kougar.services;

import com.torneno.kougar.driver.ConnectionManager;
import com.torneno.kougar.driver.KougarConnection;
import com.torneno.services.Service;
import com.torneno.services.ServiceManager;
import com.torneno.services.exceptions.UnsupportedServiceException;
import com.torneno.util.ClassLoaderUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Factory to make instances of kougar services.
 */
public class KougarServiceFactory 
{
  private static final Logger LOG = Logger.getLogger(KougarServiceFactory.class);

  /**
   * Manager id used by the two-argument getKougarService overload; it is looked up through the
   * primary ServiceManager.
   */
  public static final String DEFAULT_CONNECTION_MANAGER = "connection-manager";

  /**
   * Keyed by interface class name; failed lookups are never stored, so a name that cannot be
   * proxied is retried on each call.
   */
  private static final ConcurrentHashMap<String, ProxyInfo> proxyInfoCache = new ConcurrentHashMap<String, ProxyInfo>();
  /**
   * Holds, per class, the instantiation strategy that last worked or failed, so the reflective
   * lookup of getInstance and constructors runs once per class.
   */
  private static final ConcurrentHashMap<Class,ClassInstantiator> classInstantiators = new ConcurrentHashMap<Class,ClassInstantiator>();
  
  protected final Class<?> loadClassFromClasspath(String className_) throws ClassNotFoundException
  {
    // A null name means no Java component was requested, and the caller relies on null flowing
    // through getClassInstance.
    if(className_==null) 
      return null;
  
    return ClassLoaderUtils.loadClassFromClasspath(className_);
  }
  
  /**
   * Gets an instance of the given class either through its 
   *  getInstance or default constructor.
   */
  protected final Object getClassInstance(Class<?> class__) throws SecurityException, ReflectiveOperationException
  {
    if(class__==null)
      return null;
    
    // Two threads may both miss here and build instantiators; the later put simply replaces the
    // earlier, equivalent one.
    ClassInstantiator classInstantiator = classInstantiators.get(class__);
    if(classInstantiator==null) {
      try {
        // Throws NoSuchMethodException when there is no declared no-argument getInstance or when
        // it is not static, so either case falls back to the constructor.
        classInstantiator = new ClassInstantiatorGetInstance(class__);
      } catch (NoSuchMethodException e) {
        try {
          classInstantiator = new ClassInstantiatorEmptyConstructor(class__);
        } catch (NoSuchMethodException _e) {
          // Wrapping the failure instead of throwing caches it, so later calls for this class fail
          // at once without repeating the lookup.
          classInstantiator = new ClassInstantiatorReflectiveOperationException(_e);
        } catch (SecurityException _e) {
          classInstantiator = new ClassInstantiatorSecurityException(_e);
        }            
      } catch (SecurityException e) {
        try {
          classInstantiator = new ClassInstantiatorEmptyConstructor(class__);
        } catch (NoSuchMethodException _e) {
          classInstantiator = new ClassInstantiatorReflectiveOperationException(_e);
        } catch (SecurityException _e) {
          classInstantiator = new ClassInstantiatorSecurityException(_e);
        }            
      }
      classInstantiators.put(class__, classInstantiator);                  
    }

    // Each failure moves one step down the chain getInstance, constructor, stored error, and the
    // stored-error instantiators return null from next, so the loop ends. A SecurityException from
    // getInstance is not a ReflectiveOperationException and leaves the method directly.
    while(true) {
      try {
        return classInstantiator.getInstance();
      } catch(ReflectiveOperationException _e) {
        try {
          // For example, a getInstance that throws wraps it in InvocationTargetException, and next
          // switches to the public no-argument constructor. If that class has none, the
          // NoSuchMethodException is caught below and wrapped.
          classInstantiator = classInstantiator.next(_e);
        } catch (ReflectiveOperationException __e) {
          classInstantiator = new ClassInstantiatorReflectiveOperationException(__e);
        } catch (SecurityException __e) {
          classInstantiator = new ClassInstantiatorSecurityException(__e);
        }            
        if(classInstantiator != null) {
          // The demoted instantiator replaces the cached one, so one failure of getInstance makes
          // every later call for this class use the fallback.
          classInstantiators.put(class__, classInstantiator);          
          continue;
        }
        //Unsupported -- must be throwing exception
        LOG.warn("Class "+class__+" could not be instantiated.", _e);
        // Reached only from a stored-error instantiator, so _e is the cached failure it rethrew.
        throw _e;
      }
    }     
  }
    
  private interface ClassInstantiator { 
    public Object getInstance() throws ReflectiveOperationException, IllegalArgumentException;
    public ClassInstantiator next(ReflectiveOperationException e) throws NoSuchMethodException, SecurityException;
  }

  private static final class ClassInstantiatorGetInstance implements ClassInstantiator
  {
    private static final Class[] GET_INSTANCE_PARAMS = new Class[0];
    private static final Object[] INVOKE_GET_INSTANCE_PARAMS = new Object[0];

    private final Class class_;
    private final Method m;
    public ClassInstantiatorGetInstance(Class class__) throws NoSuchMethodException, SecurityException
    {
      class_ = class__;
      // getDeclaredMethod finds getInstance at any visibility, but m is never made accessible. A
      // non-public one makes invoke throw IllegalAccessException, which moves the chain on to the
      // constructor.
      m = class__.getDeclaredMethod("getInstance", GET_INSTANCE_PARAMS);
      if(!Modifier.isStatic(m.getModifiers())) {
        LOG.warn("Class "+class_+" has non-static getInstance method.  Using constructor.");
        throw new NoSuchMethodException();
      }
    }    
    
    public Object getInstance() throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
      return m.invoke(null, INVOKE_GET_INSTANCE_PARAMS);
    }
    
    public ClassInstantiator next(ReflectiveOperationException e) throws NoSuchMethodException, SecurityException
    {
      return new ClassInstantiatorEmptyConstructor(class_);            
    }
    
    public String toString()
    {
      return "[ClassInstantiatorGetInstance:"+class_+","+m+"]";
    }
  }

  private static final class ClassInstantiatorEmptyConstructor implements ClassInstantiator
  {
    private static final Class<?>[] EMPTY_CONSTRUCTOR_PARAMS = new Class[0];
    private static final Object[] EMPTY_CONSTRUCTOR_INVOKE_PARAMS = new Object[0];

    private final Constructor<?> constructor;
    public ClassInstantiatorEmptyConstructor(Class class__) throws NoSuchMethodException, SecurityException
    {
      // getConstructor only finds public constructors, so a class whose only no-argument
      // constructor is non-public ends in a NoSuchMethodException.
      constructor = class__.getConstructor(EMPTY_CONSTRUCTOR_PARAMS);
      constructor.setAccessible(true);
    }
    
    public Object getInstance() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
      return constructor.newInstance(EMPTY_CONSTRUCTOR_INVOKE_PARAMS);
    }
    
    /**
     * The failure of the constructor becomes the cached error, since there is no further strategy
     * to try.
     */
    public ClassInstantiator next(ReflectiveOperationException e)
    {
      return new ClassInstantiatorReflectiveOperationException(e);            
    }
    
    public String toString()
    {
      return "[ClassInstantiatorEmptyConstructor:"+constructor+"]";
    }
  }

  private static final class ClassInstantiatorReflectiveOperationException implements ClassInstantiator{

    private final ReflectiveOperationException e;
    public ClassInstantiatorReflectiveOperationException(ReflectiveOperationException e)
    {
      this.e = e;
    }
    
    public Object getInstance() throws ReflectiveOperationException
    {
      throw e;
    }
    
    /**
     * Null ends the retry loop in getClassInstance, which then rethrows the stored exception.
     */
    public ClassInstantiator next(ReflectiveOperationException _e)
    {
      return null;
    }
    
    public String toString()
    {
      return "[ClassInstantiatorReflectiveOperationException]";
    }
  }

  private static final class ClassInstantiatorSecurityException implements ClassInstantiator{

    private final SecurityException e;
    public ClassInstantiatorSecurityException(SecurityException e)
    {
      this.e = e;
    }
    
    public Object getInstance() throws SecurityException
    {
      throw e;
    }
    
    public ClassInstantiator next(ReflectiveOperationException _e)
    {
      return null;
    }
    
    public String toString()
    {
      return "[ClassInstantiatorSecurityException]";
    }
  }

  protected final ProxyInfo getProxyInfo(String className) 
  {
    ProxyInfo pi = proxyInfoCache.get(className);
    if (pi != null)
      return pi;

    // If not found, initialize and cache
    try 
    {
      // Cache class's constructor
      Class<?> c = ClassLoaderUtils.loadClassFromClasspath(className);
      // Proxy.getProxyClass needs c to be an interface; otherwise it throws
      // IllegalArgumentException, which the catch below turns into a null result.
      Class<?> pc = Proxy.getProxyClass(ClassLoaderUtils.getClassLoader(), c);

      pi = new ProxyInfo();
      pi.constructor = pc.getConstructor(new Class[] { InvocationHandler.class });
      pi.clazz = c;

      // the get/put ensures only one ProxyInfo instance gets cached
      ProxyInfo piExistingResult = proxyInfoCache.putIfAbsent(className, pi);

      // If another thread cached first, its ProxyInfo is returned and this one is discarded, so
      // every caller shares one constructor per name.
      if (piExistingResult == null)
        return pi;
      else
        return piExistingResult;

    } catch(Exception e) 
    {
      LOG.error("unexpected error: proxy class constructor not found", e);
      // Null tells getKougarService to raise UnsupportedServiceException carrying the manager and
      // connection ids.
      return null;
    }
  }
  
  protected final ConnectionManager getConnectionManager(String connectionManagerId_)
  {
    // The acquired service is cast unchecked, so an id naming another kind of service fails with
    // ClassCastException.
    return (ConnectionManager)ServiceManager.getPrimaryServiceManager().acquire(connectionManagerId_);
  }
  
  /**
   * Overridable, so subclasses can choose how a connection is obtained for a manager and
   * connection id.
   */
  protected KougarConnection getConnection(String connectionManagerId_,String connectionId_)
  {
    return getConnectionManager(connectionManagerId_).getConnection(connectionId_);
  }

  public final Object getKougarService(String connectionId_, String className_) throws Exception
  {
    return getKougarService(DEFAULT_CONNECTION_MANAGER, connectionId_, className_);
  }

  public final Object getKougarService(String kougarManagerId_, String connectionId_, String className_) throws Exception
  {
    return getKougarService(kougarManagerId_, connectionId_, className_, null);
  }
 
  public final Object getKougarService(String kougarManagerId_, String connectionId_, String className_, String javaImplClassName_) throws Exception
  {
    // Resolved before the Java class so an unknown interface fails before any component is
    // instantiated.
    ProxyInfo proxyInfo = getProxyInfo(className_);
    if(proxyInfo==null) {
      throw new UnsupportedServiceException("Cannot create kougar service for: " + className_ +
                                            " (kougarManagerId="+kougarManagerId_+", connectionId="+connectionId_+")");
    }
    
    /*
     * Support for hybrid services:
     *  get an instance of the java class for the service (if exists):
     *  and give that object access to the underlying implementation kougar service
     *  (first checking that the java object implements the required HybridServiceJavaComponent interface).
     * 
     * Then attach that java object (which now has access to the underlying implementation kougar service)
     * to the new kougar service handler instance so that the underlying module can store it and then later
     * call the required java methods or look up attributes.
     */
    
    //get the class...
    Class<?> javaServiceClass = loadClassFromClasspath(javaImplClassName_);
    
    //check for interface being implemented
    if((null!=javaServiceClass) && 
        (!HybridServiceJavaComponent.class.isAssignableFrom(javaServiceClass))) {
    	// Rejected before instantiation, which keeps the cast on the next line from failing.
    	throw new UnsupportedServiceException("Java class " + javaServiceClass +
                " does not implement HybridServiceJavaComponent" );
    }

    //instantiate it
    HybridServiceJavaComponent javaServiceObject = (HybridServiceJavaComponent)getClassInstance(javaServiceClass);
    
    // Stays null for non-hybrid services; the handler receives nulls for the Java class, object
    // and internal service.
    Service internalKougarService = null;
    // The recursive call passes no Java class name, so it yields a plain proxy for the same
    // interface and does not recurse again. The cast to Service only succeeds if that interface
    // extends Service.
    if (null!=javaServiceObject) {
      //create the underlying implementation kougar service...
      internalKougarService = (Service) getKougarService(kougarManagerId_, connectionId_, className_);

      //add that kougar service to the java object...
      javaServiceObject.setKougarService(internalKougarService);      
    }
    
    // Looked up after the optional internal service is built, so the outer proxy and the internal
    // one each get their own lookup of the same connection id.
    KougarConnection connection = getConnection(kougarManagerId_,connectionId_);
    
    //create the invocation handler for the java component and its underlying implementation kougar service...    
    InvocationHandler invocationHandler = createInvocationHandler(proxyInfo, connection, javaServiceClass, javaServiceObject, internalKougarService);

    //create the newly proxied kougar service...
    return proxyInfo.constructor.newInstance(new Object[] { invocationHandler });   
  }
  
  
  /**
   * Extension point: subclasses may return another handler, and getKougarService wraps whatever is
   * returned in the proxy.
   */
  protected InvocationHandler createInvocationHandler(ProxyInfo proxyInfo,               //info on the newly created proxy
                                                      KougarConnection connection,       //conn for generating call
                                                      Class<?> javaServiceClass,         //class of the java obj for hybrids
                                                      HybridServiceJavaComponent javaServiceObject, //java obj for hybrid services
                                                      Service internalKougarService      //underlying implementation kougar service
                                                      )
  {
    return new KougarServiceInvocationHandler(proxyInfo, connection, javaServiceClass, javaServiceObject, internalKougarService);
  }
}
