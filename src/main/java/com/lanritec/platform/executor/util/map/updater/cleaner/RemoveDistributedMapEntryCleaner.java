/*
 * Removes a single map entry under its per-key lock, acting as a cleaner for
 * DistributedMapUpdater. A key whose lock cannot be taken at once is logged as an error and left
 * in place, with no retry.
 */
package com.lanritec.platform.executor.util.map.updater.cleaner;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

public class RemoveDistributedMapEntryCleaner<V extends Serializable>
  implements BiConsumer<DistributedMap<String, V>, Map.Entry<String, V>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final LogHelper logger;

  public RemoveDistributedMapEntryCleaner(final LogHelper logger) {
    Objects.requireNonNull(logger);

    this.logger = logger;
  }

  public RemoveDistributedMapEntryCleaner() {
    this(DistributedMapUpdater.DEFAULT_LOGGER);
  }

  @Override
  public void accept(final DistributedMap<String, V> distributedMap, final Map.Entry<String, V> entry) {
    final String mapKey = entry.getKey();
    // The unlock in removeEntry is reached only through this branch, so it always pairs with a
    // lock this call acquired.
    if (distributedMap.tryLock(mapKey)) {
      removeEntry(distributedMap, entry);
    } else {
      this.logger.error("Cannot lock map %s to remove entry %s.", distributedMap.getMapName(), mapKey);
    }
  }

  private void removeEntry(final DistributedMap<String, V> distributedMap, final Map.Entry<String, V> entry) {
    try {
      // Removal is by key only, so it drops whatever value the key holds now, even if that value
      // changed since the updater's snapshot.
      distributedMap.remove(entry.getKey());

      this.logger.info("Removed entry %s from map %s.", entry.getKey(), distributedMap.getMapName());
    } catch (final Exception e) {
      this.logger.error(e, "Cannot remove entry %s from map %s.", entry.getKey(), distributedMap.getMapName());
    } finally {
      distributedMap.unlock(entry.getKey());
    }
  }

}
