/*
 * Computes the value from the supplier on the first get and returns that same value afterwards.
 * Under contention, or while the supplier returns null, the supplier may run more than once.
 */
package com.torneno.util;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class LazyReference<T> {
  private final AtomicReference<T> reference = new AtomicReference<>();
  private final Supplier<T> initializer;

  public LazyReference(Supplier<T> initializer){
    this.initializer = initializer;
  }

  public T get() {
    return reference.accumulateAndGet(null, (prev, ignored) -> prev != null ? prev : initializer.get());
  }
}
