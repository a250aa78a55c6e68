/*
 * Guice checked provider whose get may fail with ClusterNotAvailableException.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.google.inject.throwingproviders.CheckedProvider;

public interface ClusterResourceProvider<T> extends CheckedProvider<T> {

  @Override
  T get() throws ClusterNotAvailableException;
}
