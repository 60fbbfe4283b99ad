/*
 * Sends one engine request over a KougarConnection and turns the response into the caller's return
 * value or exception. request runs the call, hands the raw value to ReturnPreparer, and feeds
 * conversion times to the telemetry tracker and to the per-function timing log. Any throwable goes
 * through prepareThrowable, which uses the service's error map to replace an engine
 * SignalException with a configured exception class. A RedoAsWriteException on a read causes one
 * resend as a write. waitForServer is a separate blocking poll for the connection's primary.
 */
package com.torneno.kougar.mapper;

import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.api.EngineResponse;
import com.appian.komodo.api.exceptions.SignalException;
import com.torneno.kougar.driver.KougarConnection;
import com.torneno.kougar.driver.KougarTimingUtils;
import com.torneno.kougar.driver.ThrowableDescriptor;
import com.torneno.kougar.driver.exceptions.RedoAsWriteException;
import com.torneno.kougar.mapper.exceptions.UndeclaredException;
import com.torneno.kougar.mapper.returns.ReturnPreparer;
import com.torneno.kougar.services.EngineRequestTelemetry;
import com.torneno.kougar.services.ServiceConnection;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class Mapper {

  private final static String LOG_NAME = Mapper.class.getName();
  private final static Logger LOG = Logger.getLogger(LOG_NAME);
  /**
   * Read once when the class loads, so later changes to this logger's level do not affect
   * waitForServer's info messages.
   */
  private final static boolean infoEnabled = LOG.isInfoEnabled();


  /**
   * Pause in milliseconds between primary-availability checks in waitForServer.
   */
  private static final int WAIT_FOR_SERVER=5000;

  /**
   * Non-static inner class, so an instance needs an enclosing Mapper; it holds one result and one
   * exception with plain accessors.
   */
  class SynchMethodCallBean {
    Exception ex = null;
    Object result = null;

    public Exception getEx() {
      return ex;
    }

    public Object getResult() {
      return result;
    }

    public void setEx(final Exception ex_) {
      ex = ex_;
    }

    public void setResult(final Object res_) {
      result = res_;
    }
  }

  /**
   * Declared to throw Exception because a mapped checked exception is rethrown as is when it
   * matches one of exceptionTypes_; any other checked exception is wrapped in UndeclaredException.
   */
  @SuppressWarnings("checkstyle:IllegalThrows")
  public static Object request(final KougarConnection conn_,
                               final ServiceConnection svcConn_,
                               final Class returnType_, final Class[] exceptionTypes_,
                               final EngineRequest engineRequest_,
                               final EngineRequestTelemetry.Tracker telemetryTracker_)
          throws Exception {
    final String functionName_ = engineRequest_.getFunctionName();
    final Logger timingLog_ = KougarTimingUtils.getTimingLog(functionName_);
    final boolean logTimings_ = timingLog_.isDebugEnabled();
    // Timestamps are taken only when the debug timing log or telemetry wants them; otherwise the
    // start and end values both read 0.
    final boolean measureTimings_ = logTimings_ || telemetryTracker_.isEnabled();
    try {
      //As soon as we get a result hand it off
      EngineResponse engineResponse_ = conn_.call(engineRequest_);
      telemetryTracker_.kExecution(engineResponse_.getDuration());

      Object returnValue_ = engineResponse_.getValue();

      if (returnType_ == void.class || returnType_ == Void.class) {

        // Stays -1 when the engine returned no value. A value converted while timings are off
        // records 0, since both timestamps are then 0.
        long total_ = -1;
        if (returnValue_ != null) {
          //We want to convert the result since it may contain tracked changes
          long start_ = measureTimings_ ? System.nanoTime() : 0;
          ReturnPreparer.getReturnConversionMap()
            .tryHandleResultWithTrackedChanges(returnType_, returnValue_);
          total_ = (measureTimings_ ? System.nanoTime() : 0) - start_;
        }

        telemetryTracker_.convertVoidResult(total_);

        if (logTimings_) {
          timingLog_.debug(KougarTimingUtils.timing(conn_.getEngineId().toTopologyName(),
            functionName_, null, null,
            "Convert Result of java.lang.Void", engineRequest_.getIdentity(), total_));
        }

        return null;

      } else {
        long start_ = measureTimings_ ? System.nanoTime() : 0;
        // Converts the raw engine value into returnType_; a conversion failure lands in the catch
        // below just like a call failure.
        returnValue_ = ReturnPreparer.prepareReturn(returnType_, returnValue_);

        if (measureTimings_) {
          long total_ = System.nanoTime() - start_;
          telemetryTracker_.convertResult(total_);

          if (logTimings_) {
            timingLog_.debug(KougarTimingUtils.timing(conn_.getEngineId().toTopologyName(),
              functionName_, null, null,
              "Convert Result of " + returnType_.getName(), engineRequest_.getIdentity(), total_));
          }

        }
        return returnValue_;
      }
    } catch (final Throwable e) {
      // Catches Throwable, so Errors and conversion failures from the try block also pass through
      // the error map and the rethrow rules below.
      long start_ = measureTimings_ ? System.nanoTime() : 0;
      Throwable throwable_ = prepareThrowable(svcConn_.getErrors(),e);

      if (measureTimings_) {
        long total_ = System.nanoTime() - start_;
        telemetryTracker_.convertThrowable(total_);

        if (logTimings_) {
          timingLog_.debug(KougarTimingUtils.timing(conn_.getEngineId().toTopologyName(),
            functionName_, null, null,
            "Convert Throwable of " + throwable_.getClass().getName(),
            engineRequest_.getIdentity(), total_));
        }

      }

      if (throwable_ != null) {

        if (throwable_ instanceof RedoAsWriteException) {
          // The rebuilt request copies each field listed from the original but sets the update
          // flag. Because the retry is a write, a second RedoAsWriteException reaches the
          // IllegalStateException below, so there is at most one resend.
          if (!engineRequest_.getUpdateFlag()) {
            //engine is asking for the read req to be done as write
            final EngineRequest redoAsWriteRequest = EngineRequest.builder()
              .setCredentials(engineRequest_.getCredentials())
              .setFunctionName(functionName_)
              .setParams(engineRequest_.getParams())
              .setUpdateFlag(true)
              .setLocaleId(engineRequest_.getLocaleId())
              .setTimeZoneId(engineRequest_.getTimeZoneId())
              .setIsForMigration(engineRequest_.getIsForMigration())
              .setInterfaceName(engineRequest_.getInterfaceName())
              .setEngineTopologyName(engineRequest_.getEngineTopologyName())
              .setShard(engineRequest_.getShard())
              .clientRequest();

            return request(conn_, svcConn_, returnType_, exceptionTypes_, redoAsWriteRequest,
              telemetryTracker_);
          }
          //It says redo as write, but the request was already a write!
          throw new IllegalStateException("Write call threw RedoAsWriteException: " + functionName_,
            throwable_);
        }
        // Runtime exceptions and errors, mapped or not, leave here unchanged, so only checked
        // exceptions reach the declared-type filter.
        throwUnchecked(throwable_);
        Class throwableClass_ = throwable_.getClass();
        // A checked exception is rethrown only if it is a declared type or a subclass of one; with
        // a null array every checked exception is wrapped.
        if (exceptionTypes_ != null) {
          for (int i = 0; i < exceptionTypes_.length; i++) {
            if (exceptionTypes_[i].isAssignableFrom(throwableClass_)) {
              throw (Exception) throwable_;
            }
          }
        }
        throw new UndeclaredException(throwable_);
      }
      throwUnchecked(e);
      throw new UndeclaredException(null, e);
    }
  }

  /**
   * Returns normally for checked throwables, so the caller decides how to wrap them.
   */
  @SuppressWarnings("checkstyle:IllegalThrows")
  private static void throwUnchecked(final Throwable t_) {
    if (t_ instanceof RuntimeException) {
      throw (RuntimeException) t_;
    } else if (t_ instanceof Error) {
      throw (Error) t_;
    }
  }

  Object key = null;

  /**
   * Parameter types of a single-String exception constructor.
   */
  private static final Class[] ARRAY_OF_STRING_CLASS = new Class[]{ String.class };


  /**
   * locate an error handler for this signal if found instantiate this handler to throw instead
   * of the signal
   *
   * @param errorMap
   * @param t_
   * @return the mapped exception, or t_ if none could be created
   */
  protected static Throwable prepareThrowable(final Map<String, ThrowableDescriptor> errorMap, final Throwable t_) {
    // Returns t_ unchanged when it is not a SignalException, the map is null, the signal key has
    // no entry, or neither constructor works.
    Throwable ret_ = t_;
    if (t_ instanceof SignalException && errorMap != null) {
      ErrorInfo errorInfo_ = parseParameters(t_.getMessage());
      ThrowableDescriptor throwableInfo_ = errorMap.get(errorInfo_._key);
      if (throwableInfo_ != null) {
        String key_ = errorInfo_._key;
        Class c_ = throwableInfo_.getExceptionClass();
        // try to construct the exception mapped to this signal
        Constructor constructor_;
        try {
          // try to instantiate with string constructor -- no try again with default
          constructor_ = c_.getConstructor(ARRAY_OF_STRING_CLASS);

          // allow exception to be formatted?
          String newMsg_ = replaceKeyValues(throwableInfo_.getExceptionMessage(), errorInfo_);
          // The message is the descriptor's template with %name% tokens filled from the signal's
          // parameters. If the String constructor is missing or throws, the no-argument
          // constructor is tried instead.
          ret_ = (Throwable) constructor_.newInstance(newMsg_);
        } catch (final Exception e1) {
          // Default
          try {
            ret_ = (Throwable) c_.newInstance();
          } catch (final Exception e2) {
            // When both constructors fail, the error is only logged and the original signal is
            // returned.
            LOG.error("Exception <" + c_.getName() + "> mapped to signal <" + key_ +
              "> could not be instantiated", e2);
          }
        }
      } else {
        LOG.warn("No ExceptionClass specified for the error <" + " " + errorInfo_._key
          + "> in the error properties file");
      }
    }
    return ret_;
  }

  /**
   * Splits a signal message at unescaped '@' into a key and name=value parameters. For
   * "E1@id=5@name=x", the '@' at index 2 gives key "E1", the one at index 7 gives "id=5", and the
   * final index stores "name=x", leaving {id=5, name=x}. A message without '@' becomes the whole
   * key, and a null message leaves the key null. Parameters without '=' are dropped, and a
   * repeated name keeps its last value.
   */
  private static ErrorInfo parseParameters(final String errorMsg_) {
    //extract tokens
    ErrorInfo errorInfo_ = new ErrorInfo();
    if (errorMsg_ != null) {
      errorInfo_._key = null;
      errorInfo_._keyValueMap = null;

      // Now parse the message or the string
      int len_ = errorMsg_.length();
      int i = 0;
      int lastLocation = 0;
      boolean escapeNeeded = false;
      while (i < len_) {
        if (i == len_ - 1 || errorMsg_.charAt(i) == '@') {
          //If at the end of the string add 1 (inclusive), if at location of '@' remove the '@'
          // char at the end.
          if (i < len_ - 1 && errorMsg_.charAt(i + 1) == '@') {
            // Found an escaped '@'; a pair that ends the message keeps its second '@' for the
            // last round, which stores the final part.
            if (i < len_ - 2) {
              i++;
            }
            // For "A@@B@k=v" the pair at indices 1-2 is stepped over with this flag set. The key
            // taken at index 4 is then "A@@B", which escape turns into "A@B".
            escapeNeeded = true;
          } else {
            if (errorMsg_.charAt(i) != '@') {
              i++; //Move past the last character since this is the last index and we are done
            }
            if (errorInfo_._key == null) {
              errorInfo_._key = errorMsg_.substring(0, i);
              if (escapeNeeded) {
                errorInfo_._key = escape(errorInfo_._key);
                escapeNeeded = false;
              }
            } else {
              // The parameter text runs from just after the previous '@' (lastLocation) up to the
              // current bound. Only the first '=' splits it, so "a=b=c" gives name "a" and value
              // "b=c".
              String paramString_ = errorMsg_.substring(lastLocation + 1, i);
              int eq = paramString_.indexOf('=');
              if (eq >= 0) {
                String key = paramString_.substring(0, eq);
                String value = paramString_.substring(eq + 1);
                if (escapeNeeded) {
                  key = escape(key);
                  value = escape(value);
                  escapeNeeded = false;
                }
                if (errorInfo_._keyValueMap == null) {
                  errorInfo_._keyValueMap = new HashMap();
                }
                errorInfo_._keyValueMap.put(key, value);
              }
            }
            lastLocation = i;
          }
        }
        i++;
      }
    }
    return errorInfo_;
  }

  private static String escape(final String str) {
    int len = str.length();
    StringBuilder strBuffer = new StringBuilder(len);
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (c == '@' && i < len - 1 && str.charAt(i + 1) == '@') {
        i++;
      }
      strBuffer.append(c);
    }
    return strBuffer.toString();
  }

  private static String getParameter(final String key_, final Map keyValueMap_) {
    return(String)keyValueMap_.get(key_);
  }

  // Replaces %key% tokens in the message with the signal's parameter values
  private static String replaceKeyValues(final String m_, final ErrorInfo errorInfo_) {
    // For the template "Bad %id% here" with {id=5} the result is "Bad 5 here". "%%" outside a
    // token becomes "%", and a token with no matching parameter is written back as "%name%". When
    // the signal carried no parameters the template is returned untouched, so "%%" is not
    // collapsed then.
    String s_ = m_;
    if (m_ != null && errorInfo_._keyValueMap != null) {
      int len = m_.length();
      // Now parse the message or the string pulling out all the argument key value pairs
      int i = 0;
      int startTokenIndex = -1;

      StringBuilder newString = new StringBuilder();
      StringBuilder currToken = new StringBuilder();
      while (i < m_.length()) {
        char c = m_.charAt(i);
        if (m_.charAt(i) == '%') {
          // The i != len - 1 check keeps charAt(i + 1) in range. Inside a token "%%" is not an
          // escape: its first '%' closes the token.
          if (i != len - 1 && startTokenIndex == -1 && m_.charAt(i + 1) == '%') {
            // Found an escaped %
            newString.append('%');
            i++;
          } else {
            // Start token
            if (startTokenIndex == -1) {
              startTokenIndex = i;
            } else {
              // Get the token and replace it in the string
              String param = getParameter(currToken.toString(), errorInfo_._keyValueMap);
              if (param != null) {
                newString.append(getParameter(currToken.toString(), errorInfo_._keyValueMap));
              } else {
                newString.append('%');
                newString.append(currToken);
                newString.append('%');
              }
              // Reset token
              startTokenIndex = -1;
              currToken = new StringBuilder();
            }
          }
        } else if (startTokenIndex == -1) {
          newString.append(c);
        } else {
          // An unterminated token that reaches the last character is flushed back as literal text,
          // so "x %ab" stays "x %ab".
          if (i == len - 1) {
            newString.append('%');
            newString.append(currToken);
            newString.append(c);
          } else {
            currToken.append(c);
          }
        }
        i++;
      }
      s_ = newString.toString();
    }
    return s_;
  }

  static class ErrorInfo {
    String _key;
    Map _keyValueMap;
  }

  /**
   * Waits for a server to be available.  This is a blocking method.
   */
  public static void waitForServer(final KougarConnection connection_) {
    // Polls every WAIT_FOR_SERVER ms with no upper limit, and returns only once the primary is
    // available or the thread is interrupted.
    if (Mapper.infoEnabled) {
      Mapper.LOG.info("Waiting on server: " + connection_.getEngineId().getExternalId());
    }
    while (true) {
      if (connection_.isPrimaryAvailable()) {
        if (Mapper.infoEnabled) {
          Mapper.LOG.info("Found primary - " + connection_.getEngineId().getExternalId());
        }
        return;
      }
      if (Mapper.infoEnabled) {
        Mapper.LOG.info("Primary server not found for: "
          + connection_.getEngineId().getExternalId() + "; Retrying in " + WAIT_FOR_SERVER + " ms");
      }
      try {
        Thread.sleep(WAIT_FOR_SERVER);
      } catch (final InterruptedException e) {
        // Restores the interrupt flag that sleep cleared, so callers can see it, and returns even
        // though no primary was found.
        Thread.currentThread().interrupt();
        e.printStackTrace();
        return;
      }
    }
  }
}
