/*
 * Supplies index-name-to-storage-description mappings, serving what the cache already holds and
 * calling the requestor only for indices not cached. Whatever the requestor returns is stored in
 * the cache before being merged into the result.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.indexer.StorageDescription;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.inject.Inject;

class ESIndexMappingsService implements Function<Set<String>, SetMultimap<String, StorageDescription>> {
  private static final String VERSION = ModuleVersion.register("$Id:$");//$NON-NLS-1$

  private final ESIndexMappingsCache mappingsCache;
  private final Function<Set<String>, SetMultimap<String, StorageDescription>> mappingsRequestor;

  @Inject
  ESIndexMappingsService(ESIndexMappingsCache mappingsCache, ESMappingsRequestor mappingsRequestor) {
    this.mappingsCache = mappingsCache;
    this.mappingsRequestor = Objects.requireNonNull(mappingsRequestor);
  }

  /**
   * Returns cached mappings for the given indices, requesting and caching those not yet present.
   */
  @Override
  public SetMultimap<String, StorageDescription> apply(Set<String> indices) {
    // An empty index set is rejected with an IllegalArgumentException.
    Preconditions.checkArgument(!indices.isEmpty());

    SetMultimap<String, StorageDescription> present = queryPresentIndicesMappings(indices);
    // For a request of {a, b} with only a cached, the requestor is called with {b} alone. An index
    // the requestor also returns nothing for is absent from the result, which the mappings
    // resolver treats as a missing index.
    Set<String> missing = Sets.difference(indices, present.keySet());
    // When every index is cached, the mutable HashMultimap built from the cache is returned;
    // otherwise an immutable merge of cached and fetched mappings.
    return missing.isEmpty()
        ? present
        : ImmutableSetMultimap.<String, StorageDescription> builder()
            .putAll(present)
            .putAll(queryMissingIndicesMappings(missing))
            .build();
  }

  private SetMultimap<String, StorageDescription> queryPresentIndicesMappings(Set<String> indices) {
    SetMultimap<String, StorageDescription> result = HashMultimap.create();
    // getAllPresent yields a map from index name to mapping collection, which is flattened into
    // the multimap entry by entry.
    mappingsCache.getCache().getAllPresent(indices).forEach(result::putAll);
    return result;
  }

  private SetMultimap<String, StorageDescription> queryMissingIndicesMappings(Set<String> missing) {
    SetMultimap<String, StorageDescription> found = mappingsRequestor.apply(missing);
    // Only indices the requestor returned are cached, so indices it did not find are requested
    // again on every later call.
    mappingsCache.getCache().putAll(found.asMap());
    return found;
  }
}
