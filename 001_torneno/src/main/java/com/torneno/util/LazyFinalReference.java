/*
 * Holds a value that starts empty and can be set exactly once, to non-null; get returns empty
 * until then. compareAndSet lets only the first initialize succeed when threads race, and every
 * later call throws IllegalStateException.
 */
package com.torneno.util;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * This class lazily supplies a value, but also makes a guarantee that once
 * the value is set to non-null, it will never change.
 */
public class LazyFinalReference<T> {
  private final AtomicReference<T> atomicReference = new AtomicReference<>();

  public Optional<T> get() {
    return Optional.ofNullable(atomicReference.get());
  }

  public void initialize(@Nonnull T t){
    if (t == null) { throw new NullPointerException("Must initialize to a non-null value!"); }
    if (!atomicReference.compareAndSet(null, t)) {
      throw new IllegalStateException("Reference already initialized to: " + atomicReference.get() + " cannot reinitialize to: " + t);
    }
  }
}
