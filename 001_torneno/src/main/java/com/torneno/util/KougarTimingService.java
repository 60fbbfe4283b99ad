/*
 * Records, per thread, each logged data call with its service, method, user, elapsed nanoseconds
 * and parameters. All access goes through the shared singleton, and each thread sees only its own
 * list, which it reads with getThreadLocalData and empties with clearThreadLocalData. A static
 * flag records whether tracking is enabled, but logDataCall appends whatever the flag says.
 */
package com.torneno.util;

import java.util.ArrayList;

public class KougarTimingService {

  static KougarTimingService singleton = new KougarTimingService();

  //Data call tracking is backed by a ThreadLocal
  static boolean isDataCallTrackingEnabled = false;

  public static KougarTimingService getInstance() {
      return singleton;
  }
  
  public static void setDataCallTrackingEnabled(boolean dataCallTracking) {
	  isDataCallTrackingEnabled = dataCallTracking;
  }
  
  public static boolean isDataCallTrackingEnabled() {
	  return isDataCallTrackingEnabled;
  }  
  
  /**
   * initialValue gives each thread a fresh empty list on first access. get therefore returns null
   * only if setThreadLocalData stored null.
   */
  private static final ThreadLocal<ArrayList<KDataCall>> DATA_CALLS = new ThreadLocal<ArrayList<KDataCall>>() {
    @Override
    protected ArrayList<KDataCall> initialValue() {
      return new ArrayList<KDataCall>();
    }
  };
  
  public ArrayList<KDataCall> getThreadLocalData() {
    return DATA_CALLS.get();
  }
  
  public final void setThreadLocalData(final ArrayList<KDataCall> dataCalls) {
    DATA_CALLS.set(dataCalls);
  }
  
  /**
   * Empties the list in place, so a reference obtained earlier from getThreadLocalData becomes
   * empty too.
   */
  public void clearThreadLocalData() {
    DATA_CALLS.get().clear();
  }
  
  public final static class KDataCall {
    private final long timestamp;
    private final String service;
    private final String method;
    private final String username;
    private final long elapsedTimeNs;
    private final Object[] parameters;
    
    /**
     * parameters must be null or an Object array; any other type makes the cast throw
     * ClassCastException. The timestamp is taken in milliseconds at construction.
     */
    KDataCall(final String service, final String method, final String username, final long elapsedTimeNs, final Object parameters) {
      this.timestamp = System.currentTimeMillis();
      this.service = service;
      this.method = method;
      this.username = username;
      this.elapsedTimeNs = elapsedTimeNs;
      this.parameters = (Object[]) parameters;
    }
    
    public long getTimestamp() {
      return timestamp;
    }
    
    public String getService() {
      return service;
    }
    
    public String getMethod() {
      return method;
    }
    
    public String getUsername() {
      return username;
    }
    
    public long getElapsedTimeNs() {
      return elapsedTimeNs;
    }
    
    /**
     * Returns a shallow copy, so callers cannot replace the stored entries, though the parameter
     * objects themselves are shared.
     */
    public Object[] getParameters() {
      return parameters == null ? null : parameters.clone();
    }
  }
  
  /**
   * The connection argument is stored as the call's service.
   */
  public void logDataCall(final String connection, final String method, final String username, final long elapsedTimeNs, final Object parameters) {
    final KDataCall call = new KDataCall(connection, method, username, elapsedTimeNs, parameters);
    getThreadLocalData().add(call);
  }
}
