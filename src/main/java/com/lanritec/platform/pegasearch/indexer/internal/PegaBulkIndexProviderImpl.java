package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.platform.pegasearch.indexer.PegaBulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexmanager.IndexAdmin;

import javax.inject.Inject;

/**
 * 
 * DI aware
 * 
 */
public class PegaBulkIndexProviderImpl implements PegaBulkIndexProvider {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private IndexDelegatorInternal indexer;
  private BulkIndexProvider bulkIndexProvider;
  private IndexAdmin indexAdmin;

  private IndexingPerformanceStatistics indexingPerformanceStatistics;

  /**
   * DI enabled constructor
   * @param bulkIndexProvider delegate
   * @param indexer where indexing will take place
   */
  @Inject
  public PegaBulkIndexProviderImpl(BulkIndexProvider bulkIndexProvider, IndexDelegatorInternal indexer,
      IndexAdmin indexAdmin, IndexingPerformanceStatistics indexingPerformanceStatistics) {
    // The shared collaborators are held here and handed to every bulk updater this provider
    // creates, so all instances report to the same statistics object.
    this.bulkIndexProvider = bulkIndexProvider;
    this.indexer = indexer;
    this.indexAdmin = indexAdmin;
    this.indexingPerformanceStatistics = indexingPerformanceStatistics;

  }

  /**
   * Creates new instance of {@link BulkIndexUpdateAPI}.
   *
   * 
   * @param size - number of documents handled in one bulk run.
   * @param useLocking - whether the bulk update uses locking.
   * @return Bulk index update API
   */
  @Override
  public BulkIndexUpdateAPI createInstance(int size, boolean useLocking) {
    // Each call returns a new, independent updater; size caps how many documents one bulk run
    // sends and useLocking is passed through unchanged.
    return new BulkIndexUpdateImpl(bulkIndexProvider, indexer, indexAdmin, size, useLocking,
        indexingPerformanceStatistics);
  } // createInstance

} // PegaBulkIndexProviderImpl
