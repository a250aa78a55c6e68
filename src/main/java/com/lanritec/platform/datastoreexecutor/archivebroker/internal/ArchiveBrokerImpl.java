/*
 * Exposes archival entry points that gate archiving, indexing and index rebuilding on
 * ArchiveValidator.skipCaseCrawling, logging a forced warning and doing nothing when the
 * environment is unsupported. Otherwise each call goes to an injected collaborator: the data
 * broker service runs the archive, the index manager indexes archived data, and the index builder
 * rebuilds or cancels indexes. isArchived answers in two steps, first the metadata table through
 * DataBroker and then a secondary storage search through SearchHelper.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiveBroker;
import com.lanritec.platform.datastoreexecutor.copier.internal.BuildIndexTask;
import com.lanritec.platform.datastoreexecutor.copier.internal.IndexManagerService;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.util.List;

public class ArchiveBrokerImpl implements ArchiveBroker
{

    public static final LogHelper oLog = new LogHelper("datastoreexecutor.DataBrokerImpl");
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:ArchiveBrokerImpl.java$");
            
    private DataBrokerService dataBrokerService = null;
    private IndexManagerService indexManagerService = null;
    private BuildIndexTask indexer = null;
    private SearchHelper searchHelper = null;       
    private PRDataProviderForModules dataProvider;
    private DataBroker databroker;
    private ArchiveValidator archiveValidator;

    /**
     * Guice builds this object and supplies every collaborator, which is stored exactly as passed.
     */
    @Inject
    public ArchiveBrokerImpl(DataBrokerService brokerService, IndexManagerService indexManagerService, BuildIndexTask indexer, SearchHelper searchHelper, 
        PRDataProviderForModules dataProvider, DataBroker databroker, ArchiveValidator archiveValidator)
    {
        this.dataBrokerService = brokerService;
        this.indexManagerService = indexManagerService;
        this.indexer = indexer;
        this.searchHelper = searchHelper;
        this.dataProvider = dataProvider;
        this.databroker = databroker;
        this.archiveValidator = archiveValidator;
    }


    /**
     * Performs the archive
     */
    @Override
    public void performArchive()
    {
        oLog.debug("Archiver broker is starting..");
        // skipCaseCrawling is true when the environment is multitenant, not on cloud, not database
        // type 6, or has search as a service enabled, and any one of these stops the run.
        if (archiveValidator.skipCaseCrawling())
        {
            oLog.warnForced("Skipping crawling as it currently supports nonmt postgresql on cloud.Archiver broker service is stopping");
        }
        else {
            dataBrokerService.runService();
            oLog.debug("Archiver borker has started services");
        }
       
    }
    
    /**
    * Performs the indexing of archived data.
    */
  @Override
  public void performIndexing()
  {
    if (archiveValidator.skipCaseCrawling())
    {
      oLog.warnForced("Skipping Indexing as it currently supports nonmt postgresql on cloud.Archiver broker service is stopping");
    }
    else
    {
      indexManagerService.performIndexingOnArchivedData();
    }
  }

    /**
    * Builds indexes for the given classes.
    * @param classes
    * List of classes to build indexes for
    */
   @Override
   public void buildIndexes(List<String> classes)
   {
      // This uses the same gate as the archive run, so a rebuild request on an unsupported
      // environment is dropped with only a warning.
      if (archiveValidator.skipCaseCrawling())
    {
      oLog.warnForced("Skipping Re-Build Indexing as it currently supports nonmt postgresql on cloud.Archiver broker service is stopping");
    }
    else
    {
        indexer.buildIndex(classes);
    }
   }
   
   /**
    * Unlike the other entry points, cancellation is not gated by the validator, so it always
    * reaches the index builder.
    */
   @Override
   public void cancelIndexing()
   {
     indexer.cancelIndexing();
   }
   
   /**
   * Checks whether case with given Handle has been archived or not. The metadata table is checked first,
   * then the archived indexes.
   * @param aInstanceHandle
   * Case Handle
   * @return Returns true/false based on case is present in the metadata table or the archived indexes
   */
   @Override
   public boolean isArchived(String aInstanceHandle)
   {
    // The %S conversion upper-cases the handle in the log text only; the lookups below use the
    // handle as passed.
    oLog.debug(String.format("Checking whether handle %S has been archived or not",aInstanceHandle));
     // A hit in the metadata table returns true at once, so the search index is consulted only for
     // handles the metadata table does not report.
     boolean isPresentInMetaData =  databroker.isArchived(aInstanceHandle);    
     if(!isPresentInMetaData)
     {
      oLog.debug(String.format("Handle %S is not present in metadata table, checking in archived indexes",aInstanceHandle));
      ClipboardPage storageInformation=searchHelper.getSecondaryStorageInformation(aInstanceHandle);
      return isArchived(storageInformation);
     }
     
     return true;
   }

  /**
   * @param storageInformation secondary storage search result
   * @return true if the search found any result
   */
  private boolean isArchived(ClipboardPage storageInformation)
  {
    // Any nonzero pxResultCount, such as 1, counts as archived, while 0 means the handle was found
    // in neither place.
    return storageInformation.getInteger("pxResultCount")!=0;
  }
}
