package com.lanritec.platform.executor;

import com.lanritec.platform.datagrid.map.DistributedMap;

import java.io.Serializable;

/**
 * Supplies the distributed map keyed by String whose values must be Serializable.
 */
@FunctionalInterface
public interface DistributedMapProvider<T extends Serializable> {

  /**
   * Get the distributed map.
   *
   * @return DistributedMap the distributed map.
   */
  DistributedMap<String, T> get();
}
