/*
 * Looks up storage descriptions for a set of index names, serving cached entries first and asking
 * the injected requestor only for the rest. The requestor's result is written back into
 * ESIndexMappingsCache and merged with the cached part into one immutable multimap. Indices the
 * requestor finds nothing for are absent from the result.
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

/**
 * Index mappings service.
 */
class ESIndexMappingsService implements Function<Set<String>, SetMultimap<String, StorageDescription>> {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ESIndexMappingsCache mappingsCache;
  private final Function<Set<String>, SetMultimap<String, StorageDescription>> mappingsRequestor;

  @Inject
  ESIndexMappingsService(ESIndexMappingsCache mappingsCache, ESMappingsRequestor mappingsRequestor) {
    this.mappingsCache = mappingsCache;
    this.mappingsRequestor = Objects.requireNonNull(mappingsRequestor);
  }

  @Override
  public SetMultimap<String, StorageDescription> apply(Set<String> indices) {
    // An empty index set throws IllegalArgumentException, so callers must check for emptiness
    // first.
    Preconditions.checkArgument(!indices.isEmpty());
    SetMultimap<String, StorageDescription> present = queryPresentIndicesMappings(indices);
    Set<String> missing = Sets.difference(indices, present.keySet());
    // When every index was cached, the mutable HashMultimap built from the cache is returned
    // without a copy.
    return missing.isEmpty()
        ? present
        : ImmutableSetMultimap
            .<String, StorageDescription>builder()
            .putAll(present)
            .putAll(queryMissingIndicesMappings(missing))
            .build();
  }

  private SetMultimap<String, StorageDescription> queryPresentIndicesMappings(Set<String> indices) {
    SetMultimap<String, StorageDescription> result = HashMultimap.create();
    mappingsCache.getCache().getAllPresent(indices).forEach(result::putAll);
    return result;
  }

  private SetMultimap<String, StorageDescription> queryMissingIndicesMappings(Set<String> missing) {
    SetMultimap<String, StorageDescription> found = mappingsRequestor.apply(missing);
    // Only indices the requestor returned descriptions for get cached, because asMap holds no key
    // without values; unknown indices are requested again on every call.
    mappingsCache.getCache().putAll(found.asMap());
    return found;
  }
}
