/*
 * Generic read-and-write holder for a single value of type T.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

public interface SharedProperty<T> {
  T get();

  void set(T value);
}
