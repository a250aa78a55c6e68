/*
 * Resets a scheduled-job entry in place under its per-key lock, acting as a cleaner for
 * DistributedMapUpdater. The value is read fresh, copied for logging, reset, and written back
 * under the same key. If the lock is busy, the entry is logged as an error and left untouched.
 */
package com.lanritec.platform.executor.util.map.updater.cleaner;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.jobscheduler.util.ClusterLevelScheduledJobInfo;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

public class ResetDistributedMapEntryCleaner<V extends ClusterLevelScheduledJobInfo>
  implements BiConsumer<DistributedMap<String, V>, Map.Entry<String, V>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final LogHelper logger;

  public ResetDistributedMapEntryCleaner(final LogHelper logger) {
    Objects.requireNonNull(logger);

    this.logger = logger;
  }

  public ResetDistributedMapEntryCleaner() {
    this(DistributedMapUpdater.DEFAULT_LOGGER);
  }

  @Override
  public void accept(final DistributedMap<String, V> distributedMap, final Map.Entry<String, V> entry) {
    final String mapKey = entry.getKey();

    if (distributedMap.tryLock(mapKey)) {
      clean(distributedMap, entry);
    } else {
      this.logger.error("Cannot lock map %s to reset entry %s.", distributedMap.getMapName(), mapKey);
    }
  }

  private void clean(final DistributedMap<String, V> distributedMap, final Map.Entry<String, V> entry) {
    try {
      // The value is read again under the lock rather than taken from the entry, because the
      // updater's snapshot may be stale.
      final V value = distributedMap.get(entry.getKey());
      // The copy is taken before reset so that the info log shows the state that was cleared.
      final ClusterLevelScheduledJobInfo clone = new ClusterLevelScheduledJobInfo(value);

      value.reset();

      // put stores the reset value back under the key, so the change reaches the map rather than
      // only this local object.
      distributedMap.put(entry.getKey(), value);

      this.logger.info("Cleaned entry from map %s by acquiring lock. Map key: %s, value: %s.", distributedMap.getMapName(),
        entry.getKey(), clone);
    } catch (final Exception e) {
      this.logger.error(e, "Cannot reset entry %s from map %s.", entry.getKey(), distributedMap.getMapName());
    } finally {
      distributedMap.unlock(entry.getKey());
    }
  }

}
