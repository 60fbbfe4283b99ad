/*
 * Stand-in for the engine client's request (the real client is not available): one call of an
 * engine function, built with its builder; createAPIRequest gives the 15 slots of the legacy IPC
 * API call (see KomodoRequestField).
 */
package com.appian.komodo.api;

import com.torneno.util.DateTimeUtils;

import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

public final class EngineRequest {

  public static final Integer TRUE = 1;
  private static final Integer FALSE = 0;
  private static final Integer API_CALL = 2;
  private static final Integer DEFAULT_TRANSACTION_ID = 0;

  private final EngineCredentials credentials;
  private final String functionName;
  private final Object[] params;
  private final boolean updateFlag;
  private final String localeId;
  private final String timeZoneId;
  private final boolean isForMigration;
  private final String interfaceName;
  private final String engineTopologyName;
  private final Integer shard;

  private EngineRequest(Builder b) {
    credentials = b.credentials;
    functionName = b.functionName;
    params = b.params;
    updateFlag = b.updateFlag;
    localeId = b.localeId;
    timeZoneId = b.timeZoneId;
    isForMigration = b.isForMigration;
    interfaceName = b.interfaceName;
    engineTopologyName = b.engineTopologyName;
    shard = b.shard;
  }

  public static Builder builder() {
    return new Builder();
  }

  public EngineCredentials getCredentials() {
    return credentials;
  }

  public String getIdentity() {
    return credentials != null ? credentials.getIdentity() : null;
  }

  public String getFunctionName() {
    return functionName;
  }

  public Object[] getParams() {
    return params;
  }

  public boolean getUpdateFlag() {
    return updateFlag;
  }

  public String getLocaleId() {
    return localeId;
  }

  public String getTimeZoneId() {
    return timeZoneId;
  }

  public boolean getIsForMigration() {
    return isForMigration;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public String getEngineTopologyName() {
    return engineTopologyName;
  }

  public Integer getShard() {
    return shard;
  }

  public Object[] createAPIRequest() {
    double timestampDouble = DateTimeUtils.toKTimestamp(System.currentTimeMillis());
    return new Object[] {
      API_CALL,
      updateFlag ? TRUE : FALSE,
      interfaceName,
      functionName,
      params,
      getIdentity(),
      localeId != null ? localeId : "",
      timeZoneId != null ? timeZoneId : "",
      DateTimeUtils.toKIntegerTimestamp(timestampDouble),
      timestampDouble,
      ThreadLocalRandom.current().nextInt(),
      DEFAULT_TRANSACTION_ID,
      API_CALL,
      engineTopologyName,
      shard
    };
  }

  public static final class Builder {
    private EngineCredentials credentials;
    private String functionName;
    private Object[] params = new Object[0];
    private boolean updateFlag;
    private String localeId;
    private String timeZoneId;
    private boolean isForMigration;
    private String interfaceName;
    private String engineTopologyName;
    private Integer shard;

    private Builder() {
    }

    public Builder setCredentials(EngineCredentials credentials) {
      this.credentials = credentials;
      return this;
    }

    public Builder setFunctionName(String functionName) {
      this.functionName = functionName;
      return this;
    }

    public Builder setParams(Object[] params) {
      this.params = params;
      return this;
    }

    public Builder setUpdateFlag(boolean updateFlag) {
      this.updateFlag = updateFlag;
      return this;
    }

    public Builder setLocaleId(String localeId) {
      this.localeId = localeId;
      return this;
    }

    public Builder setTimeZoneId(String timeZoneId) {
      this.timeZoneId = timeZoneId;
      return this;
    }

    public Builder setTimeZone(TimeZone timeZone) {
      return setTimeZoneId(timeZone != null ? timeZone.getID() : null);
    }

    public Builder setIsForMigration(boolean isForMigration) {
      this.isForMigration = isForMigration;
      return this;
    }

    public Builder setInterfaceName(String interfaceName) {
      this.interfaceName = interfaceName;
      return this;
    }

    public Builder setEngineTopologyName(String engineTopologyName) {
      this.engineTopologyName = engineTopologyName;
      return this;
    }

    public Builder setShard(Integer shard) {
      this.shard = shard;
      return this;
    }

    public EngineRequest clientRequest() {
      return new EngineRequest(this);
    }
  }
}
