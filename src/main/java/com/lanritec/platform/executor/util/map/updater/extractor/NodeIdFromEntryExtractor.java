/*
 * Extracts a node id from an entry's key by splitting it on a delimiter and taking the part at a
 * zero-based offset. An empty result means the key had too few parts, and that case is also logged
 * as an error.
 */
package com.lanritec.platform.executor.util.map.updater.extractor;

import com.google.common.base.Preconditions;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public class NodeIdFromEntryExtractor<V> implements Function<Map.Entry<String, V>, Optional<String>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final LogHelper logger;

  private final String delimiter;

  private final int offset;

  public NodeIdFromEntryExtractor(final LogHelper logger, final String delimiter, final int offset) {
    // A negative offset or a blank delimiter throws IllegalArgumentException here, once, rather
    // than failing on each key.
    Preconditions.checkArgument(offset >= 0);
    Preconditions.checkArgument(StringUtils.isNotBlank(delimiter));
    Objects.requireNonNull(logger);

    this.logger = logger;
    this.delimiter = delimiter;
    this.offset = offset;
  }

  public NodeIdFromEntryExtractor(final String delimiter, final int offset) {
    this(DistributedMapUpdater.DEFAULT_LOGGER, delimiter, offset);
  }

  @Override
  public Optional<String> apply(final Map.Entry<String, V> entry) {
    return findNodeIdFromKey(entry.getKey());
  }

  private Optional<String> findNodeIdFromKey(final String key) {
    // String.split treats the delimiter as a regular expression, so characters such as "." or "|"
    // must be escaped, and trailing empty parts are dropped.
    final String[] split = key.split(this.delimiter);
    // Example: key "job:node7:42" with delimiter ":" gives three parts, so offset 1 yields "node7"
    // and offset 3 yields empty.
    if (split.length > this.offset) {
      return Optional.of(split[this.offset]);
    }

    this.logger.error("Cannot find node Id in key %s.", key);

    return Optional.empty();
  }

}
