/*
 * Reads the currently executing node UUID from a scheduled-job entry's value. A null value and a
 * null UUID both give an empty Optional, so callers need no null checks.
 */
package com.lanritec.platform.executor.util.map.updater.extractor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.util.ClusterLevelScheduledJobInfo;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class NodeUuidFromEntryExtractor<V extends ClusterLevelScheduledJobInfo>
  implements Function<Map.Entry<String, V>, Optional<String>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public Optional<String> apply(final Map.Entry<String, V> entry) {
    // flatMap calls findNodeUuidInValue only when the value is non-null.
    return Optional.ofNullable(entry.getValue())
      .flatMap(this::findNodeUuidInValue);
  }

  private Optional<String> findNodeUuidInValue(final V value) {
    return Optional.ofNullable(value.getCurrentlyExecutingNodeUUID());
  }

}
