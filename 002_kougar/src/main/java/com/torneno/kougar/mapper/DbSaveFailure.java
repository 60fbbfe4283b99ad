/*
 * Plain holder pairing an error text with a timestamp; GateWayInfo keeps arrays of these and
 * prints only their counts.
 */
package com.torneno.kougar.mapper;

import java.sql.Timestamp;

public class DbSaveFailure
{
  private String _error;
  private Timestamp _timestamp;


  public String getError()
  {
    return _error;
  }

  public void setError(String error_)
  {
    _error = error_;
  }

  public Timestamp getTimestamp()
  {
    return _timestamp;
  }

  public void setTimestamp(Timestamp timestamp_)
  {
    _timestamp = timestamp_;
  }
}
