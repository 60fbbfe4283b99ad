/*
 * Sends engine requests through an EngineChannel and blocks for the answer; it is the concrete
 * KougarConnection that EngineConnectionManager creates. internalCall is reached through
 * KougarConnection.call after the filters run. It waits without honoring interrupts, logs
 * round-trip and engine-reported times when timing is on, and rethrows the cause of a failed
 * future.
 */
package com.torneno.kougar.driver;

import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.api.EngineResponse;
import com.appian.komodo.client.EngineChannel;
import com.appian.komodo.client.LoadBalancer;
import com.appian.komodo.client.NameResolver;
import com.appian.komodo.client.config.ClientConfiguration;
import com.appian.komodo.config.EngineId;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class EngineKougarConnection extends KougarConnection {

  private final EngineChannel engineChannel;

  /**
   * Nanoseconds in one day, used to turn the engine's duration, read here as a fraction of a day,
   * into nanoseconds: 0.000001 days gives 86,400,000 ns, which is 86.4 ms.
   */
  private static final double NANOS_PER_DAY_DOUBLE = 1e9 * 60 * 60 * 24;

  public EngineKougarConnection(EngineId engineId,
                                NameResolver nameResolver,
                                LoadBalancer loadBalancer,
                                ClientConfiguration clientConfiguration) {
    this(EngineChannel.builder()
      .setEngineId(engineId)
      .setNameResolver(nameResolver)
      .setLoadBalancer(loadBalancer)
      .setClientConfiguration(clientConfiguration)
      .build());
  }

  @VisibleForTesting
  public EngineKougarConnection(EngineChannel engineChannel) {
    this.engineChannel = engineChannel;
  }

  @Override
  protected EngineResponse internalCall(EngineRequest engineRequest) {
    final Logger timingLog = KougarTimingUtils.getTimingLog(engineRequest.getFunctionName());
    long start = 0;
    // The clock is read only when the chosen timing log is at INFO; otherwise start stays 0 and is
    // never used.
    if (timingLog.isInfoEnabled()) {
      start = System.nanoTime();
    }
    Future<EngineResponse> responseFuture = engineChannel.call(engineRequest);
    try {
      // Waits until the future completes even if the thread is interrupted; Guava sets the
      // interrupt flag again afterwards.
      EngineResponse engineResponse = Uninterruptibles.getUninterruptibly(responseFuture);
      if (timingLog.isInfoEnabled()) {
        long total = System.nanoTime() - start;
        long kTiming = (long) (NANOS_PER_DAY_DOUBLE * engineResponse.getDuration());
        timingLog.info(
          KougarTimingUtils.timing(
            engineRequest.getEngineTopologyName(),
            engineRequest.getFunctionName(),
            engineRequest.getUpdateFlag(),
            engineRequest.getIdentity(),
            total,
            kTiming));
      }
      return engineResponse;
    } catch (ExecutionException e) {
      // Throwables.propagate rethrows a RuntimeException or Error unchanged and wraps a checked
      // cause in RuntimeException; the next line only satisfies the compiler.
      Throwables.propagate(e.getCause()); // Always throws
      throw new UnsupportedOperationException("UNREACHABLE");
    }
  }

  @Override
  public boolean isPrimaryAvailable() {
    return engineChannel.isPrimaryAvailable();
  }

  @Override
  public EngineId getEngineId() {
    return engineChannel.getEngineId();
  }
}
