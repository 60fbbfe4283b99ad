/*
 * Records the timing and outcome of one engine function call and delivers it as an immutable
 * snapshot to a monitor callback. startCall returns a DefaultTracker when a callback is present
 * and the shared no-op tracker otherwise, so callers can report every stage without checking. The
 * tracker gathers durations as the call proceeds. Each of credentialsFailed, callFailed and
 * callSucceeded copies its fields into a new EngineRequestTelemetry and passes that to the
 * callback. Fields not yet reached at that point stay zero or null.
 */
package com.torneno.kougar.services;

import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.config.EngineId;
import com.torneno.util.DateTimeUtils;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public final class EngineRequestTelemetry {

  /**
   * Converted from System.currentTimeMillis, so it is always a multiple of 1000 microseconds.
   */
  private final long startMicrosSinceEpoch; // UTC
  private final EngineId engineId;
  private final String functionName;
  @Nullable
  private final EngineRequest engineRequest;
  private final Status status;
  @Nullable
  private final Object[] args;
  private final long obtainCredentialsMicros;
  private final long prepareParametersMicros;
  @Nullable
  private final Throwable callError;
  /**
   * Engine-reported execution time in microseconds; see kExecution for how it is derived.
   */
  private final long kExecutionMicros;
  private final long classicCallMicros;
  @Nullable
  private final ResultConversion resultConversion;
  private final long resultConversionMicros;
  private final long totalCallMicros;

  public enum Status {
    SUCCESS, CREDENTIALS_FAILURE, CALL_FAILURE
  }

  public enum ResultConversion {
    RESULT, VOID_RESULT, THROWABLE
  }

  /**
   * Copies the tracker's field values at publish time, so later tracker changes do not reach this
   * snapshot; the args array and other objects are shared by reference.
   */
  private EngineRequestTelemetry(DefaultTracker tracker) {
    this.startMicrosSinceEpoch = tracker.startMicrosSinceEpoch;
    this.engineId = tracker.engineId;
    this.functionName = tracker.functionName;
    this.engineRequest = tracker.engineRequest;
    this.status = tracker.status;
    this.args = tracker.args;
    this.obtainCredentialsMicros = tracker.obtainCredentialsMicros;
    this.prepareParametersMicros = tracker.prepareParametersMicros;
    this.callError = tracker.callError;
    this.kExecutionMicros = tracker.kExecutionMicros;
    this.classicCallMicros = tracker.classicCallMicros;
    this.resultConversion = tracker.resultConversion;
    this.resultConversionMicros = tracker.resultConversionMicros;
    this.totalCallMicros = tracker.totalCallMicros;
  }

  public long getStartMicrosSinceEpoch() {
    return startMicrosSinceEpoch;
  }

  public EngineId getEngineId() {
    return engineId;
  }

  public String getFunctionName() {
    return functionName;
  }

  public EngineRequest getEngineRequest() {
    return engineRequest;
  }

  public Status getStatus() {
    return status;
  }

  /**
   * Returns the same array passed to startCall, not a copy.
   */
  public Object[] getArgs() {
    return args;
  }

  public long getObtainCredentialsMicros() {
    return obtainCredentialsMicros;
  }

  public long getPrepareParametersMicros() {
    return prepareParametersMicros;
  }

  @Nullable
  public Throwable getCallError() {
    return callError;
  }

  public long getKExecutionMicros() {
    return kExecutionMicros;
  }

  @Nullable
  public ResultConversion getResultConversion() {
    return resultConversion;
  }

  public long getResultConversionMicros() {
    return resultConversionMicros;
  }

  public long getTotalCallMicros() {
    return totalCallMicros;
  }

  /**
   * Classic call time spent outside engine execution; for example a classicCallMicros of 12000 and
   * a kExecutionMicros of 9000 give 3000.
   */
  public long getClassicOtherMicros() {
    return classicCallMicros - kExecutionMicros;
  }

  public long getNonKExecutionMicros() {
    return totalCallMicros - kExecutionMicros;
  }

  /**
   * The part of the total not covered by execution, credentials, parameter preparation or result
   * conversion; for example 20000 − 9000 − 3000 − 1000 − 2000 gives 5000.
   */
  public long getInferredQueuingMicros() {
    return totalCallMicros - kExecutionMicros - obtainCredentialsMicros - prepareParametersMicros - resultConversionMicros;
  }


  /**
   * Callbacks for each stage of an engine call. DefaultTracker expects credentialsSucceeded before
   * callFailed or callSucceeded so that the status advances. It also expects markClassicCallStart
   * before kExecution. Exactly one of credentialsFailed, callFailed or callSucceeded publishes the
   * snapshot.
   */
  public interface Tracker {

    /**
     * True only for DefaultTracker, so callers can skip gathering telemetry inputs when nothing
     * listens.
     */
    boolean isEnabled();

    /**
     * Takes a System.nanoTime start reading, unlike the other long parameters, which are elapsed
     * nanoseconds.
     */
    void credentialsSucceeded(long obtainCredentialsNanoStart);

    void parametersPrepared(long prepareParametersNanos);

    void credentialsFailed(long obtainCredentialsNanos);

    void callFailed(EngineRequest engineRequest, Throwable callError);

    void callSucceeded(EngineRequest engineRequest);

    /**
     * The value is scaled by DateTimeUtils.MILLIS_PER_DAY to give milliseconds.
     */
    void kExecution(Double engineResponseDuration);

    void convertVoidResult(long nanos);

    void convertResult(long nanos);

    void convertThrowable(long nanos);

    /**
     * Marks the start of the classic call; its duration is measured up to the call of <code>kExecution</code>.
     */
    void markClassicCallStart();
  }

  /**
   * Takes both start readings here: the wall clock for reporting, and nanoTime as the baseline for
   * totalCallMicros.
   */
  public static Tracker startCall(Optional<Consumer<EngineRequestTelemetry>> monitorCallback, EngineId engineId, String functionName, Object[] args) {
    return monitorCallback.isPresent() ? new DefaultTracker(
      monitorCallback.get(),
      engineId,
      functionName,
      TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis()),
      System.nanoTime(),
      args) : NOOP_TRACKER;
  }

  private static final class DefaultTracker implements Tracker {

    private final Consumer<EngineRequestTelemetry> monitorCallback;
    private final EngineId engineId;

    private final String functionName;
    private final Object[] args;
    private EngineRequest engineRequest;
    private Status status;
    private final long startMicrosSinceEpoch;
    private final long startNanoTime;
    private long classicCallStartNanoTime;
    private long obtainCredentialsMicros;
    private long prepareParametersMicros;

    private long kExecutionMicros;
    private long classicCallMicros;
    private long resultConversionMicros;
    private long totalCallMicros;
    private ResultConversion resultConversion;
    private Throwable callError;

    public DefaultTracker(Consumer<EngineRequestTelemetry> monitorCallback,
      EngineId engineId,
      String functionName,
    long startMicrosSinceEpoch,
      long startNanoTime,
      Object[] args) {
      this.monitorCallback = monitorCallback;
      this.startMicrosSinceEpoch = startMicrosSinceEpoch;
      this.startNanoTime = startNanoTime;
      this.engineId = engineId;
      this.functionName = functionName;
      // The status starts at CREDENTIALS_FAILURE, so a snapshot published before
      // credentialsSucceeded reports that. credentialsSucceeded moves it to CALL_FAILURE, and only
      // callSucceeded sets SUCCESS.
      this.status = Status.CREDENTIALS_FAILURE;
      this.args = args;
    }

    @Override
    public boolean isEnabled() {
      return true;
    }

    @Override
    public void credentialsFailed(long obtainCredentialsNanos) {
      // Publishes at once, so totalCallMicros and all later stage fields are still zero or null in
      // this snapshot.
      this.obtainCredentialsMicros = TimeUnit.NANOSECONDS.toMicros(obtainCredentialsNanos);
      EngineRequestTelemetry telemetry = new EngineRequestTelemetry(this);
      this.monitorCallback.accept(telemetry);
    }

    @Override
    public void credentialsSucceeded(long obtainCredentialsNanoStart) {
      // The duration is worked out here as the current nanoTime minus the start reading the caller
      // passed in.
      this.obtainCredentialsMicros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - obtainCredentialsNanoStart);
      this.status = Status.CALL_FAILURE;
    }

    @Override
    public void parametersPrepared(long prepareParametersNanos) {
      this.prepareParametersMicros = TimeUnit.NANOSECONDS.toMicros(prepareParametersNanos);
    }

    @Override
    public void markClassicCallStart() {
      this.classicCallStartNanoTime = System.nanoTime();
    }

    @Override
    public void kExecution(Double engineResponseDuration) {
      // Closes the interval opened by markClassicCallStart.
      this.classicCallMicros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - classicCallStartNanoTime);
      // For example, 0.0001 days × 86,400,000 gives 8640 ms, which becomes 8,640,000 µs; the long
      // cast drops any fraction of a millisecond.
      this.kExecutionMicros = TimeUnit.MILLISECONDS.toMicros((long) (DateTimeUtils.MILLIS_PER_DAY * engineResponseDuration));
    }

    @Override
    public void convertVoidResult(long nanos) {
      this.resultConversion = ResultConversion.VOID_RESULT;
      // The three convert methods share one slot, so the last one called decides resultConversion
      // and its duration.
      this.resultConversionMicros = TimeUnit.NANOSECONDS.toMicros(nanos);
    }

    @Override
    public void convertResult(long nanos) {
      this.resultConversion = ResultConversion.RESULT;
      this.resultConversionMicros = TimeUnit.NANOSECONDS.toMicros(nanos);
    }

    @Override
    public void convertThrowable(long nanos) {
      this.resultConversion = ResultConversion.THROWABLE;
      this.resultConversionMicros = TimeUnit.NANOSECONDS.toMicros(nanos);
    }

    @Override
    public void callFailed(EngineRequest engineRequest, Throwable callError) {
      this.engineRequest = engineRequest;
      // The total is measured from the nanoTime reading taken in startCall.
      this.totalCallMicros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startNanoTime);
      this.callError = callError;
      EngineRequestTelemetry telemetry = new EngineRequestTelemetry(this);
      // The callback runs on the calling thread before this method returns.
      this.monitorCallback.accept(telemetry);
    }

    @Override
    public void callSucceeded(EngineRequest engineRequest) {
      this.engineRequest = engineRequest;
      this.totalCallMicros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startNanoTime);
      // SUCCESS is set only here; callFailed keeps whatever status the credentials step left.
      this.status = Status.SUCCESS;
      EngineRequestTelemetry telemetry = new EngineRequestTelemetry(this);
      this.monitorCallback.accept(telemetry);
    }

  }

  /**
   * A single shared instance, returned by startCall whenever no callback is given.
   */
  public static final Tracker NOOP_TRACKER = new NonTracker();

  /**
   * Every method is empty and isEnabled returns false, so nothing is timed or published.
   */
  private static final class NonTracker implements Tracker {
    @Override
    public boolean isEnabled() {
      return false;
    }

    @Override
    public void credentialsFailed(long obtainCredentialsNanos) {

    }

    @Override
    public void credentialsSucceeded(long obtainCredentialsNanoStart) {

    }

    @Override
    public void parametersPrepared(long prepareParametersNanos) {

    }

    @Override
    public void markClassicCallStart() {

    }

    @Override
    public void callFailed(EngineRequest engineRequest, Throwable callError) {

    }

    @Override
    public void callSucceeded(EngineRequest engineRequest) {

    }

    @Override
    public void kExecution(Double engineResponseDuration) {

    }

    @Override
    public void convertVoidResult(long nanos) {

    }

    @Override
    public void convertResult(long nanos) {

    }

    @Override
    public void convertThrowable(long nanos) {

    }
  }

}
