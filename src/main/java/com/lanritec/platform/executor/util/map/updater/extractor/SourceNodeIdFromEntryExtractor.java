/*
 * Reads the source node id from a queue-processor trace entry's value. It returns an empty
 * Optional when either the value or its source node id is null, and it never looks at the key.
 */
package com.lanritec.platform.executor.util.map.updater.extractor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class SourceNodeIdFromEntryExtractor<V extends IQueueProcessorTraceInfo>
  implements Function<Map.Entry<String, V>, Optional<String>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public Optional<String> apply(final Map.Entry<String, V> entry) {
    return Optional.ofNullable(entry.getValue())
      .flatMap(this::findNodeIdInValue);
  }

  private Optional<String> findNodeIdInValue(final V value) {
    return Optional.ofNullable(value.getSourceNodeID());
  }

}
