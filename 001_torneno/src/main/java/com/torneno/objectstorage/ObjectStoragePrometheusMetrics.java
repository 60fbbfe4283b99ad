/*
 * Prometheus counters of object store reads, writes and errors, labelled by the kind of object (and
 * of error).
 */
package com.torneno.objectstorage;

import io.prometheus.client.Counter;

public final class ObjectStoragePrometheusMetrics {

  public enum ObjectType { MINI_WEBSITES, PROCESS_NOTES }

  public enum ErrorType { READ, WRITE }

  public static final Counter READS_COUNTER = Counter.build()
      .name("object_storage_reads").help("Objects read from the object store.")
      .labelNames("object_type").register();

  public static final Counter WRITES_COUNTER = Counter.build()
      .name("object_storage_writes").help("Objects written to the object store.")
      .labelNames("object_type").register();

  public static final Counter ERRORS_COUNTER = Counter.build()
      .name("object_storage_errors").help("Failed object store reads and writes.")
      .labelNames("object_type", "error_type").register();

  private ObjectStoragePrometheusMetrics() {
  }
}
