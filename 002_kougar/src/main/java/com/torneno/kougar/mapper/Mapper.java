/*
 * Sends request calls over a KougarConnection and turns their outcome into what the caller
 * expects: results go through ReturnPreparer, and failures go through prepareThrowable.
 * prepareThrowable maps a Signal to a configured exception class, using parseParameters to split
 * the signal message into a key and name=value pairs and replaceKeyValues to fill %name%
 * placeholders in the configured message. A read call failing with RedoAsWriteException is
 * reissued with the flag set to true through the same method. The remaining methods build
 * ServerInfo arrays from the connection's pools and block until the pools report ready.
 */
package com.torneno.kougar.mapper;

import com.torneno.kougar.driver.ConnectionManager;
import com.torneno.kougar.driver.KougarConnection;
import com.torneno.kougar.driver.KougarConnectionConfiguration;
import com.torneno.kougar.driver.PoolInfo;
import com.torneno.kougar.driver.ThrowableDescriptor;
import com.torneno.kougar.driver.exceptions.KougarException;
import com.torneno.kougar.driver.exceptions.RedoAsWriteException;
import com.torneno.kougar.driver.exceptions.Signal;
import com.torneno.kougar.driver.ipc.RequestCall;
import com.torneno.kougar.mapper.exceptions.UndeclaredException;
import com.torneno.kougar.mapper.returns.ReturnPreparer;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Mapper
{
  private static final String LOG_NAME = Mapper.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);
  private static final Logger TIMING_LOG = Logger.getLogger(KougarConnection.class.getName()+"Timing");
  /**
   * Captured once at class load, so enabling info logging later does not make waitForServer log.
   */
  private static final boolean infoEnabled = LOG.isInfoEnabled();

  // The time to wait for the server in case there's no primary server available!
  private static final int WAIT_FOR_SERVER = 5 * 1000; // in ms

  /**
   * Used only by the instance getServerInfo to resolve a connection id; every other method is
   * static.
   */
  private ConnectionManager _connectionManager;

  /**
   * Holder pairing one Exception with one result object; as a non-static inner class, each
   * instance needs an enclosing Mapper.
   */
  class SynchMethodCallBean {
	Exception ex = null;
	Object result = null;
	public SynchMethodCallBean() {
	  super();
	}
	public Exception getEx() {
	  return ex;
	}
	public Object getResult() {
	  return result;
	}
	public void setEx(Exception ex) {
	  this.ex = ex;
	}
	public void setResult(Object res) {
	  this.result = res;
	}
  }

  public Mapper(ConnectionManager connectionManager_)
  {
    _connectionManager = connectionManager_;
  }

  /**
   * Request call wrapped in timing logs and prepareReturn.
   * Returns the converted result of the call, or null for void return types.
   * A read call that signals RedoAsWriteException is repeated as a write call.
   * Thrown signals are mapped to the configured exceptions; undeclared checked
   * exceptions are wrapped in an UndeclaredException.
   */

  public static Object request(KougarConnection connection,
                               Class returnType,
                               Class[] exceptionTypes,
                               RequestCall requestCall) throws Exception
  {
    final boolean logTimings = TIMING_LOG.isDebugEnabled();
    final String functionName = requestCall.getFunctionName();
    Object returnValue;
    try
    {
      // Result conversion also sits inside this try, so a conversion failure goes through
      // prepareThrowable and the declared-type check just like a server failure.
      returnValue = connection.call(requestCall);
      if (returnType == void.class || returnType == java.lang.Void.class)
      {
        long total = -1;
        // A value returned for a void call is still passed to tryHandleResultWithTrackedChanges,
        // but the method returns null either way.
        if (returnValue != null)
        {
          long start = logTimings ? System.nanoTime() : 0;
          ReturnPreparer.getReturnConversionMap().tryHandleResultWithTrackedChanges(returnType,returnValue);
          total=(logTimings ? System.nanoTime() : 0) - start;
        }
        if (logTimings)
          TIMING_LOG.debug(KougarConnection.timing(connection.getConfiguration().getId(),
                                                   functionName,
                                                   null,
                                                   null,
                                                   "Convert Result of java.lang.Void",
                                                   requestCall.getIdentity(),
                                                   total));
        return null;
      }
      else
      {
        long start = 0;
        if (logTimings)
          start = System.nanoTime();
        // Non-void results are converted to returnType before being returned; timing covers only
        // this conversion.
        returnValue = ReturnPreparer.prepareReturn(returnType,returnValue);
        if (logTimings)
        {
          long total = System.nanoTime() - start;
          TIMING_LOG.debug(KougarConnection.timing(connection.getConfiguration().getId(),
                                                   functionName,
                                                   null,
                                                   null,
                                                   "Convert Result of "+returnType.getName(),
                                                   requestCall.getIdentity(),
                                                   total));
        }
        return returnValue;
      }
    }
    catch (Throwable e)
    {
      long start = 0;
      if (logTimings)
        start = System.nanoTime();
      // Gives back a configured exception when the throwable is a Signal with a matching entry,
      // otherwise the same object.
      Throwable throwable = prepareThrowable(connection.getConfiguration(),e);
      if (logTimings)
      {
        long total = System.nanoTime() - start;
        TIMING_LOG.debug(KougarConnection.timing(connection.getConfiguration().getId(),
                                                 functionName,
                                                 null,
                                                 null,
                                                 "Convert Throwable of "+throwable.getClass().getName(),
                                                 requestCall.getIdentity(),
                                                 total));
      }
      if (throwable != null)
      {
        if (throwable instanceof RedoAsWriteException)
        {
          // A call whose update flag is already set is not retried, which stops endless reissue.
          if (requestCall.isUpdateFlag())
          {
            throw new IllegalStateException(
                "Write call threw RedoAsWriteException: " + functionName, throwable);
          }
          // Rebuilt from the original's credentials, function name, parameters, locale and time
          // zone with the flag argument true, then sent through this same method so its result and
          // failures are handled identically.
          final RequestCall redoAsWriteRequest = new RequestCall(requestCall.getCredentials(), functionName,
                  requestCall.getParams(), true, requestCall.getLocaleId(),
                  requestCall.getTimeZoneId());
          return Mapper.request(connection,returnType,exceptionTypes,redoAsWriteRequest);
        }

        // Runtime exceptions and errors, mapped or not, leave here unchanged whatever
        // exceptionTypes declares.
        Mapper.throwUnchecked(throwable);
        Class throwableClass = throwable.getClass();
        // A checked throwable is rethrown as is only when a declared type is a supertype of it;
        // with null or empty exceptionTypes it is always wrapped. Example: declared {IOException},
        // a mapped FileNotFoundException is rethrown, while a mapped SQLException becomes an
        // UndeclaredException.
        if (null != exceptionTypes)
        {
          for (int i=0; i != exceptionTypes.length; ++i)
          {
            if (exceptionTypes[i].isAssignableFrom(throwableClass))
            {
              throw (Exception)throwable;
            }
          }
        }
        throw new UndeclaredException(throwable);
      }
      Mapper.throwUnchecked(e);
      throw new UndeclaredException(null, e);
    }
  }

  /**
   * Skips conversion and exception mapping: the raw value from the given host and port is returned
   * and KougarException propagates unchanged.
   */
  public static Object request(KougarConnection connection,
                               String host,
                               int port,
                               RequestCall requestCall) throws KougarException
  {
    return connection.call(host,port,requestCall);
  }

  private static void throwUnchecked(Throwable t)
  {
    if (t instanceof RuntimeException)
    {
      throw (RuntimeException) t;
    }
    if (t instanceof Error)
    {
      throw (Error) t;
    }
  }

  Object key = null;
  /**
   * Parameter list for getConstructor, selecting a constructor that takes a single String.
   */
  private static final Class[] ARRAY_OF_STRING_CLASS = { String.class };

  /**
   * Only a Signal is mapped, and only when the configuration has an errors map. The key parsed
   * from the signal message selects a ThrowableDescriptor, whose class is built with the
   * descriptor's message after placeholder substitution. If that fails for any reason the
   * no-argument constructor is tried; if that also fails, or no descriptor matches, the original
   * throwable is returned after logging.
   */
  protected static Throwable prepareThrowable(KougarConnectionConfiguration connectionConfiguration,Throwable t)
  {
    Class klass;
    Constructor ctor;
    String newMsg;
    Map errors = connectionConfiguration.getErrors();
    // if there are any signal errors defined in the connection configuration
    // check to see if this signal maps to one of them.
    if ((t instanceof Signal) && errors != null)
    {
      ErrorInfo errorInfo = parseParameters(t.getMessage());
      ThrowableDescriptor throwableInfo = (ThrowableDescriptor)errors.get(errorInfo._key);
      if (throwableInfo != null)
      {
        klass = throwableInfo.getExceptionClass();
        try
        {
          ctor = klass.getConstructor(ARRAY_OF_STRING_CLASS);
          newMsg = replaceKeyValues(throwableInfo.getExceptionMessage(),errorInfo);
          return (Throwable)ctor.newInstance( newMsg);
        }
        catch (Exception e1)
        {
          try
          {
            // Reached when no String constructor exists or building the message or invoking it
            // threw.
            return (Throwable)klass.newInstance();
          }
          catch (Exception instantiationExceptionLoggedAndIgnored)
          {
            LOG.error("Exception <" + klass.getName() + "> mapped to signal <"+errorInfo._key+
                              "> could not be instantiated",instantiationExceptionLoggedAndIgnored);
            return t;
          }
        }
      }
      else
      {
        LOG.warn("No ExceptionClass specified for the error < "+errorInfo._key+"> in the error properties file");
        return t;
      }
    }
    return t;
  }

  /**
   * Splits a message at unescaped '@' characters: the text before the first one is the key and
   * each later piece is a name=value pair, with escape applied where '@@' occurred. Example:
   * "E1@a=1@b=2" gives key "E1" and {a=1, b=2}; "E1" alone gives key "E1" and a null map. A null
   * message leaves both fields null.
   */
  private static ErrorInfo parseParameters(String errorMsg_)
  {
    int lastLocation;
    ErrorInfo errorInfo;
    String key;
    String value;
    String paramString;
    int eq;
    errorInfo=new ErrorInfo();
    if (errorMsg_!=null)
    {
      errorInfo._key = null;
      errorInfo._keyValueMap=null;
      int len=errorMsg_.length(),i;
      lastLocation=0;
      boolean escapeNeeded=false;
      for (i=0;i<len;i++)
      {
        // The last character also ends a piece, so the final key or pair is stored without needing
        // a trailing '@'.
        if (i==len-1 || errorMsg_.charAt(i)=='@')
        {
          // Check for an '@@' to detect the escape condition.
          if (i<len-1 && errorMsg_.charAt(i+1)=='@')
          {
            // @@ for escaping; a pair that ends the message keeps its second '@' for the last
            // round, which stores the final part.
            if (i<len-2)
              i++;
            escapeNeeded=true;
          }
          else
          {
            // At the last character i moves past it so the substring includes it; at an '@' the
            // '@' itself is left out.
            if (errorMsg_.charAt(i)!='@')
              i++;

            if (errorInfo._key==null)
            {
              // This is the key
              errorInfo._key = errorMsg_.substring(0,i);
              if (escapeNeeded)
              {
                errorInfo._key = escape(errorInfo._key);
                escapeNeeded = false;
              }
            }
            else
            {
              //This is a "=" separated key value pair @<param name>=<param value>
              paramString = errorMsg_.substring(lastLocation + 1,i);
              eq = paramString.indexOf('=');
              // A piece without '=' is dropped, and a repeated name keeps the later value.
              if (eq >= 0)
              {
                key = paramString.substring(0,eq);
                value = paramString.substring(eq + 1);
                if (escapeNeeded)
                {
                  key = escape(key); value=escape(value);
                  escapeNeeded=false;
                }
                if (errorInfo._keyValueMap==null)
                  errorInfo._keyValueMap=new HashMap();
                errorInfo._keyValueMap.put(key,value);
              }
            }
            lastLocation=i;
          }
        }
      }
    }
    return errorInfo;
  }

  private static String escape(String str)
  {
    int len = str.length();
    StringBuilder strBuffer = new StringBuilder(len);
    for (int i=0 ;i<len ;i++ )
    {
      char c = str.charAt(i);
      if (c == '@' && i<len-1 && str.charAt(i+1) == '@')
      {
        i++;
      }
   strBuffer.append(c);
    }
    return strBuffer.toString();
  }

  private static String getParameter(String key_,
									 Map keyValueMap_) {
	return (String) keyValueMap_.get(key_);
  }

  /**
   * Replaces each %name% with the signal parameter of that name, keeps %name% as written when the
   * name is absent, and turns %% outside a placeholder into one '%'. Example: "Order %id% failed
   * %%" with {id=42} gives "Order 42 failed %". With a null message or no parameters the text is
   * returned untouched, placeholders included.
   */
  private static String replaceKeyValues(String message,
										 ErrorInfo errorInfo_) {

	if (message != null && errorInfo_._keyValueMap != null) {
		StringBuilder newString = new StringBuilder();
		StringBuilder currToken = new StringBuilder();
		int startTokenIndex = -1;
		int i;
		int len = message.length();

		for (i = 0; i < message.length(); i++) {
			char c = message.charAt(i);
			if (message.charAt(i) == '%') {
				// '%%' counts as an escape only outside a placeholder; inside one, the first '%'
				// closes it.
				if (!(i == len - 1 || startTokenIndex != -1
					  || message.charAt(i + 1) != '%')) {
					// Escaping
					newString.append('%');
					i++;
				} else if (startTokenIndex == -1) {
					startTokenIndex = i;
				} else {
					String param = getParameter(currToken.toString(),errorInfo_._keyValueMap);
					if (param != null) {
						newString.append( getParameter( currToken.toString(),
											  errorInfo_._keyValueMap));
					}
					else {
						newString.append('%');
						newString.append(currToken);
						newString.append('%');
					}
					startTokenIndex = -1;
					currToken = new StringBuilder();
				}
			}
			else
			{
			if (startTokenIndex == -1)
			  newString.append(c);
			else if (i == len - 1) {
			  newString.append('%');
			  newString.append(currToken);
			  newString.append(c);
			}
			else {
			  currToken.append(c);
			}
			}
		}
		return newString.toString();
	}
	else {
	  return message;
	}
  }

  public ServerInfo[] getServerInfo(String connectionId_)
  {
    KougarConnection connection=_connectionManager.getConnection(connectionId_);
    return getServerInfo(connection);
  }

  /**
   * Builds one ServerInfo per pool in pool order, each holding that PoolInfo and the GateWayInfo
   * it reports; no pools gives an empty array.
   */
  public static ServerInfo[] getServerInfo(KougarConnection connection_)
  {
    PoolInfo[] poolInfo=connection_.getPoolInfo();
    ServerInfo[] connectionInfo=new ServerInfo[poolInfo.length];
    for (int i=0;i<connectionInfo.length;i++)
    {
      connectionInfo[i]=new ServerInfo();
      connectionInfo[i].setPoolInfo(poolInfo[i]);
      GateWayInfo gateWayInfo= poolInfo[i].getGateWayInfo();
      connectionInfo[i].setGateWayInfo(gateWayInfo);
    }
    return connectionInfo;
  }

  /**
   * Polls poolsReady every WAIT_FOR_SERVER ms with no upper limit. On interruption it restores the
   * thread's interrupt flag and returns whether or not the pools are ready, so the return alone
   * does not tell the caller which happened.
   */
  public static void waitForServer(KougarConnection connection_)
  {
    if (infoEnabled)
      LOG.info("Waiting on server: "+connection_.getConfiguration());
    while(true)
    {
      if (connection_.poolsReady())
        break;
      if (infoEnabled)
        LOG.info("Primary server not found for: " + connection_.getConfiguration() + "; Retrying in "+ WAIT_FOR_SERVER +" ms");
      try
      {
        Thread.sleep(WAIT_FOR_SERVER);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        e.printStackTrace();
        return;
      }
    }
    if (infoEnabled)
      LOG.info("Found primary - "+connection_.getConfiguration());
  }

 /**
  * Result of parseParameters; _keyValueMap stays null unless at least one name=value pair was
  * found, which replaceKeyValues treats as nothing to substitute.
  */
 static class ErrorInfo
  {
    String _key;
    Map  _keyValueMap;
  }
}
