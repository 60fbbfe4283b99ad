/*
 * Gives reads on an engine a floor of the newest write seen on it. response() records the highest
 * transaction id returned by updating responses, keyed by connection name, and request() stamps
 * that id onto each non-write request as its minimum. The map is concurrent so that one instance
 * can serve many connections at once. A response whose retry code is 1, meaning the engine could
 * not reach that minimum, becomes a ReadRequestRejectedException.
 */
package com.torneno.kougar.driver.ipc;

import com.appian.komodo.api.EngineRequest;
import com.appian.komodo.api.TransactionId;
import com.torneno.kougar.driver.exceptions.ReadRequestRejectedException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Simple Komodo filter which keeps track of latest transaction id
 * per engine and add it to the requests directed to given engine:
 *
 * 1) Write request: No TXID is specified, and the latest transaction id
 * reported by the engine is recorded locally.
 *
 * 2) Read request: Latest TXID is specified as the minimum transaction id
 * the read has to be executed on.
 */
public class DataConsistencyKomodoFilter implements KomodoFilter {

  private static final Logger LOG = Logger.getLogger(DataConsistencyKomodoFilter.class);

  private static final long ZERO = 0l;
  public static final int CANNOT_SATISFY_MIN_TX_RETRY_CODE = 1;
  public static final int DEFAULT_KOMODO_RETRY_CODE = 0;

  /**
   * Keyed by IpcConnection.getName(); a stored value never decreases because response() keeps the
   * maximum.
   */
  private final Map<String, Long> latestTransactionIdPerEngine = new ConcurrentHashMap<>();

  @Override
  public Object[] request(IpcConnection ipcConnection, Object[] komodoApiRequest) {
    if(!isWriteRequest(komodoApiRequest)) {
      // An engine with no recorded update yields 0, so the first read to an engine asks for
      // minimum transaction 0.
      long minTxId = latestTransactionIdPerEngine.getOrDefault(ipcConnection.getName(), ZERO);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Setting min transaction id for read request to engine " + ipcConnection.getName() + " to " + minTxId);
      }
      // Overwrites the request's transaction slot in place; the array passed in is the same one
      // returned.
      komodoApiRequest[KomodoRequestField.IDX_KOMODO_API_TID.getIndex()] = TransactionId.from(minTxId).toKFormat();
    }
    return komodoApiRequest;
  }

  @Override
  public Object[] response(IpcConnection ipcConnection, Object[] komodoApiRequest, Object[] komodoApiResult) {
    if (isUpdateOccurred(komodoApiResult)) {
      long txId = getTxIdFromResponse(komodoApiResult);
      String engine = ipcConnection.getName();
      // compute is atomic per key, so concurrent responses keep the larger id: a current 40 and a
      // reported 37 leave 40.
      final long newTxId = latestTransactionIdPerEngine.compute(engine, (k, currentTx) -> currentTx == null ? txId : Math.max(currentTx, txId));
      if (LOG.isTraceEnabled()) {
        LOG.trace("Updated transaction id for engine " + ipcConnection.getName() + " to " + newTxId);
      }
    } else if(getRetryCodeFromResponse(komodoApiResult) == CANNOT_SATISFY_MIN_TX_RETRY_CODE) {
      // The rejection reports the minimum id the request carried, read back from the request
      // array.
      throw new ReadRequestRejectedException(ipcConnection.getName(), ipcConnection.getHostAndPort(), getTxIdFromRequest(komodoApiRequest));
    }
    return komodoApiResult;
  }

  private static boolean isWriteRequest(Object[] request) {
    return Objects.equals(KomodoRequestField.IDX_KOMODO_API_UPDATE.get(request), EngineRequest.TRUE);
  }

  private static boolean isUpdateOccurred(Object[] response) {
    return Objects.equals(KomodoResponseField.IDX_KOMODO_API_RESULT_UPDATED.get(response), EngineRequest.TRUE);
  }

  private static long getTxIdFromResponse(Object[] response) {
    Object responseTxIdValue = KomodoResponseField.IDX_KOMODO_API_RESULT_TID.get(response);
    return toTransactionId(responseTxIdValue).getId();
  }

  private static long getTxIdFromRequest(Object[] request) {
    Object requestTxIdValue = KomodoRequestField.IDX_KOMODO_API_TID.get(request);
    return toTransactionId(requestTxIdValue).getId();
  }

  public static int getRetryCodeFromResponse(Object[] response) {
    Object responseRetryCodeValue = KomodoResponseField.IDX_KOMODO_API_RESULT_RETRY_CODE.get(response);
    // A missing retry code counts as 0, the default code.
    return responseRetryCodeValue != null ? ((Number)responseRetryCodeValue).intValue() : DEFAULT_KOMODO_RETRY_CODE;
  }

  public static TransactionId toTransactionId(Object txIdObject) {
    // Accepts either the engine's int[] form or any Number; any other type fails the Number cast.
    return txIdObject instanceof int[] ? TransactionId.fromKFormat((int[])txIdObject) : TransactionId.from(((Number) txIdObject).longValue());
  }

}
