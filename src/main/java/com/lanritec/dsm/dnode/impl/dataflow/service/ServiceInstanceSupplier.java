/*
 * Keeps data flow service instances in a concurrent map keyed by their configured instance name,
 * for lookup by name or as a snapshot of all.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowServiceInstance;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Finds data flow service instances by name
 */
public class ServiceInstanceSupplier implements Function<String, Optional<DataFlowServiceInstance>> {

  private final ConcurrentMap<String, DataFlowServiceInstance> instances = new ConcurrentHashMap<>();

  /**
   * An instance whose name is already registered replaces the earlier one.
   */
  public void addInstance(DataFlowServiceInstance instance) {
    instances.put(instance.getConfiguration().getDataFlowServiceInstanceName(), instance);
  }

  /**
   * An unregistered name gives an empty Optional.
   */
  @Override public Optional<DataFlowServiceInstance> apply(String instanceName) {
    return Optional.ofNullable(instances.get(instanceName));
  }

  /**
   * Copies the current values, so later additions do not change the returned list.
   */
  public ImmutableList<DataFlowServiceInstance> getAll() {
    return ImmutableList.copyOf(instances.values());
  }
}
