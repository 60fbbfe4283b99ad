/*
 * Immutable description of one remote function call: the function name, its prepared parameters,
 * credentials, locale and time-zone ids, one instant as both an integer and a double timestamp, a
 * random integer and a transaction id. The public constructors take the current clock time, a
 * thread-local random value and transaction id 0, then delegate to the package-private
 * constructor. That constructor also turns null locale and time-zone ids into empty strings.
 * createAPIRequest flattens these fields, plus per-call routing values, into a positional array.
 */
package com.torneno.kougar.driver.ipc;

import com.torneno.i18n.LocaleUtils;
import com.torneno.kougar.mapper.parameters.ParameterPreparer;
import com.torneno.services.KougarCredentials;
import com.torneno.util.DateTimeUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class RequestCall {
    /**
     * These are the update-flag encodings written into the request array; createAPIRequest picks
     * between them by its override argument, not by the stored updateFlag.
     */
    private static final Integer UPDATE_FALSE = 0;
    private static final Integer UPDATE_TRUE = 1;
    /**
     * Every public constructor passes 0 here; only the test constructor can set another id.
     */
    private static final int DEFAULT_TRANSACTION_ID = 0;

    private final boolean updateFlag;
    private final String functionName;
    /**
     * Every constructor passes an Object[], and the array reference is stored without copying, so
     * later changes by the caller show up in the request.
     */
    private final Object params;
    private final KougarCredentials credentials;
    private final String localeId;
    private final String timeZoneId;
    private final int timestampInteger;
    private final double timestampDouble;
    private final int randomInteger;
    private final int transactionId;

    /**
     * Converts the raw arguments against the mapped parameter types first, then continues as the
     * prepared-parameters constructor.
     */
    public RequestCall(KougarCredentials credentials, String functionName, Object[] params, Class[] mappedParamaters, boolean updateFlag, Locale locale, TimeZone timeZone) {
        this(credentials, functionName, ParameterPreparer.prepareParameters(mappedParamaters, params), updateFlag, locale, timeZone);
    }

    public RequestCall(KougarCredentials credentials, String functionName, Object[] preparedParameters, boolean updateFlag, Locale locale, TimeZone timeZone) {
        // A null locale or time zone becomes an empty id here; otherwise LocaleUtils and
        // TimeZone.getID supply the ids.
        this(System.currentTimeMillis(), credentials, functionName, preparedParameters, updateFlag, locale == null ? "" : LocaleUtils.getLocaleId(locale), timeZone == null ? "" : timeZone.getID(), nextRandom(), DEFAULT_TRANSACTION_ID);
    }

    /**
     * Takes the ids as given; the delegated constructor turns null ids into empty strings.
     */
    public RequestCall(KougarCredentials credentials, String functionName, Object[] params, boolean updateFlag, String localeId, String timeZoneId) {
        this(System.currentTimeMillis(), credentials, functionName, params, updateFlag, localeId, timeZoneId, nextRandom(), DEFAULT_TRANSACTION_ID);
    }

    /**
     * For testability
     */
    @VisibleForTesting
    RequestCall(long ms, KougarCredentials credentials, String functionName, Object[] params, boolean updateFlag, String localeId, String timeZoneId, int randomInteger, int transactionId) {
        // The millisecond time is converted once to the double timestamp, and the integer
        // timestamp is derived from that double, so both fields describe the same instant.
        double tsd = DateTimeUtils.toKTimestamp(ms);
        this.updateFlag = updateFlag;
        this.functionName = functionName;
        this.params = params;
        this.credentials = credentials;
        this.localeId = localeId != null ? localeId : "";
        this.timeZoneId = timeZoneId != null ? timeZoneId : "";
        this.timestampInteger = DateTimeUtils.toKIntegerTimestamp(tsd);
        this.timestampDouble = tsd;
        this.randomInteger = randomInteger;
        this.transactionId = transactionId;
    }

    /**
     * May be any int, negative included; the per-thread generator avoids contention between
     * concurrent callers.
     */
    private static int nextRandom() {
        return ThreadLocalRandom.current().nextInt();
    }

    public boolean isUpdateFlag() {
        return updateFlag;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object getParams() {
        return params;
    }

    public KougarCredentials getCredentials() {
        return credentials;
    }

    /**
     * Returns null instead of throwing when no credentials were given.
     */
    public String getIdentity() {
        return credentials != null ? credentials.getIdentity() : null;
    }

    public String getLocaleId() {
        return localeId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public int getTimestampInteger() {
        return timestampInteger;
    }

    public double getTimestampDouble() {
        return timestampDouble;
    }

    public int getRandomInteger() {
        return randomInteger;
    }

    /**
     * The marker constant appears both first and at index 12, the override flag becomes 1 or 0,
     * and the stored updateFlag itself is not sent; engine and shard ids come from the caller on
     * each call.
     */
    public Object[] createAPIRequest(String interfaceName, boolean overrideUpdateFlag, String engineId, Integer shardId) {
        return new Object[] {
            IpcConnection.KOMODO_API_CALL,
            overrideUpdateFlag ? UPDATE_TRUE : UPDATE_FALSE,
            interfaceName,
            functionName,
            params,
            credentials.getPayload(),
            localeId,
            timeZoneId,
            timestampInteger,
            timestampDouble,
            randomInteger,
            transactionId,
            IpcConnection.KOMODO_API_CALL,
            engineId,
            shardId
        };
    }
}
