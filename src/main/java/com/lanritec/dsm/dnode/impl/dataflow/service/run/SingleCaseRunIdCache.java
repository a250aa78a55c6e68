/*
 * Caches the single-case dataflow run version for each key in a Guava LoadingCache capped at
 * fifteen entries. On a miss, the loader reads every run-options page whose pyWorkObjectID matches
 * "SC%" and builds a run config from each. It returns the version of the first config whose
 * derived key equals the requested key. A run that is not found is signalled by a private checked
 * exception, which getRunId turns into Optional.absent(). Because Guava stores no value when a
 * load throws, the next lookup queries again. setRunId seeds entries directly and
 * invalidateCacheEntry forces the next lookup to reload.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.lanritec.dsm.dnode.impl.core.PegaObjectBrowser;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.ExecutionException;

/**
 * Cache for single case dataflow run IDs, implemented on top of Guava Cache
 */
class SingleCaseRunIdCache {

  /**
   * Guava evicts entries once the cache holds more than this many keys.
   */
  private static final int CACHE_MAX_SIZE = 15;

  private final LoadingCache<SingleCaseDFKey, SingleCaseDFRunVersion> cachedIds;

  SingleCaseRunIdCache(Supplier<PublicAPI> toolsSupplier) {
    this.cachedIds = createCache(CACHE_MAX_SIZE, toolsSupplier);
  }

  /**
   * A checked exception thrown by the loader reaches here wrapped in ExecutionException, so the
   * cause is unwrapped to tell "no such run" apart from real failures.
   */
  Optional<SingleCaseDFRunVersion> getRunId(SingleCaseDFKey dfKey) {
    try {
      return Optional.of(cachedIds.get(dfKey));
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof DFRunNotExists) {
        return Optional.absent();
      }

      if (cause instanceof Error) {
        throw (Error) cause;
      }

      throw new PRRuntimeException(cause);
    }
  }

  /**
   * Overwrites any loaded or earlier value, so the next getRunId returns it without querying.
   */
  void setRunId(SingleCaseDFKey dfKey, SingleCaseDFRunVersion singleCaseDFRunVersion) {
    cachedIds.put(dfKey, singleCaseDFRunVersion);
  }

  void invalidateCacheEntry(SingleCaseDFKey dfKey) {
    cachedIds.invalidate(dfKey);
  }

  /**
   * With concurrencyLevel(1) the cache has a single segment, so the size bound of fifteen applies
   * to the whole cache rather than being split.
   */
  private LoadingCache<SingleCaseDFKey, SingleCaseDFRunVersion> createCache(int maxSize, Supplier<PublicAPI> toolsSupplier) {
    return CacheBuilder.newBuilder()
        .maximumSize(maxSize)
        .concurrencyLevel(1)
        .build(new SingleCaseDataFlowCacheLoader(toolsSupplier));
  }

  private static class SingleCaseDataFlowCacheLoader extends CacheLoader<SingleCaseDFKey, SingleCaseDFRunVersion> {

    private final Supplier<PublicAPI> toolsSupplier;

    SingleCaseDataFlowCacheLoader(Supplier<PublicAPI> toolsSupplier) {
      this.toolsSupplier = toolsSupplier;
    }

    @Override
    public SingleCaseDFRunVersion load(SingleCaseDFKey dfKey) throws Exception {
      return lookupRunId(dfKey);
    }

    /**
     * Scans the pages in order. If two pages map to an equal key, the first one returned wins and
     * later ones are never looked at.
     */
    private SingleCaseDFRunVersion lookupRunId(SingleCaseDFKey dfKey) throws DFRunNotExists {
      PublicAPI tools = toolsSupplier.get();

      PegaObjectBrowser.BuilderWithWhereClause builder = PegaObjectBrowser.getBuilderWithWhereClause("Data-Decision-DDF-RunOptions");
      builder.where("pyWorkObjectID", ListCondition.Operator.LIKE, "SC%");
      PegaObjectBrowser browser = builder.build(tools);
      Iterable<ClipboardPage> runOptionsPages = browser.execute(tools);

      for (ClipboardPage runOptionsPage : runOptionsPages) {
        // The run id comes from each page's own pyWorkObjectID, so the key compared below reflects
        // that page.
        SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig = SingleCaseDataFlowRunConfig.builder(runOptionsPage)
            .withRunId(runOptionsPage.getString("pyWorkObjectID"))
            .build();

        if (dfKey.equals(SingleCaseDFKey.from(singleCaseDataFlowRunConfig))) {
          return SingleCaseDFRunVersion.from(singleCaseDataFlowRunConfig);
        }
      }

      // Reached both when the query returns no pages and when none match the key.
      throw new DFRunNotExists();
    }
  }

  private static class DFRunNotExists extends Exception {
  }
}
