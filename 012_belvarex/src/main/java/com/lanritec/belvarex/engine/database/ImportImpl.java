/*
 * Loads the pages of an archive file into the database in one of three modes: insert-only, update
 * everything, or synchronize against a ruleset. It can then re-save rule instances so their
 * indexes are rebuilt. Callers set the mode through the setters first, then call importParFile,
 * which checks the flag combination, optionally bootstraps base pages, picks the database handle,
 * and runs importContents, deleteInstances and indexInstances in that order. Writes are queued as
 * deferred saves and committed in batches, while a pending list page mirrors each batch so
 * failoverCommit can retry its pages one by one after a failed commit. The cache is disabled for
 * the whole run and re-enabled in finally blocks.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Classes and methods for importing a PAR file into the BelvaRex database
 */
public class ImportImpl
{
  static public final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
  static public final String VERSION = ModuleVersion.register("$Id: ImportImpl.java,v 1.38 2006/06/15 21:50:38 devuser Exp $");
  
  /**
   * Class-level logger for warnings and debug traces, kept apart from mLog, which records progress
   * counts and errors for the run.
   */
  static protected final LogHelper oLog = new LogHelper(ImportImpl.class);
  
  /**
   * Batch size for the commits in importContents and deleteInstances, and the progress-message
   * interval in bootstrapBasePages; indexInstances uses a fixed 1000 instead. It must be positive,
   * because a zero value makes the modulo checks throw ArithmeticException.
   */
  private  int             mCommitAfterCount = 100;
  /**
   * Assigned by importParFile or synchronizeOnParFile before any private helper runs, and every
   * helper reads pages and write modes from it.
   */
  private  ParFile         mParFile;
  /**
   * Set by importParFile to the thread's database for the update and synchronize paths, or to a
   * fresh DatabaseImpl for the insert-only path.
   */
  private  DatabaseImpl    mDBImpl = null;
  /**
   * Created once in the constructor and reused across calls; each public entry point clears its
   * errors first.
   */
  private  ImpExpLog       mLog = null;
  
  private  RuleSetSpecificationImpl   mSyncRuleSet = null;

  /**
   * When null, as main passes it, File(null, name) resolves the report and archive names against
   * the working directory.
   */
  private  File            mSyncExportDir  = null;
  /**
   * Holds the class names whose existing non-rule instances are left untouched (write mode 0)
   * during synchronization instead of being overwritten.
   */
  private  ArrayList       mSyncIgnoreClasses = null;
  private  String          mSyncExportFile = null;
  private  String          mSyncReport = null;
  /**
   * Shared message target for mLog, the archive log and the export run.
   */
  private  OutputStream    mOut = null;
  
  private boolean bIsBootstrap = false;
  private boolean bIsNoIndexing = false;
  private boolean bIsNoOverwrite = false;
  /**
   * When true, the first per-page failure in importContents aborts the import; when false, the
   * page is logged and skipped.
   */
  private boolean bIsFailOnError = true;

  private boolean bIsSynchronize = false;
  
  /**
   * Returns the synchronization archive export file name
   * @return name of the synchronized archive file name, null if no file has been created
   */
  public String getSyncExportFileName()
  { return mSyncExportFile; }
  /**
   * Returns the synchronization report file name
   * @return name of the report file name, null if no report has been generated
   */
  public String getSyncReport()
  { return mSyncReport; }
  /**
   * Sets the import to bootstrap mode for loading the core factory
   */
  public void setBootstrap()
  { bIsBootstrap = true; setNoOverwrite(); }
  /**
   * Disables indexing for the import
   */
  public void setNoIndexing()
  { bIsNoIndexing = true; }
  /**
   * Disables overwriting of instances during import
   */
  public void setNoOverwrite()
  { bIsNoOverwrite = true; }
  /**
   * Perform comparison of imported archive to specified ruleset and export updated instances. Modifies the ruleset to match the archive
   * @param syncRuleSet Ruleset to compare with archive and report differences
   * @param exportDir Output directory for reporting file
   * @param classesToIgnore comma separated list of classes to not replace on update operations
   */
  public void setSynchronize(RuleSetSpecificationImpl syncRuleSet,File exportDir,String classesToIgnore)
  { 
    mSyncRuleSet   = syncRuleSet;
    mSyncExportDir = exportDir;
    // The list is always created, even for null or empty input, because synchronizeParFileToDB
    // calls contains on it. StringTokenizer drops empty tokens and does not trim, so "A,,B" yields
    // A and B, and "A, B" yields A and " B".
    mSyncIgnoreClasses = new ArrayList();
    if (classesToIgnore != null && classesToIgnore.length() != 0)
    {
      StringTokenizer parser = new StringTokenizer(classesToIgnore,",",false);
      while (parser.hasMoreTokens())
      { mSyncIgnoreClasses.add(parser.nextToken()); }
    }

    // Synchronize mode also forces no-overwrite, because importParFile rejects synchronize without
    // it.
    bIsSynchronize = true; 
    setNoOverwrite(); 
  }
  /**
   * Turns off failure on error
   */
  public void setNoFailOnError()
  { bIsFailOnError = false; }
  /**
   * Set the number of actions to queue before committing the transaction
   * @param ct number of pages to commit
   */  
  public void setCommitCount(int ct)
  { mCommitAfterCount = ct; }
  /**
   * Creates an importer that writes its messages to the given stream
   * @param aOS message log target
   */
  public ImportImpl(OutputStream aOS)
  {
    mOut = aOS;
    // The log gets its own freshly acquired clipboard page, so the importer's counters live only
    // on that page.
    mLog = new ImpExpLog((ClipboardPageAPI)ClipboardPageFactory.acquire(),"Import",mOut,null);
  }
  /**
   * Performs a synchronization operation on the parfile
   * @throws IOException IO exception occurred during processing
   * @throws PRException BelvaRex indicated error condition
   */
  public void synchronizeOnParFile(ParFile aParFile)
    throws IOException, PRException
  {
    // Only setSynchronize sets this flag, so it has to be called first.
    if (!bIsSynchronize)
    { throw new PRException("Synchronization flag must be set for SynchronizeOnParFile"); }
    
    try
    {
      // The cache stays disabled until the finally block re-enables it, even when the
      // synchronization throws.
      CacheContainer.getInstance().disable();
      mParFile = aParFile;        
      mLog.clearErrors();
      mLog.setOpStatus("Synchronizing on: "+aParFile.getFile().getName());
      
      PRThread aThread = PREnvironment.getThreadAndInitialize(67108864);
      mDBImpl = (DatabaseImpl)aThread.getDatabase();
      
      // Only assigns write modes in the archive's instance map; nothing is written, archived or
      // deleted here.
      synchronizeParFileToDB();
    }
    finally
    { CacheContainer.getInstance().enable(); }
    
  }
  /**
   * Imports the specified parfile into the open database
   * @throws IOException IO exception occurred during processing
   * @throws PRException BelvaRex indicated error condition
   */
  public void importParFile(ParFile aParFile)
    throws IOException, PRException
  {
    mLog.clearErrors();

    // Logs the effective flags; "Index Now" and "Overwrite" print the inverse of the stored
    // no-flags.
    mLog.getOLog().info("Import Parameters...");
    mLog.getOLog().info("+ Bootstrap:       "+(bIsBootstrap ? "true" : "false"));
    mLog.getOLog().info("+ Index Now:       "+(bIsNoIndexing ? "false" : "true"));
    mLog.getOLog().info("+ Overwrite:       "+(bIsNoOverwrite ? "false" : "true"));
    mLog.getOLog().info("+ Synchronize:     "+(bIsSynchronize ? "true" : "false"));
    mLog.getOLog().info("+ Fail On Error:   "+(bIsFailOnError ? "true" : "false"));
    
    // Both modes force no-overwrite, so bootstrap plus synchronize is the combination that needs
    // an explicit check.
    if (bIsBootstrap && bIsSynchronize)
    { throw new PRException("Specify one of Bootstrap and Synchronize"); }

    if (bIsNoOverwrite == false && bIsSynchronize)
    { throw new PRException("Specify one of NoOverwrite and Synchronize"); }
      
    
    // Resets the count to zero and then to the archive size, so progress messages read "Committed
    // n of size".
    mLog.setTotalCount(0,true);
    
    mParFile = aParFile;
    mLog.setTotalCount(mParFile.size(),true);
    
    try
    {
      CacheContainer.getInstance().disable();
      mLog.setOpStatus("Beginning Import of: "+aParFile.getFile().getName());
      // bootstrapBasePages consumes the leading run of base pages from the stream, so
      // importContents later starts at the first page after them.
      if (bIsBootstrap)
      { 
        bootstrapBasePages();
        mLog.setOpStatus("Core Instances Bootstrapped");
      }
      
      if (bIsSynchronize)
      {
        PRThread aThread = PREnvironment.getThreadAndInitialize(67108864);
        mDBImpl = (DatabaseImpl)aThread.getDatabase();
        synchronizeParFileToDB();
        
        // After synchronizeParFileToDB, entries marked update or delete are exactly the existing
        // database rows about to be changed, and only their keys are archived.
        Iterator iter = mParFile.iterator();
        ArrayList archiveList = new ArrayList();
        while (iter.hasNext())
        { 
          ParFile.ParInsInfo theInfo = (ParFile.ParInsInfo)iter.next();
          if (theInfo.isUpdate() || theInfo.isDelete())
          { archiveList.add(theInfo.getKey()); } 
        }
        
        // When nothing would change, no report or archive is written, and getSyncReport and
        // getSyncExportFileName keep returning null.
        if (archiveList.size() != 0)
        {
          // Timestamp suffix: day, abbreviated month, four-digit year, a literal T, then hours,
          // minutes and seconds.
          SimpleDateFormat aSDF = new SimpleDateFormat("ddMMMyyyy'T'HHmmss");
          
          // Generate report first
          mSyncReport = mParFile.getFile().getName()+"_syncreport_"+aSDF.format(new Date())+".txt";
          // The report is written before the archive, so it exists even if archiving fails.
          mParFile.dumpInstanceMap(new File(mSyncExportDir,mSyncReport));
          // Archive instances marked for update or delete
          mSyncExportFile = mParFile.getFile().getName()+"_archived_"+aSDF.format(new Date())+".jar";
          // archiveInstances reads mSyncExportFile, so the name must be assigned just before this
          // call.
          archiveInstances(archiveList,mSyncExportDir);
          
          mLog.setOpStatus("Instances Prepared for Sync");
          mLog.setOpStatus("Bypassing existing instances of classes: "+mSyncIgnoreClasses);
        }
      }
      else
      if (!bIsNoOverwrite)
      {
        PRThread aThread = PREnvironment.getThreadAndInitialize(67108864);
        mDBImpl = (DatabaseImpl)aThread.getDatabase();
        Iterator iter = mParFile.iterator(); 
        while (iter.hasNext())
        { 
          ParFile.ParInsInfo theInfo = (ParFile.ParInsInfo)iter.next();
          // 2 = update
          theInfo.setWriteMode(2); 
        }
        
        mLog.setOpStatus("Instances Prepared for Update");
      }
      else
      {
        // Insert-only and bootstrap runs use a newly built DatabaseImpl rather than the thread's
        // database.
        mDBImpl = new DatabaseImpl(null);
        mLog.setOpStatus("Instances Prepared for Insert");
      }
      
      mLog.setOpStatus("Importing Instances");
      importContents();
      
      if (bIsSynchronize)
      { 
        mLog.setOpStatus("Deleting instances marked for removal.");
        // Deletions run only after the import, against entries that synchronizeParFileToDB added
        // with write mode 3.
        deleteInstances();
      }
      
      // The update-cache entry is recorded only when the database handle has a thread attached.
      if (mDBImpl.getThread() != null)
      { mDBImpl.addToUpdatesCache("IMPRT","","","",false,true); }
      
      // Receives the whole map; indexInstances itself narrows it to inserted or updated rule
      // instances.
      if (!bIsNoIndexing)
      { indexInstances(mParFile.getMap()); }
    }
    finally
    {
      // Runs on both success and failure, so the cache is never left disabled.
      CacheContainer.getInstance().enable();
      ThreadContainer.clear();
    }
  }
  /**
   * Indexes instances using a string based Hashmap of ParFile.ParInsInfo
   * @param instMap map of instance keys to ParFile.ParInsInfo
   * @throws PRException exception occured during processing
   */
  public void indexInstances(HashMap instMap)
    throws PRException
  {
    // The total is the full map size, although only inserted or updated rule instances are written
    // here.
    mLog.setTotalCount(instMap.size(),true);
    mLog.setOpStatus("Beginning Index Generation");

    PRThread aThread = PREnvironment.getThreadAndInitialize(67108864);
    DatabaseImpl dBImpl = (DatabaseImpl)aThread.getDatabase();
    // Indexing depends on the thread's database because it re-opens every instance from it.
    if (dBImpl == null)
    { throw new PRException("Database instance is not initialized"); }
    
    int uncommittedCt = 0;
    int totalCt = 0;
    // Mirrors the queued pages so failoverCommit can resave them one by one if a batch commit
    // fails.
    ClipboardPage aPendingList = ClipboardPageFactory.acquire();
    aPendingList.putString("pxObjClass","Code-Pega-List");    
    
    InferenceEngine.clear();

    List ruleSetsInMap = new ArrayList();
    Iterator rsIter = instMap.values().iterator();

    // Collects each distinct non-empty ruleset name once; entries with rulesets A, A, empty and B
    // give [A, B].
    while (rsIter.hasNext()) { 
      ParFile.ParInsInfo info = (ParFile.ParInsInfo)rsIter.next();
      String pageRs = info.getRuleSet();
      if (pageRs.length() > 0 && !(ruleSetsInMap.contains(pageRs))) { 
    	ruleSetsInMap.add(pageRs);
      }
    }
    
    rsIter = null;
    
    List ruleSetsInMapWithDependents = new ArrayList();
    rsIter = ruleSetsInMap.iterator();
    // Expands each named ruleset with its dependents into one list, using a fresh HashSet for
    // every call.
    while (rsIter.hasNext()) {
      RuleSetSpecificationImpl ruleSet = RuleSetSpecificationImpl.getInstance((String)rsIter.next());
      RuleResolver.addDependentRulesets(ruleSet, ruleSetsInMapWithDependents, new HashSet(), dBImpl);
    }

    rsIter = null;
    
    List ruleSetList = new ArrayList();
    
    rsIter = ruleSetsInMapWithDependents.iterator();
    while (rsIter.hasNext()) { 
      RuleSetSpecificationImpl ruleSet = (RuleSetSpecificationImpl)rsIter.next();
      ruleSetList.add(ruleSet.toString());
    }

    mLog.setOpStatus("Generating Indexes with RuleSetList: "+ruleSetList);
    
    ((Authorization)dBImpl.getThread().getRequestor().getAuthorizationHandle()).alterRuleSetList(4,ruleSetList);
    
    // Resets the thread dictionary once the ruleset list has been altered on the preceding line,
    // so that change must come first.
    dBImpl.getThread().getDictionary().reset();

    ClipboardPage instance = null;
    String key = null;
    String instClass = null;
    Iterator instIter = instMap.values().iterator();
    while (instIter.hasNext())
    {
      ParFile.ParInsInfo instInfo = (ParFile.ParInsInfo)instIter.next();
      // Entries in write mode 0 or 3 were not written by this import and are skipped.
      if (!instInfo.isInsert() && !instInfo.isUpdate())
      { continue; }
      key = instInfo.getKey();
      instClass = instInfo.getClassName();
      ClassDefinitionImpl aClassDefn = ClassDefinitionImpl.getClass(instClass);
      if (aClassDefn == null)
      { oLog.warnForced("Class Definition To Index Not Found: "+instClass); continue; }
      // Only rule classes are re-saved; other classes are skipped without a warning.
      if (aClassDefn.isRule() == false)
      { continue; }        
      try
      {
        instance = dBImpl.open(key,false);
        if (instance == null)
        { oLog.warnForced("Page To Index Not Found: "+key); continue; }
        // Rule-Declare-Index instances are opened, so a missing one still logs a warning, but they
        // are never re-saved.
        if (instClass.equals("Rule-Declare-Index"))
        { continue; }
        ClassMap.getClassMap().getDef(instClass);
      }
      catch (PRException prEx)
      { throw new DatabaseException(prEx,"Problem opening instance "+key+" while indexing."); }
      
      try
      {
        oLog.debug("Indexing: "+instance.getString("pzInsKey"));
        // Sets pzReindex and saves the instance deferred as an existing row, which is what
        // triggers the index rebuild on commit.
        instance.putString("pzReindex","true");
        dBImpl.saveDeferred(instance,false,false);
        aPendingList.getProperty("pxResults").add(instance);
        uncommittedCt++;
        totalCt++;
      }
      catch (DatabaseException dbEx)
      { throw new DatabaseException(dbEx,"Problem writing instance "+key+" while indexing."); }
      
      // The check runs only after a successful save, so the count is never zero here. With 2500
      // rule instances, commits happen at 1000 and 2000, and the remaining 500 are committed after
      // the loop.
      if ((uncommittedCt % 1000) == 0)
      {
        try
        { 
          dBImpl.commit();
          mLog.increaseWriteCount(key,uncommittedCt); 
          mLog.setOpStatus("Indexing "+mLog.getWriteCount()+" of "+mLog.getTotalCount());
          mLog.save();
        }
        catch (PRException prEx)
        { 
          // A failed batch is retried page by page; if any single save fails there, failoverCommit
          // throws and indexing stops.
          mLog.logError("Indexing failed - iterating instances: "+prEx.getMessage(),"commit");
          failoverCommit(aPendingList);
        }
        aPendingList.clear();
        aPendingList.putString("pxObjClass","Code-Pega-List");    
        uncommittedCt = 0;
      }
    }
    
    // Commits the final partial batch left over when the instance count is not a multiple of 1000.
    if (uncommittedCt != 0)
    {
      try
      {
        dBImpl.commit();
        mLog.increaseWriteCount(key,uncommittedCt); 
        mLog.setOpStatus("Indexing "+mLog.getWriteCount()+" of "+mLog.getTotalCount());
        mLog.save();
      }
      catch (PRException prEx)
      { 
        mLog.logError("Indexing failed - iterating instances: "+prEx.getMessage(),"commit");
        failoverCommit(aPendingList);
      }
    }      
    mLog.setOpStatus("Indexing Complete");
    
  }
  /**
   * Bootstraps the base classes from the parfile
   *
   */
  private void bootstrapBasePages()  
    throws InvalidStreamError, DatabaseException
  {
    Bootstrap aBootstrap = null;
    ClipboardPage aPage = null;
      
    try
    {
      aBootstrap = new Bootstrap();

      // Reads only the leading run of base pages and stops at the first non-base page, leaving it
      // for importContents.
      while (mParFile.hasMorePages() && mParFile.isNextPageBasePage())
      {
        aPage = mParFile.getNextPage();
        
        if (aPage != null)
        { 
          mLog.getOLog().debug("Bootstraping page: "+aPage.getString("pzInsKey"));
          
          aBootstrap.save(aPage); 
          aBootstrap.commit();
          String handle = aPage.getString("pzInsKey");
          mLog.incrementWriteCount(handle);
          if ((mLog.getWriteCount()%mCommitAfterCount) == 0)
          { mLog.setOpStatus("Committed "+mLog.getWriteCount()+" of "+mLog.getTotalCount()); }
        }

        aPage = null;
      }
      if ((mLog.getWriteCount()%mCommitAfterCount) != 0)
      { mLog.setOpStatus("Committed "+mLog.getWriteCount()+" of "+mLog.getTotalCount()); }
    }
    finally
    {
      // A failure to destroy is logged as fatal but not rethrown, so an exception raised in the
      // try block still propagates.
      try
      { if (aBootstrap != null) aBootstrap.destroy(); }
      catch (DatabaseException e)
      { mLog.logFatalError("Failed to destroy Bootstrap: "+e.getMessage()); }
      aPage = null;
      aBootstrap = null;
    }
  }
  /**
   * Loads contents of the ParFile into the database
   *
   */
  private void importContents()
    throws PRException
  {
    int uncommittedCt = 0;
    ClipboardPage aPage = null;
    String pageKey = "";
    ClipboardPage aPendingList = ClipboardPageFactory.acquire();
    aPendingList.putString("pxObjClass","Code-Pega-List");
    
    boolean bIsClassMapLoaded = false;
    // In bootstrap mode the base pages are already stored, so the class map can load the archive's
    // property and class definitions right away.
    if (bIsBootstrap)
    {
      ClassMap.getClassMap().readExternalPropertyDefinitions(mParFile.getProperties(),mParFile.getClasses());
      bIsClassMapLoaded = true;
    }
    
    // Triggers stay off during the import, and the finally block restores whatever state they had
    // before, not simply true.
    boolean wasPerformingTriggers = mDBImpl.setTriggersEnabled(false);

    try
    {	
      while (mParFile.hasMorePages())
      {
        // Runs once, at the first non-base page: the base pages queued so far are committed before
        // the class map reads the archive's definitions. If the very first page is non-base, the
        // commit is empty.
        if (bIsClassMapLoaded == false && !mParFile.isNextPageBasePage())
        {
  		  try
          { mDBImpl.commit(); }
          catch (PRException prEx)
          { 
            mLog.logError("Commit failed - iterating instances: "+prEx.getMessage(),"commit");
            failoverCommit(aPendingList);
          }
  		  
  		  mLog.increaseWriteCount(pageKey,uncommittedCt); 
  		  mLog.setOpStatus("Committed "+mLog.getWriteCount()+" of "+mLog.getTotalCount());
          mLog.save();
          uncommittedCt = 0;
          aPendingList.clear();
          aPendingList.putString("pxObjClass","Code-Pega-List");
          ClassMap.getClassMap().readExternalPropertyDefinitions(mParFile.getProperties(),mParFile.getClasses());
          bIsClassMapLoaded = true;
        }
        try
        {	
          // The key is cleared before reading, so a failure inside getNextPage is logged with an
          // empty key rather than the previous page's key.
          pageKey = ""; 
  		  aPage = mParFile.getNextPage();
  		  if (aPage == null)
  		  { continue; }
  	  
          ((ClipboardPageAPI)aPage).setUseDictionaryLookup(false);
  		  pageKey = aPage.getIfPresent("pzInsKey").getStringValue();
  		  ParFile.ParInsInfo aInfo = mParFile.getInfo(pageKey);
  		  if (aInfo == null)
  		  { throw new BadInstanceDataException("ParInsInfo not found for: " + pageKey); }
  	  
  		  // Pages in write mode 0 (unchanged) or 3 (delete) are read but not saved.
  		  if (!aInfo.isInsert() && !aInfo.isUpdate())
  		  { continue; }
  		  boolean saveNew = true;
  		  if (aInfo.isUpdate())
  		  { saveNew = false; }
  		  
          mDBImpl.saveDeferred(aPage,saveNew,false);
  		  uncommittedCt++;
  		  aPendingList.getProperty("pxResults").add(aPage);
  		  // With a batch size of 100, commits follow the 100th, 200th and later queued pages.
  		  if ((uncommittedCt % mCommitAfterCount) == 0)
  		  {
  		    try
  		    { mDBImpl.commit(); }
  		    catch (PRException prEx)
  		    { 
              mLog.logError("Commit failed - iterating instances: "+prEx.getMessage(),"commit");
  		      // If the retry also fails, the batch state is reset before rethrowing. The exception
  		      // then reaches the per-page catch below, so with fail-on-error off the loop
  		      // continues with an empty batch.
  		      try
  		      { failoverCommit(aPendingList); }
  		      catch (PRException foEx)
  		      {
  		        uncommittedCt = 0;
  		        aPendingList.clear();
  		        aPendingList.putString("pxObjClass","Code-Pega-List");
  		        throw foEx;
  		      }
  			}
  	  	      
  			// Adds a full batch to the write count and records it under the last page's key.
  			mLog.increaseWriteCount(pageKey,mCommitAfterCount); 
  	  	    mLog.setOpStatus("Committed "+mLog.getWriteCount()+" of "+mLog.getTotalCount());
            mLog.save();
  	  	    uncommittedCt = 0;
  	  	    aPendingList.clear();
  	  	    aPendingList.putString("pxObjClass","Code-Pega-List");
  		  }
        }
        catch (PRException e)
        {
          // With fail-on-error on, the exception is wrapped and ends the import; otherwise the
          // page is only logged.
          mLog.logError("Failed to save page: "+e.getMessage(),pageKey);
          if (bIsFailOnError) throw new PRException(e);
        }
      }
      // Final partial batch. Unlike the in-loop commits, a successful retry here is still followed
      // by a rethrow when fail-on-error is on.
      if (uncommittedCt != 0)
      {
        try
        { mDBImpl.commit(); }
        catch (PRException prEx)
        { 
          mLog.logError("Commit failed - iterating instances: "+prEx.getMessage(),"commit");
          failoverCommit(aPendingList);
          if (bIsFailOnError)
          { throw new PRException(prEx); }
        }
    	  	      
        mLog.increaseWriteCount(pageKey,uncommittedCt); 
        mLog.setOpStatus("Committed "+mLog.getWriteCount()+" of "+mLog.getTotalCount());
        mLog.save();
      }  
    }
    finally
    {
      // Restored even when the import throws, so the database handle keeps its previous trigger
      // setting.
      mDBImpl.setTriggersEnabled(wasPerformingTriggers);
    }

  }
  /**
   * Goes through the uncommitted queue and saves the instances individually.
   * @param aPendPage process queue
   * @throws PRException exception occured saving instances
   */
  private void failoverCommit(ClipboardPage aPendPage)
    throws PRException
  {
    // Drops the queued deferred operations of the failed batch so they are not sent again. Each
    // page is then saved and committed individually.
    mDBImpl.cancelDeferredOps();
    ClipboardPage testPage = null;
    Iterator resultIter = aPendPage.getIfPresent("pxResults").iterator();
    while (resultIter.hasNext())
    {
      testPage = ((ClipboardProperty)resultIter.next()).getPageValue();
      if (testPage == null)
      { 
        // Skips entries that do not hold a page.
        oLog.warnForced("Should not be here"); 
        continue;
      }
      String pageKey = testPage.getIfPresent("pzInsKey").getStringValue();
      ParFile.ParInsInfo aInfo = mParFile.getInfo(pageKey);
      boolean saveNew = true;
      // Entries marked update are resaved as existing rows; all others are inserted.
      if (aInfo.isUpdate())
      { saveNew = false; }
      try
      {
        mDBImpl.bootstrapSave(testPage,saveNew);
        mDBImpl.bootstrapCommit();
        mLog.incrementWriteCount(pageKey);
        testPage = null;
      }
      catch (PRException prEx)
      {
        // The first page that fails stops the retry. Pages before it stay committed, and pages
        // after it are not attempted.
        throw new PRException("Save failed on: "+pageKey,prEx);
      }
      finally
      { testPage = null; }
    }
    mLog.setOpStatus("Committed "+mLog.getWriteCount()+" of "+mLog.getTotalCount());
    mLog.save();
  }
  /**
   * Exports the given instances into a new archive file
   * @param instancesToArchive keys of the instances to export
   * @param archiveDir directory in which the archive is created
   * @throws IOException archive could not be written
   */
  private void archiveInstances(ArrayList instancesToArchive, File archiveDir)
    throws IOException
  {
    ParFile archiveParFile = null;
    ExportImpl export = null;
    // Uses a separate log so the archiving progress does not change mLog's counts.
    ImpExpLog lArchLog = new ImpExpLog((ClipboardPageAPI)ClipboardPageFactory.acquire(),"Import",mOut,null);
    lArchLog.setOpStatus("Archiving "+instancesToArchive.size()+" instances marked for overwrite or delete");
    lArchLog.setTotalCount(instancesToArchive.size(),true);
    try
    {
      // The archive is created in archiveDir under the mSyncExportFile name, using the imported
      // archive's temp directory.
      archiveParFile = new ParFile(new File(archiveDir,mSyncExportFile),mParFile.getTempDir(),true);
      
      export = new ExportImpl(archiveParFile,true,mOut);
      export.exportKeys(instancesToArchive,bIsFailOnError);
    }
    finally
    {
      // The export log and archive file are closed even when the export throws.
      if (null != export)
      { export.closeLog(); }
      if (null != archiveParFile)
      { archiveParFile.close(); }
      export = null;
      archiveParFile = null;
      instancesToArchive = null;
    }
  }
  /**
   * Deletes the instances tagged to be deleted
   * @throws PRException exception occured deleteing an instance
   */
  private void deleteInstances()
    throws PRException
  {
    ClipboardPage aPendingList = ClipboardPageFactory.acquire();
    aPendingList.putString("pxObjClass","Code-Pega-List");
    int uncommittedCt = 0;
    ClipboardPage aPage = null;
    Iterator iter = mParFile.iterator();
    while (iter.hasNext())
    {
      ParFile.ParInsInfo theInfo = (ParFile.ParInsInfo)iter.next();
      if (theInfo.isDelete())
      { 
        // Keys marked for deletion that no longer exist in the database are skipped.
        aPage = mDBImpl.open(theInfo.getKey(),false);
        if (null != aPage)
        {
          oLog.infoForced("Deleting :"+theInfo.getKey());
          // The page is also added to the pending list, but a failed delete commit is only logged,
          // never retried or rethrown, so deletion does not stop the run.
          mDBImpl.deleteDeferred(aPage,false);
          aPendingList.getProperty("pxResults").add(aPage);
  		  uncommittedCt++;
        }
  		// The batch is committed each time the count of queued deletes reaches a multiple of
  		// mCommitAfterCount.
  		if ((uncommittedCt % mCommitAfterCount) == 0)
  		{
  		  try
  		  { mDBImpl.commit(); }
  	      catch (PRException prEx)
  		  { mLog.logError("Commit failed: "+prEx.getMessage(),"commit"); }
  		  aPendingList.clear();
  		  aPendingList.putString("pxObjClass","Code-Pega-List");
  		  uncommittedCt = 0;
  		}
        aPage = null;
      }
    }
    // Commits deletes left over from the last partial batch.
    if (uncommittedCt != 0)
    {
      try
      { mDBImpl.commit(); }
      catch (PRException prEx)
      { mLog.logError("Commit failed: "+prEx.getMessage(),"commit"); }
    }      
  }
  /**
   * Synchronizes the parfile with the currently open DB connection
   * @throws PRException
   */
  private void synchronizeParFileToDB()
    throws PRException
  {
    // The ruleset is set through setSynchronize, so running without it fails here.
    if (mSyncRuleSet == null)
    { throw new PRException("RuleSet to synchronize on was not specified"); }
    
    Iterator classIter = mParFile.getClasses().iterator();
    while (classIter.hasNext())
    {
      String aClass = (String)classIter.next();
      // Classes in the archive that have no definition in the system are not compared.
      ClassDefinitionImpl aClassDefn = ClassDefinitionImpl.getClass(aClass);
      if (aClassDefn == null)
      { continue; }
      ClipboardPage dbInstances = ClipboardPageFactory.acquire();
      dbInstances.putString("pyMaxRecords","0");
      // Single quotes inside the literal values are doubled so they stay valid SQL; for example
      // a'b becomes 'a''b'. The {Class: ...} reference uses the raw class name.
      String sqlStatement = "select pzInsKey as \"pzInsKey\",pxInsName as \"pxInsName\",pxUpdateDateTime as \"pxUpdateDateTime\" from {Class: "+aClass+"} where pxObjClass = '"+aClass.replace("'","''") +"'";
      // Rule rows are limited to the sync ruleset, and for rule-resolved classes also to versions
      // at or above the sync version, compared as strings.
      if (aClassDefn.isRule())
      {
        sqlStatement += " and pyRuleSet = '"+mSyncRuleSet.getName().replace("'","''")+"'";
      	if (aClassDefn.usesRuleResolution())
        { sqlStatement += " and pyRuleSetVersion >= '"+mSyncRuleSet.getVersionString().replace("'","''")+"'"; }
      }
      // Rows come back ordered by key.
      sqlStatement += " order by pzInsKey";
      oLog.debug("Sync Query: "+sqlStatement);
      mDBImpl.executeRDB(sqlStatement,dbInstances);
      
      ClipboardProperty pxResults = dbInstances.getIfPresent("pxResults");
      // A query without results leaves this class's archive entries with their existing write
      // modes.
      if (pxResults == null) continue;
      Iterator resultIter = pxResults.iterator();
      while (resultIter.hasNext())
      { 
        ClipboardPage aPage = ((ClipboardProperty)resultIter.next()).getPageValue();
        
        // Write modes: 0 = ignore, 2 = update, 3 = delete
        if (aClassDefn.isRule())
        {
          // Rules are compared by update time, and a rule present in the database but missing from
          // the archive is marked for deletion.
          ClipboardProperty keyProp = aPage.getIfPresent("pzInsKey");
          if (keyProp == null)
          { throw new PRException("Invalid key found in database"); }
          
          String aKey = keyProp.getStringValue();
          if (mParFile.contains(aKey))
          {
            ParFile.ParInsInfo aInfo = mParFile.getInfo(aKey);
            if (aClassDefn.isRule())
            {
              ClipboardProperty dateProp = aPage.getIfPresent("pxUpdateDateTime");
              Date datePropValue = null;
              // A missing, empty or unparseable database date becomes the epoch, so the rule is
              // almost always marked for update.
              if ((dateProp != null) && !dateProp.getStringValue().equals(""))
			  {
                PRDateTimeUtils dtu = (PRDateTimeUtils)PRDateTimeUtils.getInstance();
				datePropValue = dtu.getDate(dateProp.getStringValue());
                if (datePropValue == null)
                {
                  oLog.warnForced("Update date is null in: "+aKey);
                  datePropValue = new Date(0);
                }
              }
              else
              { datePropValue = new Date(0); }
                
              // Times more than one second apart mean an update. An archive time of 12:00:00.400
              // against a database time of 12:00:01.200 differs by 800 ms, so the rule is left
              // unchanged.
              if (Math.abs(aInfo.getDateTime().getTime() - datePropValue.getTime()) > 1000L)
              { aInfo.setWriteMode(2); }
              else
              { aInfo.setWriteMode(0); }
            }
            else
            { aInfo.setWriteMode(0); }
          }
          else
          {
            // Builds the entry from the database row and adds it with write mode 3, so it is
            // archived, reported and later removed by deleteInstances.
            ParFile.ParInsInfo deleteInfo = mParFile.new ParInsInfo(aPage);
            deleteInfo.setWriteMode(3);
            mParFile.addInfo(deleteInfo);
          }
        }
        else
        {
          // Non-rule rows are only matched against archive entries. Rows missing from the archive
          // are never deleted, and matched rows are updated unless their class is on the ignore
          // list.
          ClipboardProperty keyProp = aPage.getIfPresent("pzInsKey");
          if (keyProp == null)
          { throw new PRException("Invalid instance found in database"); }
          
          String aKey = keyProp.getStringValue();
          if (mParFile.contains(aKey))
          {
            ParFile.ParInsInfo aInfo = mParFile.getInfo(aKey);
            if (aInfo == null)
            { oLog.infoForced("Key contained but not the info: "+aKey); continue; }
            if (mSyncIgnoreClasses.contains(aClass))
            { aInfo.setWriteMode(0); }
            else
            { aInfo.setWriteMode(2); }
          }
        }
      }
      dbInstances = null;
    }
  }
  /**
   * Command line function for importing a PARfile
   * @param args command line arguments
   */
  public static void main(String[] args)
  {
    File inFile = null;
    ParFile parFile = null;
    Properties subValues = null;
    
    // In the flag spec, a letter followed by + requires a value, so -a, -c and -t need one while
    // -s may appear without one.
    Properties argHash = getCommandLineHash(args, "a+oibfc+t+s");
    if (argHash == null) { showUsage(); return; }
    
    try
    {
      // The archive must exist; otherwise usage is printed and the process exits with -1.
      inFile = new File(argHash.getProperty("a"));
      if (inFile == null || !inFile.exists())
	  {
        System.err.println("ERROR: Input file must be specified.");
        showUsage();
        System.exit(-1);
      }
		
      // The optional -t file is loaded as Java properties and passed to the ParFile as
      // substitution values.
      if (argHash.getProperty("t") != null)
      {
        subValues = new Properties();
        subValues.load(new FileInputStream(argHash.getProperty("t")));
      }
		
      // The archive's own parent directory is passed as the second argument.
      parFile = new ParFile(inFile,new File(inFile.getParent()),subValues);

      ImportImpl aImport = new ImportImpl(System.out);
      if (argHash.getProperty("o") != null)
      { aImport.setNoOverwrite(); }
      
      if (argHash.getProperty("i") != null)
      { aImport.setNoIndexing(); }
      
      if(argHash.getProperty("b") != null)
      { aImport.setBootstrap(); }
      
      if(argHash.getProperty("f") != null)
      { aImport.setNoFailOnError(); }
      
      if (argHash.getProperty("c") != null)
      { 
        // A non-numeric -c value throws NumberFormatException, which the catch below turns into
        // exit code -1.
        int commitCt = Integer.parseInt(argHash.getProperty("c"));
        aImport.setCommitCount(commitCt);
      }
      
      String ruleSetName = argHash.getProperty("s");
      // An empty -s value is ignored. With a name given, reports and archives go to the working
      // directory and no classes are ignored; combining -s with -b makes importParFile throw.
      if (ruleSetName != null && ruleSetName.length() != 0)
      {
        RuleSetSpecificationImpl syncRS = RuleSetSpecificationImpl.getInstance(ruleSetName);
        aImport.setSynchronize(syncRS,null,null);

      }

      aImport.importParFile(parFile);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.exit(-1);
    }
    finally
    {
      if (parFile != null)
      {
        try
        { parFile.close(); }
        catch (IOException ioEx)
        { ioEx.printStackTrace(); }
      }
      parFile = null;
    }
    
    // Reached only after a successful import and the close attempt, giving exit code 0.
    System.exit(0);
  }
  
  private static void showUsage()
  {
    System.out.println("\nUsage: com.lanritec.belvarex.engine.database.ImportImpl");
    System.out.println(" -a < file> [-o] [-i] [-b] [-f] [-c] [-t < file>] [-s <ruleset name>]");
    System.out.println("\nwhere");
    System.out.println(" -a < file> archive to import");
    System.out.println(" -o do not overwrite instances");
    System.out.println(" -i bypass indexing");
    System.out.println(" -b bootstrap mode");
    System.out.println(" -f do not fail on error");
    System.out.println(" -c commit on count");
    System.out.println(" -t < file> file containing substitutions values");
    System.out.println(" -s <ruleset name> synchronize with archive for ruleset");
  }
  
  private static Properties getCommandLineHash(String[] args, String flags)
  {
    Properties argHash = new Properties();
    
    char flag = 0;
    String value = null;
    for (int curArg = 0; curArg < args.length; curArg ++)
	{
      // Only flag positions are length-checked, because a consumed value is skipped by the
      // increment below. For -a x.jar -o -c 50: a gets x.jar; o sees -c next, so its value is
      // empty and the index steps back; c gets 50.
      if (args[curArg].length() != 2)
	  {
        System.err.println("Invalid argument: " + args[curArg]);
        return null;
      }
      if (args[curArg].charAt(0) == '-')
      { flag = args[curArg].charAt(1); }
      curArg ++;
		
      if (curArg >= args.length)
      { value = ""; }
      else if (args[curArg].charAt(0) == '-')
	  {
        value = "";
        curArg --;
      }
      else
      { value = args[curArg]; }
      // An unrecognized flag returns null, which makes main print the usage text.
      if(flags.indexOf((flag)) < 0)
	  {
        System.err.println("Unrecognized flag: -" + flag);
        return null;
      }
      // A flag marked with + that has no value is rejected.
      if ((flags.indexOf(String.valueOf(flag) + "+") >= 0) && value.equals(""))
	  {
        System.err.println("Missing value for: -" + flag + " option");
        return null;
      }
      // A repeated flag overwrites the value stored for its earlier occurrence.
      argHash.setProperty(String.valueOf(flag), value);
    }
    
    return argHash;
  }

}
