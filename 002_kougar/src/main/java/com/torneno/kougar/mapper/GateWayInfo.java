/*
 * Holds the status reported for a gateway as plain bean properties, set and read through accessors
 * with no validation or copying. The integer state is matched against nine code constants by
 * getStateName, which both callers and toString use for a readable name. toString builds a
 * one-line summary that skips some fields when unset and shows arrays only as lengths. Arrays and
 * the DbSize are kept by reference exactly as given.
 */
package com.torneno.kougar.mapper;

import java.sql.Timestamp;

/**
 * A summary object that contains parsed gateway information.
 */
public class GateWayInfo
{
  /**
   * Codes stored in _state; getStateName maps each to its display name, while setState accepts any
   * Integer, including values outside 0 to 8.
   */
  public static final int DISCONNECTED=0;
  public static final int ACTIVE_JOIN=1;
  public static final int PASSIVE_JOIN=2;
  public static final int STANDALONE=3;
  public static final int PRIMARY=4;
  public static final int SPARE=5;
  public static final int NEXT=6;
  public static final int TAIL=7;
  public static final int CHAINED=8;

  /**
   * Wrapper types let each numeric and time field stay null until set; toString prints such fields
   * as "null".
   */
  private Long _id;
  private Integer _state;
  private Timestamp _timeLastStateChange;
  private Long _databaseId;
  private Timestamp _timeLastSuccessfulCheckpoint;
  /**
   * Kept as an Integer, not a boolean, and printed as its number by toString.
   */
  private Integer _isCurrentlyCheckpointing;
  private Integer _serverPort;
  private String _serverReplicatingFrom;
  private String _serverApplicationName;
  private String _serverKVersion;
  private String _serverReplicatingTo;
  private Timestamp _booted;
  private Long _serverDBID;
  private Long _kdbLoadTime;
  private Long _transactionReplayTime;
  /**
   * Stored by reference, so calling setSz on the same DbSize later changes what toString prints.
   */
  private DbSize _size;
  private Timestamp _firstTransactionOn;
  private Timestamp _timeLastCheckpointAttempt;
  private Timestamp _timeLastSuccessfulCheckpointStart;
  private Long _timeToCopyKdb;
  /**
   * The three arrays are stored and returned as the same array objects, so a caller editing
   * elements edits this object's state.
   */
  private Timestamp[] _shutdownTimes;
  private DbSaveFailure[] _checkpointFailure;
  private DbSaveFailure[] _tailpointFailure;
  /**
   * Primitive booleans default to false and cannot be unset; toString prints continuousRollback
   * only when true but checkpointStatus always.
   */
  private boolean _continuousRollback;
  private Long _responseTime;
  private boolean _checkpointStatus;
  private Long _numberOfConnections;
  private Long _transactionLogCount;
  private Long _highestTransactionId;

  /**
   * Leaves each object field null and both booleans false; all values arrive through setters.
   */
  public GateWayInfo()
  {
  }

  /**
   * Starts with Object's toString, the class name and hash, then lists fields in a fixed order.
   * For example, state 4 prints "state=4, stateName=Primary". The server name, version and
   * replication fields are never included.
   */
  public String toString()
  {
    StringBuilder sb=new StringBuilder();
    sb.append(super.toString()+"[");
    sb.append("id="+_id+", ")
      .append("state="+_state+", ")
      .append("stateName="+getStateName()+", ")
      .append("timeLastStateChange="+_timeLastStateChange+", ")
      ;
    if (_continuousRollback)
      sb.append("continuousRollback="+_continuousRollback+", ");
    // Only counts are shown, and only for non-null, non-empty arrays; the timestamps and failure
    // texts themselves are not printed.
    if (_shutdownTimes!=null && _shutdownTimes.length>0)
      sb.append("numShutdownTimes="+_shutdownTimes.length);
    if (_checkpointFailure!=null && _checkpointFailure.length>0)
      sb.append("numCheckpointFailures="+_checkpointFailure.length);
    if (_tailpointFailure!=null && _tailpointFailure.length>0)
      sb.append("numTailpointFailures="+_tailpointFailure.length);
    // Unlike most Long fields here, responseTime is left out entirely when null.
    if (_responseTime!=null)
      sb.append("responseTime="+_responseTime+", ");
    // Printed even when null, unlike responseTime just above.
    sb.append("numberOfConnections="+_numberOfConnections+", ");
    sb.append("serverPort="+_serverPort+", ")
    .append("booted="+_booted+", ")
    .append("databaseId="+_databaseId+", ")
    .append("serverDBID="+_serverDBID+", ");
    // Only the size value appears; the DbSize's Long count is never printed.
    if (_size!=null)
      sb.append("size="+_size.getSz()+", ");
    sb.append("firstTransactionOn="+_firstTransactionOn+", ")
    .append("transactionLogCount="+_transactionLogCount+", ")
    .append("highestTransactionId="+_highestTransactionId+", ")
    .append("kdbLoadTime="+_kdbLoadTime+", ")
    .append("transactionReplayTime="+_transactionReplayTime+", ");
    sb.append("isCurrentlyCheckpointing="+_isCurrentlyCheckpointing+", ")
    .append("timeLastCheckpointAttempt="+_timeLastCheckpointAttempt+", ")
    .append("checkpointStatus="+_checkpointStatus+", ")
    .append("timeLastSuccessfulCheckpointStart="+_timeLastSuccessfulCheckpointStart+", ")
    .append("timeLastSuccessfulCheckpoint="+_timeLastSuccessfulCheckpoint+", ")
    .append("timeToCopyKdb="+_timeToCopyKdb)
    ;
    sb.append("]");
    return sb.toString();
  }

  public Long getDatabaseId()
  {
    return _databaseId;
  }

  public void setDatabaseId(Long databaseId_)
  {
    _databaseId = databaseId_;
  }

  public Long getId()
  {
    return _id;
  }

  public void setId(Long id_)
  {
    _id = id_;
  }

  public Integer getServerPort()
  {
    return _serverPort;
  }

  /**
   * Any Integer, including null, is accepted without a range check.
   */
  public void setServerPort(Integer port)
  {
    this._serverPort = port;
  }

  public Integer getState()
  {
    return _state;
  }

  /**
   * No range check; an unknown code shows as "Unknown" in getStateName and toString.
   */
  public void setState(Integer state)
  {
    this._state = state;
  }

  public Timestamp getTimeLastStateChange()
  {
    return _timeLastStateChange;
  }

  public void setTimeLastStateChange(Timestamp lastStateChange)
  {
    this._timeLastStateChange = lastStateChange;
  }

  public Timestamp getTimeLastSuccessfulCheckpoint()
  {
    return _timeLastSuccessfulCheckpoint;
  }

  public void setTimeLastSuccessfulCheckpoint(Timestamp lastSuccessfulCheckpoint)
  {
    this._timeLastSuccessfulCheckpoint = lastSuccessfulCheckpoint;
  }

  public Integer getIsCurrentlyCheckpointing()
  {
    return _isCurrentlyCheckpointing;
  }

  public void setIsCurrentlyCheckpointing(Integer isCurrentlyCheckpointing)
  {
    this._isCurrentlyCheckpointing = isCurrentlyCheckpointing;
  }

  /**
   * @return the _serverApplicationName
   */
  public String getServerApplicationName() {
	return _serverApplicationName;
  }

  /**
   * @param serverApplicationName_ the _serverApplicationName to set
   */
  public void setServerApplicationName(String serverApplicationName_) {
	this._serverApplicationName = serverApplicationName_;
  }

  /**
   * @return the _serverKVersion
   */
  public String getServerKVersion() {
	return _serverKVersion;
  }

  /**
   * @param serverKVersion_ the _serverKVersion to set
   */
  public void setServerKVersion(String serverKVersion_) {
	this._serverKVersion = serverKVersion_;
  }

  public String getServerReplicatingFrom()
  {
    return _serverReplicatingFrom;
  }

  public void setServerReplicatingFrom(String serverReplicatingFrom_)
  {
    _serverReplicatingFrom = serverReplicatingFrom_;
  }

  public String getServerReplicatingTo()
  {
    return _serverReplicatingTo;
  }

  public void setServerReplicatingTo(String serverReplicatingTo_)
  {
    _serverReplicatingTo = serverReplicatingTo_;
  }


  /**
   * Primitive, so false both when never set and when explicitly set false.
   */
  public boolean isCheckpointStatus()
  {
    return _checkpointStatus;
  }

  public void setCheckpointStatus(boolean checkpointStatus_)
  {
    _checkpointStatus = checkpointStatus_;
  }

  public Long getHighestTransactionId()
  {
    return _highestTransactionId;
  }

  public void setHighestTransactionId(Long highestTransactionId_)
  {
    _highestTransactionId = highestTransactionId_;
  }

  public Long getNumberOfConnections()
  {
    return _numberOfConnections;
  }

  public void setNumberOfConnections(Long numberOfConnections_)
  {
    _numberOfConnections = numberOfConnections_;
  }

  public Long getResponseTime()
  {
    return _responseTime;
  }

  public void setResponseTime(Long responseTime_)
  {
    _responseTime = responseTime_;
  }


  /**
   * Null is checked first because the switch unboxes _state and would throw a NullPointerException
   * on null. Codes 0 to 8 map to fixed names, for example 7 gives "Tail"; any other value, such as
   * 9 or -1, falls to the default and also gives "Unknown".
   */
  public String getStateName()
  {
    if (_state == null)
      return "Unknown";
    switch(_state)
    {
      case DISCONNECTED:
        return "Disconnected";
      case ACTIVE_JOIN:
        return "Active Join";
      case PASSIVE_JOIN:
        return "Passive Join";
      case STANDALONE:
        return "StandAlone";
      case PRIMARY:
        return "Primary";
      case SPARE:
        return "Spare";
      case NEXT:
        return "Next";
      case TAIL:
        return "Tail";
      case CHAINED:
        return "Chained";
      default:
        return "Unknown";
    }
  }

  public Long getTransactionLogCount()
  {
    return _transactionLogCount;
  }

  public void setTransactionLogCount(Long transactionLogCount_)
  {
    _transactionLogCount = transactionLogCount_;
  }

  public Long getKdbLoadTime()
  {
    return _kdbLoadTime;
  }

  public void setKdbLoadTime(Long kdbLoadTime_)
  {
    _kdbLoadTime = kdbLoadTime_;
  }

  public Timestamp getTimeLastCheckpointAttempt()
  {
    return _timeLastCheckpointAttempt;
  }

  public void setTimeLastCheckpointAttempt(Timestamp timeLastCheckpointAttempt_)
  {
    _timeLastCheckpointAttempt = timeLastCheckpointAttempt_;
  }

  public Timestamp getTimeLastSuccessfulCheckpointStart()
  {
    return _timeLastSuccessfulCheckpointStart;
  }

  public void setTimeLastSuccessfulCheckpointStart(Timestamp timeLastSuccessfulCheckpointStart_)
  {
    _timeLastSuccessfulCheckpointStart = timeLastSuccessfulCheckpointStart_;
  }

  public Long getTimeToCopyKdb()
  {
    return _timeToCopyKdb;
  }

  public void setTimeToCopyKdb(Long timeToCopyKdb_)
  {
    _timeToCopyKdb = timeToCopyKdb_;
  }

  public Long getTransactionReplayTime()
  {
    return _transactionReplayTime;
  }

  public void setTransactionReplayTime(Long transactionReplayTime_)
  {
    _transactionReplayTime = transactionReplayTime_;
  }

  public Timestamp getBooted()
  {
    return _booted;
  }

  public void setBooted(Timestamp booted_)
  {
    _booted = booted_;
  }

  public Long getServerDBID()
  {
    return _serverDBID;
  }

  public void setServerDBID(Long serverDBID_)
  {
    _serverDBID = serverDBID_;
  }

  /**
   * Returns the stored array itself, or null if it was never set.
   */
  public Timestamp[] getShutdownTimes()
  {
    return _shutdownTimes;
  }

  /**
   * Keeps the caller's array; later changes to its elements show through here, and its length
   * drives toString's count.
   */
  public void setShutdownTimes(Timestamp[] shutdownTimes_)
  {
    _shutdownTimes = shutdownTimes_;
  }

  /**
   * Same array object that setCheckpointFailure received; null until set.
   */
  public DbSaveFailure[] getCheckpointFailure()
  {
    return _checkpointFailure;
  }

  public void setCheckpointFailure(DbSaveFailure[] checkpointFailure_)
  {
    _checkpointFailure = checkpointFailure_;
  }

  /**
   * Same array object that setTailpointFailure received; null until set.
   */
  public DbSaveFailure[] getTailpointFailure()
  {
    return _tailpointFailure;
  }

  public void setTailpointFailure(DbSaveFailure[] tailpointFailure_)
  {
    _tailpointFailure = tailpointFailure_;
  }

  public DbSize getSize()
  {
    return _size;
  }

  public void setSize(DbSize size_)
  {
    _size = size_;
  }

  public boolean getContinuousRollback()
  {
    return _continuousRollback;
  }

  public void setContinuousRollback(boolean continuousRollback_)
  {
    _continuousRollback = continuousRollback_;
  }

  public Timestamp getFirstTransactionOn()
  {
    return _firstTransactionOn;
  }

  public void setFirstTransactionOn(Timestamp firstTransactionOn_)
  {
    _firstTransactionOn = firstTransactionOn_;
  }

}
