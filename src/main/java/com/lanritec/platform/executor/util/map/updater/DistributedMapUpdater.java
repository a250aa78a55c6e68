/*
 * Runs one pass over a distributed map. Each entry is tested with the filter, each decision is
 * logged at trace level, and each entry that passes is handed to the cleaner together with the
 * map. Filter and cleaner are supplied by the caller, so the updater itself never changes the map;
 * any removal or reset is done by the cleaner.
 */
package com.lanritec.platform.executor.util.map.updater;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class DistributedMapUpdater<V extends Serializable> implements Consumer<DistributedMap<String, V>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final LogHelper DEFAULT_LOGGER = new LogHelper("DistributedMapUpdater");

  private final LogHelper logger;

  private final Predicate<Map.Entry<String, V>> filter;

  private final BiConsumer<DistributedMap<String, V>, Map.Entry<String, V>> cleaner;

  public DistributedMapUpdater(final Predicate<Map.Entry<String, V>> filter,
                               final BiConsumer<DistributedMap<String, V>, Map.Entry<String, V>> cleaner,
                               final LogHelper logger) {
    Objects.requireNonNull(filter);
    Objects.requireNonNull(cleaner);
    Objects.requireNonNull(logger);

    this.filter = filter;
    this.cleaner = cleaner;
    this.logger = logger;
  }

  public DistributedMapUpdater(final Predicate<Map.Entry<String, V>> filter,
                               final BiConsumer<DistributedMap<String, V>, Map.Entry<String, V>> cleaner) {
    this(filter, cleaner, DEFAULT_LOGGER);
  }

  @Override
  public void accept(final DistributedMap<String, V> distributedMap) {
    // The entry set is copied into an ImmutableSet first, so cleaners that remove or put entries
    // do not alter the collection being streamed. Entries added during the pass are not seen, and
    // a value in the snapshot may be stale by the time its cleaner runs.
    ImmutableSet.copyOf(distributedMap.entrySet()).stream()
      .filter(entry -> {
        final boolean result = this.filter.test(entry);

        // Example: an entry the filter rejects is logged as "Skip <mapName> update" with the
        // filter and the entry, and the cleaner is not called for it.
        final String action = result ? "Process" : "Skip";
        this.logger.trace("%s %s update\nFilter: %s\nEntry: %s", action, distributedMap.getMapName(), this.filter,
          entry);

        return result;
      })
      .forEach(entry -> this.cleaner.accept(distributedMap, entry));
  }

}
