/*
 * Combines several selection strategies with logical OR, accepting an executor when any member
 * strategy accepts it.
 */
package com.lanritec.platform.logicaldatastore.internal.query;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;

import java.util.stream.StreamSupport;

class GlobalExecutorSelectionStrategy implements DataStoreSelectStrategy {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Iterable<DataStoreSelectStrategy> strategies;

  GlobalExecutorSelectionStrategy(Iterable<DataStoreSelectStrategy> strategies) {
    // The strategies are copied, so later changes to the caller's iterable do not alter selection.
    this.strategies = ImmutableList.copyOf(strategies);
  }

  @Override
  public boolean accept(PhysicalQueryExecutor physicalQueryExecutor) {
    // The sequential stream stops at the first strategy that accepts, and an empty list accepts
    // nothing.
    return StreamSupport.stream(strategies.spliterator(), false)
            .anyMatch(only -> only.accept(physicalQueryExecutor));
  }
}
