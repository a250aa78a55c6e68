/*
 * Loads the pages of an archive into the database, either as a normal import or as a bootstrap
 * that first writes base pages straight through a Bootstrap object. The command-line entry reads
 * options, opens the archive, configures one ImportImpl and starts one of the two paths. Both
 * paths go through ImportRunner under a locked requestor, which calls either importContents
 * directly (bootstrap) or performImport (normal import). When synchronizing, performImport may
 * first export existing copies to an archive and then deletes instances after the import. Pages
 * are saved deferred and committed in batches, and a failed batch is replayed page by page by
 * failoverCommit. The setters must run before the import starts, because the import methods read
 * the fields they set.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.Bootstrap;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.deploy.internal.archive.ParFile;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.deploy.internal.archive.PegaArchiveImpl;
import com.lanritec.belvarex.deploy.internal.inventory.ImportSynchronizer;
import com.lanritec.belvarex.deploy.internal.inventory.ParInventory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Import;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ImportImpl implements Import
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  /**
   * Registers the id string with ModuleVersion when the class loads.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ImportImpl.java,v 1.59.2.2 2007/05/30 18:34:53 jdoe Exp $");
  
  protected static final LogHelper oLog = new LogHelper(ImportImpl.class);

  /**
   * Batch size used as the divisor of a modulo in bootstrapBasePages, importContents and
   * deleteInstances, so it must be positive; zero makes those checks throw ArithmeticException.
   */
  private int mCommitAfterCount = 100;
  /**
   * Shared progress and error log; the constructor ensures it is never null.
   */
  private MoveLog mMoveLog = null;
  /**
   * Null until setSynchronize runs; performImport passes it as both ignore arguments to
   * ImportSynchronizer.
   */
  private TreeSet mIgnoreClassesOnSync = null;
  /**
   * Set by archiveInstances to the generated archive name; stays null if nothing was archived.
   */
  private String mSyncExportFile = null;
  private PRFile mSyncExportDir = null;
  
  /**
   * These flags change how importContents handles failures and reindexing, and whether
   * performImport synchronizes.
   */
  private boolean bIsFailOnError = true;
  private boolean bIsSynchronize = false;
  private boolean bNoIndexing    = false;

  /************************************************************************
   * getSyncExportFileName
   * 
   * @return name of synchronization export
   ***********************************************************************/
  public String getSyncExportFileName()
  {
    // Returns null unless a synchronized import actually wrote an archive.
    return mSyncExportFile;
  }
  
  /**
   * @param exportDir
   * @param classesToIgnore comma separated list of classes to bypass
   */
  public void setSynchronize(PRFile exportDir, String classesToIgnore)
  {
    mSyncExportDir = exportDir;

    // Each call replaces any earlier ignore list with a fresh set.
    mIgnoreClassesOnSync = new TreeSet();
    if(classesToIgnore != null && classesToIgnore.length() != 0)
    {
      // Tokens are not trimmed, so "A, B" stores "A" and " B"; StringTokenizer returns no empty
      // tokens for ",,".
      StringTokenizer parser = new StringTokenizer(classesToIgnore, ",", false);
      while(parser.hasMoreTokens())
      {
        String cls = parser.nextToken();
        mIgnoreClassesOnSync.add(cls);
      }
    }
    // performImport reads only this flag to choose the synchronizing path.
    bIsSynchronize = true;
  }
  
  public void setNoFailOnError()
  {
    bIsFailOnError = false;      
  }
  
  public void setNoIndexing()
  {
    // When set, importContents does not mark pages with pzReindex.
    bNoIndexing = true;
  }

  
  /**
   * @param ct
   */
  public void setCommitCount(int ct)
  {
    // Not validated; see the rule on mCommitAfterCount.
    mCommitAfterCount = ct;
  }

  public MgmtLog getLog()
  {
    // Returns the same MoveLog the import writes to, so callers can read progress and errors after
    // a run.
    return mMoveLog;
  }

  /**
   * @param log
   */
  public ImportImpl(MoveLog log)
  {
    // A null log is replaced with a new MoveLog(null), so the other methods never have to check
    // mMoveLog.
    if(log == null)
    {
      mMoveLog = new MoveLog(null);
    }
    else
    {
      mMoveLog = log;
    }
  }

  
  /**
   * @param parFile
   * @throws IOException
   * @throws PRException
   */
  public void bootstrapParFile(PegaArchiveImpl parFile, boolean isEmptyDb) throws java.io.IOException, PRException
  {
    // The total is the full archive size here; unlike performImport, no recount of inserts and
    // updates is made.
    mMoveLog.setTotalRecords(parFile.size());
    if(isEmptyDb)
    {
      mMoveLog.setOperationalStatus("Bootstrapping Base Instances");
      // Base pages are saved and committed one at a time before any other instance is loaded.
      bootstrapBasePages(parFile);
      // The class map is read again, so that it has the classes and table mappings just bootstrapped
      PREngineProvider.getData().getClassMap().reInit(null);
    }
    // isEmptyDb is boxed into a non-null Boolean, so the runner calls importContents, which skips
    // base pages only when this is true.
    mMoveLog.setOperationalStatus("Bootstrapping Instances");
    // The rest is saved with the requestor's database, as the import does. performImport is not
    // used, so the updates cache is never touched.
    new ImportRunner(this, parFile, isEmptyDb).doImport();

  }


  /**
   * @param pegaArchive
   * @throws IOException
   * @throws PRException
   */
  public void importPegaArchive(PegaArchive pegaArchive) throws java.io.IOException, PRException
  {
    // Classes, database tables and properties are imported before the instances that need them
    ((ParInventory) pegaArchive.getInventory()).reorderSet(ParInventory.MAPORDER_DBUTIL);
    // Runs on the calling thread's database without ImportRunner and without disabling the cache;
    // the casts fail with ClassCastException for other implementations.
    performImport((DatabaseImpl)ThreadContainer.get().getDatabase(), (PegaArchiveImpl)pegaArchive);
  }


  /**
   * @param parFile
   * @throws IOException
   * @throws PRException
   */
  public void importParFile(PegaArchiveImpl parFile) throws java.io.IOException, PRException
  {
    // Check that the engine was started properly before importing
    if(!ParUtilsImpl.getInstance().ensureEngineStarted())
    {
      // Only a warning; the import still runs.
      oLog.warnForced("Unable to verify Engine properly started before import");
    }
        
    try
    {
      // The cache stays disabled for the whole import, and the finally block re-enables it even
      // when the import throws.
      PREngineProvider.getData().getCacheContainer().disable();
      // A null third argument makes the runner call performImport.
      new ImportRunner(this, parFile, null).doImport();
    }
    finally
    {
      PREngineProvider.getData().getCacheContainer().enable();
    }
  }
  
  /**
   * @param parFile
   * @throws InvalidStreamError
   * @throws DatabaseException
   */
  private void bootstrapBasePages(PegaArchiveImpl parFile) throws PRException
  {
    Bootstrap aBootstrap = null;
    ClipboardPage aPage = null;
        
    try
    {
      // One Bootstrap serves every base page and is destroyed in the finally block.
      aBootstrap = PREngineProvider.getData().ctorBootstrap();
      Iterator parIter = parFile.getInventory().iterator();
      while(parIter.hasNext())
      {
        ParInventory.InstanceInfo aInfo = (ParInventory.InstanceInfo)parIter.next();
        // Only base pages are written here; importContents later skips them when told they were
        // bootstrapped.
        if(aInfo.isBasePage() == true)
        {
          String aKey = aInfo.getKey();
          if(aKey == null)
          {
            oLog.warnForced("Found Inventory Instance with null key");
          }
          else
          {
            aPage = parFile.getPage(aKey);
            if(aPage != null)
            { 
              if(oLog.isDebugEnabled())
              {
                oLog.debug("Bootstraping page: " + aKey);
              }
              // Each page is committed on its own, so a failure part way leaves the earlier base
              // pages stored.
              aBootstrap.save(aPage);
              aBootstrap.commit();
              mMoveLog.incrementRecordsMovedCount(null, aKey);
              // Commits happen per page, so this only paces the progress message: with a count of
              // 100 it logs after the 100th, 200th and later pages.
              if(mMoveLog.getRecordsMovedCount() % mCommitAfterCount == 0)
              {
                mMoveLog.logMessage("Committed " + mMoveLog.getRecordsMovedCount() + " of " + mMoveLog.getTotalRecordsCount() + " (" + mMoveLog.getPercentageComplete() + ") " + mMoveLog.getTimeLeft() + " remaining");            
              }
            }
          }
          aPage = null; // allow GC
        }
      }
      mMoveLog.logMessage("Bootstrap complete, Committed " + mMoveLog.getRecordsMovedCount() + " of " + mMoveLog.getTotalRecordsCount() + " (" + mMoveLog.getPercentageComplete() + ") " + mMoveLog.getTimeLeft() + " remaining");
    }
    finally
    {
      try
      {
        if(aBootstrap != null)
        {
          // A failed destroy is logged as fatal but not rethrown, so an exception from the loop
          // still propagates.
          aBootstrap.destroy();
        }
      }
      catch(DatabaseException e)
      {
        mMoveLog.logFatalError(null, "Failed to destroy Bootstrap: "+ e.getMessage());
      }
      aPage = null;
      aBootstrap = null;
    }
  }
  
  /**
   * @param aDatabase
   * @param aParFile
   * @throws PRException
   * @throws IOException
   */
  void performImport(DatabaseImpl aDatabase, PegaArchiveImpl aParFile) throws
  PRException, java.io.IOException
  {
    mMoveLog.setOperationalStatus("Preparing archive");
    // Log import parameters
    mMoveLog.logMessage("Import Parameters...");
    // Only these two settings are logged.
    mMoveLog.logMessage("+ Synchronize:     " + (bIsSynchronize ? "true" : "false"));
    mMoveLog.logMessage("+ Fail On Error:   " + (bIsFailOnError ? "true" : "false"));
      
    if(bIsSynchronize)
    {
      // Existing instances of the ignored classes are neither updated nor deleted.
      new ImportSynchronizer(mIgnoreClassesOnSync, mIgnoreClassesOnSync, false).performSynchronization((ParInventory) aParFile.getInventory());
      // Marks the archive as synchronized after ImportSynchronizer has classified the inventory
      // against the database.
      aParFile.setSynchronized(true);
      // Existing copies of update and delete instances are exported first only when the inventory
      // reports save mode 2 or 3.
      if(((ParInventory) aParFile.getInventory()).hasSaveMode(2) || ((ParInventory) aParFile.getInventory()).hasSaveMode(3))
      {
        archiveInstances(aDatabase, aParFile);
        mMoveLog.setOperationalStatus("Instances Prepared for Synchronized Import");
        mMoveLog.setOperationalStatus("Bypassing existing instances of classes: " + mIgnoreClassesOnSync);
      }
    }
    else
    {
      mMoveLog.setOperationalStatus("Instances Prepared for Import");
    }
    // Determine how many records we are going to import so we can report percent complete
    int ct = 0;

    // The total counts only inserts and updates; templates count only if substitutions exist.
    // Example: 10 entries with 7 inserts or updates, 2 of them templates and no substitutions,
    // give a total of 5.
    Iterator iter = aParFile.getInventory().iterator();
    while(iter.hasNext())
    {
      ParInventory.InstanceInfo theInfo = (ParInventory.InstanceInfo) iter.next();
    
      if(theInfo.isUpdate() || theInfo.isInsert())
      {
        if(theInfo.isTemplate())
        {
          if(aParFile.getTemplateSubstitutions() != null) ct++;
        }
        else
        {
          ct++;
        }
      }
    }
    mMoveLog.setTotalRecords(ct);

    mMoveLog.setOperationalStatus("Importing Instances");

    // false means base pages are imported here like any other page.
    importContents(aDatabase, aParFile, false);

    if (bIsSynchronize)
    {
      mMoveLog.setOperationalStatus("Deleting instances marked for removal.");
      // Deletes run only after every insert and update has been processed.
      deleteInstances(aDatabase, aParFile);
    }
    // The updates-cache entry is added only when the database is attached to a thread.
    if (aDatabase.getThread() != null)
      aDatabase.addToUpdatesCache("IMPRT", "", "", "", false, true);
  }

  private void importContents(DatabaseImpl aDatabase, PegaArchiveImpl aParFile, boolean basePagesBootstrapped) throws PRException
  {
    // Counts deferred saves since the last commit; it is reset after each commit or failed replay.
    int uncommittedCt = 0;
    ClipboardPage aPage = null;
    // Every deferred page is also added to pxResults on this list, so failoverCommit can replay
    // the batch.
    ClipboardPage aPendingList = ClipboardPageFactory.acquire();
    aPendingList.putString("pxObjClass", "Code-Pega-List");
    // Only after a bootstrap are property definitions read from the archive inventory into the
    // class map.
    if (basePagesBootstrapped)
    {
       PREngineProvider.getData().getClassMap().readExternalPropertyDefinitions(((ParInventory) aParFile.getInventory()).getPropertyParams(), aParFile.getInventory().getClasses());
    }
    // Otherwise the pages are saved as the archive importer saves them: the class map takes the
    // class definitions from the database as they are saved, and no external property map is read.

    boolean wasPerformingTriggers = aDatabase.setTriggersEnabled(false);

    // Triggers stay disabled for the whole loop and are restored to their previous state in the
    // finally block.
    try
    {
      Iterator parIter = aParFile.getInventory().iterator();
      while(parIter.hasNext())
      {
        ParInventory.InstanceInfo aInfo = (ParInventory.InstanceInfo)parIter.next();
        
        // Base pages were already saved by the bootstrap
        if ( ( basePagesBootstrapped && aInfo.isBasePage() ) )
        {
          continue;
        }

        if(aInfo == null)
        {
          oLog.warnForced("Inventory Instance not found for: " + aInfo.getKey());
        }
        else
        {
          try
          {
            // Delete entries are ignored here; deleteInstances handles them.
            if(aInfo.isInsert() || aInfo.isUpdate())
            {
              aPage = aParFile.getPage(aInfo.getKey());
              
              // A page missing from the archive is skipped without being counted as moved.
              if(aPage == null)
              {
                oLog.warnForced("Page Not Found In Archive: " + aInfo.getKey());
                continue;
              }
              
              ((ClipboardPageAPI)aPage).setUseDictionaryLookup(false);
              // Inserts are saved as new, and updates overwrite the existing instance.
              boolean saveNew = true;
              
              if(aInfo.isUpdate())
              {
                saveNew = false;
              }
              
              // Pages carrying pxRuleReferences are flagged for reindexing unless setNoIndexing
              // was called.
              if(!bNoIndexing && aPage.getIfPresent("pxRuleReferences") != null)
              {
                aPage.putString("pzReindex", "true");
              }
              // Logged at info level, but only when debug logging is enabled.
              if(oLog.isDebugEnabled())oLog.infoForced("Saving (deferred) page (" + (saveNew ? "NEW" : "UPDATE") + "): " + aInfo.getKey());
              // Deferred: nothing reaches the database until the next commit.
              aDatabase.saveDeferred(aPage, saveNew, false);
              mMoveLog.incrementRecordsMovedCount(aDatabase, aInfo.getKey());
              
              uncommittedCt++;
              
              // keep the pending pages so a failed commit can be retried one by one
              aPendingList.getProperty("pxResults").add(aPage);
              // We commit outside of the deferred operations; a base page (class, database table) is
              // committed at once, so that the instances after it find their class.
              if(uncommittedCt % mCommitAfterCount == 0 || aInfo.isBasePage())
              { 
                try
                {				   
                  // Example with a count of 100: a base page arriving 37th commits those 37 at
                  // once, the counter resets, and the next batch commit comes 100 saves later.
                  aDatabase.commit();				   
                }
                catch(PRException prEx)
                {				  
                  mMoveLog.logError(aDatabase, "Import Commit", aInfo.getKey(), "Commit failed - iterating instances: " + prEx.getMessage());
                  // A failed batch commit is logged and replayed page by page. The loop then
                  // continues. If a replayed save throws, the batch is dropped and the exception is
                  // caught by the outer catch below.
                  try
                  {
                    failoverCommit(aDatabase, aPendingList, aParFile);
                  }
                  catch(PRException foEx)
                  {
                    // The batch state is reset before rethrowing, so the outer catch sees a clean
                    // list whether or not the import continues.
                    uncommittedCt = 0;
                    aPendingList.clear();
                    aPendingList.putString("pxObjClass", "Code-Pega-List");
                    throw foEx;
                  }
                }
                // Reached after a successful commit, or after a failed one whose replay succeeded.
                mMoveLog.logMessage("Committed " + mMoveLog.getRecordsMovedCount() + " of " + mMoveLog.getTotalRecordsCount() + " (" + mMoveLog.getPercentageComplete() + ") " + mMoveLog.getTimeLeft() + " remaining");            
                uncommittedCt = 0;
                aPendingList.clear();
                aPendingList.putString("pxObjClass", "Code-Pega-List");
              }
            }
          }
          catch(PRException e)
          {
            // With fail-on-error the wrapped exception ends the loop; otherwise the entry is
            // logged and the loop goes on to the next instance.
            mMoveLog.logError(aDatabase, "Import Commit", aInfo.getKey(), "Failed to save page: " + e.getMessage());
            if(bIsFailOnError)
            {
              throw new PRException(e);
            }
          }
        }
      }
      // Commits the remainder. Example: 250 saves with a count of 100 give two batch commits in
      // the loop, and the last 50 are committed here.
      if(uncommittedCt != 0)
      { 
         try
         {				   
            aDatabase.commit();				   
         }
         catch(PRException prEx)
         {				  
            mMoveLog.logError(aDatabase, "Import Commit", "", "Commit failed - iterating instances: " + prEx.getMessage());
            // Outside any inner try, so an exception from the replay propagates directly to the
            // caller.
            failoverCommit(aDatabase, aPendingList, aParFile);                 
            // Even when the replay succeeded, fail-on-error still rethrows the original commit
            // failure.
            if(bIsFailOnError)
            {
              throw new PRException(prEx);
            }
         }
         mMoveLog.logMessage("Committed " + mMoveLog.getRecordsMovedCount() + " of " + mMoveLog.getTotalRecordsCount() + " (" + mMoveLog.getPercentageComplete() + ") " + mMoveLog.getTimeLeft() + " remaining");            
      }
    }
    finally
    {
      // Runs on success and failure alike, so the log is always finished and triggers are always
      // restored.
      mMoveLog.setOperationalStatus(("Completed Importing " + mMoveLog.getRecordsMovedCount() + " of " + mMoveLog.getTotalRecordsCount()));
      mMoveLog.finishLog(aDatabase);
      aDatabase.setTriggersEnabled(wasPerformingTriggers);
    }
  }


  /**
   * @param aDatabase
   * @param aPendingKeysPage
   * @param aParFile
   * @throws PRException
   */
  private void failoverCommit(DatabaseImpl aDatabase, ClipboardPage aPendingKeysPage, PegaArchiveImpl aParFile) throws PRException
  {
    // Pending deferred operations are cancelled first, so the failed batch is not committed again
    // along with the replay.
    aDatabase.cancelDeferredOps();
    
    ClipboardPage testPage = null;
    ClipboardProperty prop;
    Iterator resultIter = aPendingKeysPage.getIfPresent("pxResults").iterator();
    while(resultIter.hasNext())
    {
       prop = (ClipboardProperty) resultIter.next();
       testPage = prop.getPageValue();
       if(testPage == null)
       {
          oLog.warnForced("Should not be here");
          continue;
       }
       // The page's pzInsKey finds its inventory entry, which decides whether the page is saved as
       // new or as an update.
       String pageKey = testPage.getIfPresent("pzInsKey").getStringValue();
       ParInventory.InstanceInfo aInfo = (ParInventory.InstanceInfo) aParFile.getInventory().get(pageKey, null);
       boolean saveNew = true;
       if(aInfo.isUpdate())
       {
          saveNew = false;
       }
       try
       {
         try
         {
            // Each page is saved and committed on its own, so pages before a failing one stay
            // stored.
            aDatabase.bootstrapSave(testPage, saveNew);
            aDatabase.bootstrapCommit();
            testPage = null;
         }
         catch(PRException prEx)
         {
            // The first failing page stops the replay; its key is added to the message.
            throw new PRException("Save failed on: " + pageKey, prEx);
         }
       }
       finally
       {
         testPage = null;
       }
    }
    
  }
  
  /**
   * @param aDatabase
   * @param aParFile
   * @throws IOException
   */
  private void archiveInstances(DatabaseImpl aDatabase, PegaArchiveImpl aParFile) throws java.io.IOException, PRException
  {
    // Scan the Table of Contents and select all update/delete keys into a TreeSet.
    TreeSet archiveSet = new TreeSet();

    // Collects the keys of updates and deletes; the TreeSet removes duplicates and sorts them.
    Iterator iter = aParFile.getInventory().iterator();
    while(iter.hasNext())
    {
      ParInventory.InstanceInfo theInfo = (ParInventory.InstanceInfo) iter.next();

      if(theInfo.isUpdate() || theInfo.isDelete())
      {
	 String archKey = theInfo.getKey();
	 // Template keys are resolved with the archive's substitutions when there are any; otherwise
	 // the raw key is used.
	 if ( theInfo.isTemplate() )
	 {
	    if ( aParFile.getTemplateSubstitutions() != null )
	    {
	       archKey = ParUtilsImpl.getInstance().parseSubstitutions(theInfo.getKey(),aParFile.getTemplateSubstitutions());
	    }
	 }
	 
         archiveSet.add(archKey);
      }
    }
    PegaArchiveImpl archiveParFile = null;
    ExportImpl export = null;
    MoveLog archLog = new MoveLog(null);
    archLog.setTotalRecords(archiveSet.size());
    archLog.setOperationalStatus("Archiving " + archiveSet.size() + " instances marked for overwrite or delete");
    try
    {
      // create the archive file
      mSyncExportFile = "archived_"
                        + new SimpleDateFormat("ddMMMyyyy'T'HHmmss").format(new Date()) + 
                        ".jar";
      String fileName = mSyncExportFile;
      // The archive is created in the directory given to setSynchronize.
      PRFile file = new PRFile(mSyncExportDir, fileName);
      archiveParFile = new PegaArchiveImpl(new PRFileHolder(file), true);
      
      // export output goes to the same stream as the import log
      	MoveLog expLog = new MoveLog(null);
        // The export log shares the import log's output stream, so export messages appear in the
        // same output.
        expLog.setOutputStream(mMoveLog.getOutputStream());
      	export = new ExportImpl(archiveParFile, expLog, null);
        export.setClearLocks(true);
        // Writes the current database copies of the collected keys into the new archive before the
        // import overwrites or deletes them.
        export.exportKeys(archiveSet);
    }
    finally
    {
      // Closed in the finally block so the archive file is closed even when the export throws.
      if(archiveParFile != null) archiveParFile.close();
      archiveParFile = null;
      export = null;
      archiveSet = null;
    }
  }

  /**
   * @param aDatabase
   * @param aParFile
   * @throws PRException
   */
  private void deleteInstances(DatabaseImpl aDatabase, PegaArchiveImpl aParFile) throws PRException
  {
    ClipboardPage aPendingList = ClipboardPageFactory.acquire();
    aPendingList.putString("pxObjClass", "Code-Pega-List");
    
    int uncommittedCt = 0;
    ClipboardPage aPage = null;
    Iterator iter = aParFile.getInventory().iterator();    
    while(iter.hasNext())
    {
      ParInventory.InstanceInfo theInfo = (ParInventory.InstanceInfo) iter.next();
      
      if(theInfo.isDelete())
      {
        // Each delete key is opened from the database; instances not found there are skipped.
        aPage = aDatabase.open(theInfo.getKey(), false);
        if (null != aPage)
        {
          oLog.infoForced("Deleting :" + theInfo.getKey());
          // Deferred: the delete runs at the next commit.
          aDatabase.deleteDeferred(aPage, false);
          aPendingList.getProperty("pxResults").add(aPage);
          uncommittedCt++;
        }

        // We commit outside of the deferred operations.
        if(uncommittedCt % mCommitAfterCount == 0)
        {
          try
          {
            aDatabase.commit();
          }
          catch(PRException prEx)
          {
          	// A failed delete commit is only logged, with no replay and no regard to
          	// fail-on-error; the batch is then dropped.
          	mMoveLog.logError(aDatabase, "Delete Instances", theInfo.getKey(), "Commit failed: " + prEx.getMessage());
          }
          
          aPendingList.clear();
          aPendingList.putString("pxObjClass", "Code-Pega-List");
          
          uncommittedCt = 0;
        }
        
        aPage = null; // allow GC
      }
    }
    // Commits the deletes left over after the last full batch.
    if(uncommittedCt != 0)
    {
      try
      {
        aDatabase.commit();
      }
      catch(PRException prEx)
      {
      	mMoveLog.logError(aDatabase, "Delete Instances", "", "Commit failed: " + prEx.getMessage());
      }
    }
  }
  
  /**
   * Printed when the arguments cannot be parsed or the input file does not exist.
   */
  private static String mUsageMessage =
    "Usage: com.lanritec.belvarex.deploy.internal.util.ImportImpl\n" +
    "  -a <input file> [-o] [-b] [-f] [-c <count>] [-t < file>] [-s <ruleset name>]\n" +
    "where\n" +
    "  -a <input file>     The input file name\n" +
    "  -o                  Do NOT overwrite instances on Import\n" +
    "  -b                  Use Bootstrap mode (Special Circumstances Only)\n" +
    "  -f                  Do NOT fail on error\n" +
    "  -c <count>          Perform commit to database every <count> - Default value: 100\n" +
    "  -t < file>           Full path to Properties File containing substitutions values (Special Circumstances Only)\n" +
    "  -s <ruleset name>   Synchronize file to database, based on RuleSet\n";


  /**
   * @param args
   */
  public static void main(String[] args)
  {
    PegaArchiveImpl parFile = null;
    Properties subValues = null;

    // In this spec, the options that take a value in the usage text (a, c and t) are each followed
    // by '+'; a null result means the arguments were not accepted.
    Properties argHash = ParUtilsImpl.getInstance().getCommandLineHash(args, "a+obfc+t");

    if(argHash == null)
    {
      oLog.infoForced(mUsageMessage);
      // Returns without calling System.exit.
      return;
    }
    else try
        {
          // Without -a, getProperty returns null and new File throws NullPointerException, which
          // the catch below turns into a stack trace and exit code -1.
          final File inputFile = new File(argHash.getProperty("a"));

          if(inputFile == null || !inputFile.exists())
          {
            oLog.error("ERROR: Input file must be specified.");
            oLog.infoForced(mUsageMessage);
            System.exit( -1);
          }

          // The optional properties file supplies the template substitution values used by the
          // archive.
          if(argHash.getProperty("t") != null)
          {
            subValues = new Properties();
            subValues.load(new FileInputStream(argHash.getProperty("t")));
          }

          // The engine is set up for the virtual file system before the archive is copied or
          // opened.
          ParUtilsImpl.getInstance().initEngineForVfs();
          
          // copy the import file to the VFS root dir
          PRFile prFile = ParUtilsImpl.getInstance().copyFileToVfsRoot(inputFile); 

          // Archives of the older forms hold their pages in embedded jars
          int archiveType = ParUtilsImpl.getInstance().getArchiveType(prFile);
          if(archiveType == 1 || archiveType == 2 || archiveType == 15)
          {
            parFile = new ParFile(new PRFileHolder(prFile), subValues);
          }
          else
          {
            parFile = new PegaArchiveImpl(new PRFileHolder(prFile), subValues);
          }
          // Classes, database tables and properties are imported before the instances that need them
          ((ParInventory) parFile.getInventory()).reorderSet(ParInventory.MAPORDER_DBUTIL);

          // A null log gives this import its own MoveLog.
          ImportImpl aImport = new ImportImpl(null);
          // -o selects save mode 1; otherwise save mode 2 is used.
          if(argHash.getProperty("o") != null) // Do Not Overwrite instances
          {
            ((ParInventory) parFile.getInventory()).setSaveMode(1);
          }
          else
          {
            ((ParInventory) parFile.getInventory()).setSaveMode(2);
          }
          if(argHash.getProperty("f") != null) // Do Not fail on error -- keep trucking
          {
            aImport.setNoFailOnError();
          }
          if(argHash.getProperty("c") != null) // Set Commit cycle count
          {
            // A non-numeric count throws NumberFormatException and ends the run with exit code -1.
            int commitCt = Integer.parseInt(argHash.getProperty("c"));
            aImport.setCommitCount(commitCt);
          }

          // -b always treats the database as empty, so base pages are bootstrapped first.
          if(argHash.getProperty("b") != null) // Use bootstrap code
          {
            aImport.bootstrapParFile(parFile, true);
          }
          else
          {
            aImport.importParFile(parFile);
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
          System.exit( -1);
        }
        finally
        {
          // System.exit in the try or catch block ends the JVM without returning, so this close
          // runs only when the import finishes or throws out of neither exit.
          if(parFile != null)
          {
            try
            {
              parFile.close(); // Must always call
              parFile = null;
            }
            catch(java.io.IOException ioEx)
            {
              ioEx.printStackTrace();
              parFile = null;
            }
          }
        }
    // Also reached when closing the archive fails, since that error is only printed.
    System.exit(0);
  }
  
  /**
   * Lets the session run an import as an EngineRunnable with the requestor locked; run cannot
   * throw checked exceptions, so it returns them and doImport rethrows them.
   */
  static class ImportRunner implements EngineRunnable
  {

    private final ImportImpl mActOn;
    private final PegaArchiveImpl mParFile;
    // null for an import; for a bootstrap, whether its base pages were bootstrapped
    private final Boolean mBasePagesBootstrapped;
    
    protected ImportRunner(ImportImpl aInternal, PegaArchiveImpl aParFile, Boolean aBasePagesBootstrapped)
    {
      mActOn = aInternal;
      mParFile = aParFile;
      mBasePagesBootstrapped = aBasePagesBootstrapped;
    }
    
    protected void doImport() throws PRException, IOException
    {
      // run the import with the requestor locked
      Object objResult = PREngineProvider.getSession().doWithRequestorLocked("APP", 0, -1L, null, null, null, null, this);
      // A non-null result of any other type is ignored.
      if(objResult != null)
      {
        if(objResult instanceof PRException)
        {
          throw (PRException)objResult;
        }
        if(objResult instanceof IOException)
        {
          throw (IOException)objResult;
        }
      }
    }

    public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object objs[], Map pStreams)
    {
      // The current thread is saved and put back in the finally block, so the container holds the
      // same thread after the import.
      PRThread thread = ThreadContainer.get();
      try
      {
        // A null flag selects the full import; otherwise its unboxed value tells importContents
        // whether to skip base pages.
        if(mBasePagesBootstrapped != null)
          mActOn.importContents((DatabaseImpl)thread.getDatabase(), mParFile, mBasePagesBootstrapped);
        else
          mActOn.performImport((DatabaseImpl)thread.getDatabase(), mParFile);
      } catch(PRException e) {
        // Returned, not thrown, so doImport can rethrow it with its original type.
        return e;
      } catch(IOException e) {
        return e;
      } finally {
        ThreadContainer.put(thread);
      }
      return null;
    }
  }
}
