package com.torneno.kougar.mapper;

import com.torneno.kougar.driver.PoolInfo;

/**
 * Container for information about the "server" (database or appserver)
 * configuration. This is combination of PoolInfo and GateWayInfo.
 * 
 */
public class ServerInfo {
   private PoolInfo _poolInfo;
   private GateWayInfo _gateWayInfo;

   public void setPoolInfo(PoolInfo poolInfo_) {
      _poolInfo = poolInfo_;
   }

   public PoolInfo getPoolInfo() {
      return _poolInfo;
   }

   public void setGateWayInfo(GateWayInfo gateWayInfo_) {
      _gateWayInfo = gateWayInfo_;
   }

   public GateWayInfo getGateWayInfo() {
      return _gateWayInfo;
   }
}
