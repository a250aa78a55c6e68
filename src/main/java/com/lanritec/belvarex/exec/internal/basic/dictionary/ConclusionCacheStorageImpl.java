/*
 * Persists cached conclusions as rows of the System-CachedConclusion class and manages an
 * in-memory queue of conclusions waiting to be written. possiblyQueuedSave either writes a
 * conclusion at once through writeConclusionToDatabase or appends it to the queue. Queued entries
 * older than the minimum write age are later drained from the head, either to a child requestor by
 * spinOffConclusionSaves or, when an external agent spreads saves over time, directly by
 * spinOffConclusionSavesNow. A second set holds conclusions handed off for writing, and
 * writeConclusionToDatabase writes a conclusion only if it can still remove it from that set, so
 * each hand-off is written at most once. One read-write lock guards both collections, while the
 * load, list and delete methods query through the current thread's database and switch the
 * requestor's tenant where a tenant name is given.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.JavaObjectSerializationException;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Conclusion cache implementation class providing DB access.
 */
public class ConclusionCacheStorageImpl implements ConclusionCacheStorage{
   private static final String VERSION = ModuleVersion.register("$Id: ConclusionCacheStorageImpl.java 187838 2016-04-15 09:53:47Z devuser $");
   private static final LogHelper oLog = new LogHelper(ConclusionCacheImpl.class);


   /**
    * Only the throttling flag comes from the caller; when true, possiblyQueuedSave considers an
    * immediate write only for BATCH requestors and queues every other conclusion.
    */
   protected ConclusionCacheStorageImpl(boolean pWriteThrottling){
      enableConclusionWriteThrottling.set(pWriteThrottling);
   }

   /**
    * Save queue used as a FIFO: new entries are appended at the end and drained from index 0, so
    * the entry at the head is examined first. Duplicates are allowed.
    */
   private List<PREngineCache> mToBeSavedToStorage = new ArrayList<PREngineCache>();
   /**
    * Guards both mToBeSavedToStorage and mBeingSaved. Because the lock is reentrant, a thread
    * holding the write lock can still take the read lock, which the drain loops rely on when they
    * call toBeSavedSize and getToBeSaved inside their write-locked section.
    */
   private final ReentrantReadWriteLock mToBeSavedToStorageLock = new ReentrantReadWriteLock();
   /**
    * Conclusions handed off for writing. writeConclusionToDatabase removes an entry before writing
    * and skips the write when the entry is absent, so a conclusion withdrawn here by
    * removeToBeSaved, or already taken by another call, is not written again.
    */
   private Set<PREngineCache> mBeingSaved = new HashSet<PREngineCache>();

   /**
    * Minimum age in milliseconds an entry must exceed before it is drained from the queue. The
    * default of 150000 is 150 seconds, so an entry created 200000 ms ago is taken, while one
    * created 100000 ms ago stops the drain.
    */
   private AtomicLong mMinimumWriteAge = new AtomicLong(150000L);

   /**
    * Switch shared by all instances and set to false by missingSystemCachedConclusionClass. When
    * false, listing, deleting, loading and queued saves return at once without touching the
    * database.
    */
   public static boolean gCacheConclusionsInDatabase = true;

   /**
    * Determine whether write throttling is enabled.
    * By default it is disabled.
    */
   private AtomicBoolean enableConclusionWriteThrottling = new AtomicBoolean(false);

   /**
    * Read once when the class initializes. When true, neither possiblyQueuedSave nor
    * spinOffConclusionSaves spawns a child requestor, and queued entries wait for an external
    * agent to call spinOffConclusionSavesNow.
    */
   private static final boolean enableConclusionSaveSpreadOverTime = PREngineProvider.getExec().getSettings().getAsBoolean("conclusioncache/default/enableconclusionsavespreadovertime", false);
   /**
    * Per-call cap for spinOffConclusionSavesNow, 2000 entries by default; the child requestor path
    * uses its own fixed cap of 4000.
    */
   public static final int MAX_ENTRIES_SAVED_BY_AGENT = PREngineProvider.getExec().getSettings().getAsInt("conclusioncache/default/maxentriessavedbyagent", 2000);

   /**
    * Recognises the one failure that means the conclusion class is not defined. Only a
    * BadClassDefinitionException naming System-CachedConclusion switches
    * gCacheConclusionsInDatabase off and returns true, so callers can return an empty result
    * instead of throwing. Any other exception returns false and leaves the flag unchanged.
    */
   private boolean missingSystemCachedConclusionClass(DatabaseException aException){
      if (aException instanceof BadClassDefinitionException){
         String BadClassName = ((BadClassDefinitionException) aException).getBadClassName();
         if (BadClassName != null && BadClassName.equals("System-CachedConclusion")){
            gCacheConclusionsInDatabase = false;
            oLog.infoForced("Conclusions will not be cached in database: class System-CachedConclusion does not exist.  If this system is not undergoing an upgrade, there may be a serious error.");
            return true;
         }
      }

      return false;
   }

   /**
    * Returns null when no requestor thread is bound, after getThread has logged the error.
    */
   private Database getDatabase(){
      Database newDB = null;
      PRThread thread = getThread();
      if (thread != null){
         newDB = thread.getDatabase();
      }
      return newDB;
   }

   /**
    * Return the thread from the ThreadContainer, logging an error if no requestor is active.
    *
    * @return null if no requestor is active, otherwise the thread.
    */
   private PRThread getThread(){
      PRThread thread = ThreadContainer.get();
      if (thread == null){
         oLog.error("Method MUST be called from within an active requestor");
         return null;
      }
      return thread;
   }

   /**
    * Takes effect on the next drain, since both drain loops read the value again for every entry
    * they examine.
    */
   @Override
   public void setMinimumWriteAge(long pNewValue){
      mMinimumWriteAge.set(pNewValue);
   }

   /**
     *
     * Moves aged entries from the save queue to a child requestor that saves them.
     * Called from possiblyQueuedSave().
     *
     * @return true if a child requestor was launched to save the conclusions through.
     */
   @Override
   public boolean spinOffConclusionSaves(IPRThread theThread){
      // In external agent mode the method does nothing, so entries stay queued for
      // spinOffConclusionSavesNow.
      if (enableConclusionSaveSpreadOverTime == true){
         if (oLog.isDebugEnabled()){
            oLog.debug("ConclusionCache: skipping conclusion cache save via child requestor as agent to save them is enabled");
         }
         return false;
      }
      boolean spunOffChildRequestor = false;
      try{
         // Child requestors never spawn further child requestors for saves; they leave the queue
         // for a later call from a non-child requestor or for the agent.
         boolean isChildRequestor = theThread.getRequestor().isChildRequestor();
         if (isChildRequestor == false){
            // No drain happens unless this access check passes, so without access the queue is
            // left untouched and the method returns false.
            boolean hasAccessToBelvaRexEngineRuleSet = PREngineProvider.getGen().getAssemblyCache().checkAccessAndPruneEntries(theThread, "ConclusionCache");
            if (hasAccessToBelvaRexEngineRuleSet){
               boolean gotEngineChildRequestorReservation = false;
               try {
                  // The reservation limits background engine work. It is released in the finally
                  // block only if it was obtained, so a refused reservation skips the drain
                  // without a release.
                  gotEngineChildRequestorReservation = theThread.getRequestor().reserveBatchActivityForEngine();
                  if (gotEngineChildRequestorReservation){

                     Set saveCandidates = null;
                     long currentTime = System.currentTimeMillis();
                     int nEntriesToSave = 0;
                     try {
                        // The write lock is held across the whole drain, so no other thread can
                        // add or remove entries between reading index 0 and removing it.
                        mToBeSavedToStorageLock.writeLock().lock();
                        // Drains from the head until the queue is empty, 4000 entries have been
                        // taken, or an entry no older than the minimum write age is reached. With
                        // the default 150000 ms, head entries created 300000 and 160000 ms ago
                        // followed by one created 10000 ms ago give two candidates, and the loop
                        // stops at the third.
                        while (toBeSavedSize() > 0 && nEntriesToSave < 4000){
                           PREngineCache saveCandidate = this.getToBeSaved(0);
                           long entryCreationTime = saveCandidate.getCreationTime();
                           // A creation time of -1 marks an entry that cannot be saved; it is
                           // removed from the queue without counting toward the 4000 cap.
                           if (entryCreationTime != -1L){
                              if (currentTime - saveCandidate.getCreationTime() > mMinimumWriteAge.get()){
                                 if (saveCandidates == null){
                                    saveCandidates = new HashSet();
                                 }
                                 saveCandidates.add(saveCandidate);
                                 // removeToBeSaved(int) also adds the entry to mBeingSaved, which
                                 // is what lets writeConclusionToDatabase accept it later in the
                                 // child requestor.
                                 this.removeToBeSaved(0);
                                 nEntriesToSave++;
                              } else {
                                 // The beginning of the queue has become too young.  Get out of here.
                                 break;
                              }
                           } else {
                              // Uninitialized or loaded-from-database entry: log the problem and drop it from the queue.
                              oLog.warnForced("ConclusionCache: attempting to save uninitialized conclusion or trying to resave one that was loaded from database!");
                              this.removeToBeSaved(0);
                           }
                        }

                     } finally {
                        mToBeSavedToStorageLock.writeLock().unlock();
                     }

                     // When no entry was old enough, nothing is spawned and the method returns
                     // false.
                     if (saveCandidates != null){
                        if (oLog.isDebugEnabled()){
                           oLog.debug("spawning child requestor to save " + saveCandidates.size() + " conclusions. queue now holds " + toBeSavedSize());
                        }
                        // The child requestor receives the whole candidate set, and the writes
                        // happen there rather than in this requestor.
                        PREngineProvider.getGen().getAssemblyCache().spawnChildRequestorForDBSaves(saveCandidates, "ConclusionCache", theThread);
                        spunOffChildRequestor = true;
                     }
                  } else {
                     if (oLog.isDebugEnabled()){
                        oLog.debug("skipping conclusion spin off of background saves because could not " + "" +
                                         "" +
                                         "" +
                                         "" +
                                         "" +
                                         "reserve batch activity.");
                     }
                  }
               } catch (PRNoSuchChildException ex) {
                  // A missing child is logged and the current step is backed out, but the method
                  // returns false instead of propagating the exception.
                  oLog.error("Caught error when checking for engine child requestor use ", ex);
                  ProcessingStatus stepStatus = theThread.getStepStatus();
                  if(stepStatus != null)
                     stepStatus.backoutWorst();
               }finally{
                  if (gotEngineChildRequestorReservation){
                     theThread.getRequestor().releaseBatchActivityForEngineReservation();
                  }
               }
            }
         } else {
            if (oLog.isDebugEnabled()){
               oLog.debug("skipping conclusion cache background cache write in child requestor");
            }
         }
      } catch (Exception ex){
         // Any other failure is logged and the step is backed out; a failure while doing so is
         // itself swallowed, so the caller gets a boolean instead of an exception.
         try{
            oLog.error("Caught exception during spinning off child requestor to save in background: " + ex.getMessage(), ex);
            theThread.getStepStatus().backoutWorst();
         } catch (Exception ex2){
            oLog.error("Caught exception during conclusion save");
         }
      }
      return spunOffChildRequestor;
   }

   /**
    * Saves eligible queued conclusions directly to the database, for use by an external agent.
    */
   @Override
   public void spinOffConclusionSavesNow(){

      try {
         // Same drain as spinOffConclusionSaves, but capped at MAX_ENTRIES_SAVED_BY_AGENT and
         // writing in the calling thread instead of through a child requestor; no requestor type,
         // access or reservation checks are made.
         long currentTime = System.currentTimeMillis();
         int nEntriesSaved = 0;
         Set saveCandidates = null;
         try {
            mToBeSavedToStorageLock.writeLock().lock();
            while (toBeSavedSize() > 0 && nEntriesSaved < MAX_ENTRIES_SAVED_BY_AGENT){
               PREngineCache saveCandidate = this.getToBeSaved(0);
               long entryCreationTime = saveCandidate.getCreationTime();
               if (entryCreationTime != -1L){
                  if (currentTime - saveCandidate.getCreationTime() > mMinimumWriteAge.get()){
                     if (saveCandidates == null){
                        saveCandidates = new HashSet<PREngineCache>();
                     }
                     saveCandidates.add(saveCandidate);
                     this.removeToBeSaved(0);
                     nEntriesSaved++;
                  } else {
                     // The beginning of the queue has become too young.  Get out of here.
                     break;
                  }
               } else {
                  // Uninitialized or loaded-from-database entry: log the problem and drop it from the queue.
                  oLog.warnForced("ConclusionCache: attempting to save uninitialized conclusion or trying to resave one that was loaded from database!");
                  this.removeToBeSaved(0);
               }
            }

         } finally {
            mToBeSavedToStorageLock.writeLock().unlock();
            // Logged in the finally block, so the count is reported even if the drain throws.
            oLog.debug("ConclusionCache: Total conclusions added to DB by external agent: "+nEntriesSaved);
         }

         if (saveCandidates != null && !saveCandidates.isEmpty()){
            if (oLog.isDebugEnabled()){
               oLog.debug("ConclusionCache: Conclusions being saved in database " + saveCandidates.size());
            }

            // Each candidate was moved into mBeingSaved by removeToBeSaved(0), which is what lets
            // writeConclusionToDatabase accept it.
            saveConclusions(saveCandidates);
         }
      } catch (Exception ex){
         // Failures are only logged; entries already removed from the queue are not put back.
         oLog.error("ConclusionCache: Caught exception during saving conclusion by external agent: " + ex.getMessage(), ex);
      }
   }

   @Override
   public void pruneEntries(){
      // Pruning drops the head entries of the queue without saving them, trimming it to
      // pruneMultiplier times the threshold once it exceeds the threshold. With a threshold of
      // 1000 and a multiplier of 0.8, a queue of 1200 loses its first 400 entries and keeps 800,
      // while a queue of 1000 is left alone.
      double pruneMultiplier = PREngineProvider.getGen().getAssemblyCache().getPruningMultiplier();
      int pruningThreshold = PREngineProvider.getGen().getAssemblyCache().getPruneThreshold();
      // The warning is logged on every call, even when the queue is below the threshold and
      // nothing is removed.
      if (oLog.isWarnEnabled()){
         oLog.warn("pruning entries from the list of Conclusion to " + pruneMultiplier * 100 + "% of cache size after threshold of " + pruningThreshold +
                                " reached.");
      }
      mToBeSavedToStorageLock.writeLock().lock();
      try {
         int originalSize = mToBeSavedToStorage.size();
         if (originalSize > pruningThreshold){
            // The bound is compared in double arithmetic, so a non-integer bound such as 800.5
            // leaves 800 entries.
            while (mToBeSavedToStorage.size() > pruneMultiplier * pruningThreshold){
               mToBeSavedToStorage.remove(0);
            }
         }
      } finally {
         mToBeSavedToStorageLock.writeLock().unlock();
      }
   }

   @Override
   public int listConclusions(ClipboardPage pListPage, String pTenantName, String pConclType){
      // Returns 0 without touching pListPage once database caching has been switched off.
      if (gCacheConclusionsInDatabase == false){
         return 0;
      }

      pListPage.putString("pxObjClass", "Code-Pega-List");
      pListPage.putString("pyObjClass", "System-CachedConclusion");
      pListPage.putString("pyMaxRecords", "0");

      PRThread thread = getThread();

      try {
         // Without a type the query selects every stored conclusion row. With a type it matches
         // instance names that begin with the upper-cased type and '!', so type abc gives the
         // pattern ABC!%.
         StringBuilder query = new StringBuilder("select pzPVStream from {Class:").append("System-CachedConclusion").append("}");
         if (pConclType != null){
            // The work page holds the query parameters that the {pyListConcPage.…} placeholders
            // read, so its name must match the placeholders.
            ClipboardPage lWork = thread.createPage("System-CachedConclusion", "pyListConcPage");
            lWork.putString("pxInsName", StringUtils.concat(1, pConclType.toUpperCase(), "!%"));
            query.append(" where pxInsName like {pyListConcPage.pxInsName}");
            // The tenant filter is added only in a multi-tenant environment and only together with
            // a type filter, and it compares against the hash of the tenant name instead of the
            // name itself.
            if (PREngineProvider.getData().isMultiTenantEnvironment() && !StringUtils.isBlank(pTenantName)){
               query.append(" and pzTenantID = {pyListConcPage.pzTenantId}");
               lWork.putString("pzTenantId", new TenantIdentifier(pTenantName).getTenantHash());
            }
         }

         // The method returns the count that executeRDB returns.
         int resultCount = ((EngineDatabase)thread.getDatabase()).executeRDB(query.toString(), pListPage, false, true);

         return resultCount;
      } catch (DatabaseException ex){
         // A missing class yields 0; any other database error becomes a PRRuntimeException that
         // carries the message but not the original exception.
         if (missingSystemCachedConclusionClass(ex) == true){
            return 0;
         }
         throw new PRRuntimeException("caught db exception while listing conclusions: " + ex.getMessage());
      }
   }

   @Override
   public int listConclusionsByNameFilter(ClipboardPage pListPage, String pConclType, String pInsNameFilter){
      if (gCacheConclusionsInDatabase == false){
         return 0;
      }

      pListPage.putString("pxObjClass", "Code-Pega-List");
      pListPage.putString("pyObjClass", "System-CachedConclusion");
      pListPage.putString("pyMaxRecords", "0");

      // Conditions are passed to getDatabase().list through the page's pyCondition list instead of
      // through a hand-written query.
      ClipboardProperty conditionListProperty = pListPage.getProperty("pyCondition");

      // A null type adds no type condition; a given type is used as a like value exactly as
      // passed, without upper-casing.
      if (pConclType != null){
         ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
         nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
         nameConditionPage.putString("pyConditionFieldName", "pyConclusionType");
         nameConditionPage.putString("pyConditionOperation", "like");
         nameConditionPage.putString("pyConditionValue1", pConclType);
         conditionListProperty.add(nameConditionPage);
      }

      if (pInsNameFilter != null){
         // The name filter is tied to the version of the type currently registered, so only rows
         // of that version match. Type abc, filter x% and version 2 give the like value ABC!x%!2.
         int lId = PREngineProvider.getExec().getConclusionCache().getConclusionIDForName(pConclType);
         String lVer = ((ConclusionCacheImpl)PREngineProvider.getExec().getConclusionCache()).getConclusionVersionByID(lId);
         String lNameFilter = pConclType.toUpperCase() + "!" + pInsNameFilter + "!" + lVer;
         ClipboardPage nameConditionPage2 = ClipboardPageFactory.acquire();
         nameConditionPage2.putString("pxObjClass", "Embed-WhenConditions");
         nameConditionPage2.putString("pyConditionFieldName", "pxInsName");
         nameConditionPage2.putString("pyConditionOperation", "like");
         nameConditionPage2.putString("pyConditionValue1", lNameFilter);
         conditionListProperty.add(nameConditionPage2);

      }

      try {
         // Returns the count from the condition-based list; a missing class yields 0 as in
         // listConclusions.
         int resultCount = getDatabase().list(pListPage, false);

         return resultCount;
      } catch (DatabaseException ex){
         if (missingSystemCachedConclusionClass(ex) == true){
            return 0;
         }
         throw new PRRuntimeException("caught db exception while listing conclusions: " + ex.getMessage());
      }
   }
 
   /**
    * Writes the conclusion to the database in its own transaction.
    */
   @Override
   public void writeConclusionToDatabase(Conclusion theConclusion){
      // Auto-chaining, the inference engine and property info lookup are switched off for the
      // duration of the save, and all three are restored in the finally block, so the requestor's
      // settings are unchanged afterwards even when the save fails.
      IPRThread thread = (IPRThread)ThreadContainer.get();
      ConclusionWrapper wrapper = null;
      boolean wrapperFromPool = true;
      boolean acDisabled = false;
      boolean ieEnabled = false;
      boolean originalLookupValue = false;
      if (thread != null){
         acDisabled = thread.getDisableAutoChaining();
         ieEnabled = thread.getInferenceEngineEnabled();
         originalLookupValue = thread.getPropertyInfoLookupEnabled();
         thread.setDisableAutoChaining(true);
         thread.setInferenceEngineEnabled(false);
         thread.setPropertyInfoLookupEnabled(false);
      }
      try {

         // Remove it from the being saved list.
         boolean isStale = (removeBeingSaved(theConclusion) == false);
         // A conclusion is written only if it was in mBeingSaved, so callers must put it there
         // first through addToBeingSaved, removeToBeSaved(int) or getAndRemoveAllToBeSaved. A
         // false result means another call already took it or removeToBeSaved(PREngineCache)
         // withdrew it, and the method returns without writing.
         if (isStale){
            // Somebody a little faster than me beat me to the update.
            return;
         }
         // Acquire a ConclusionWrapper from the pool:
         wrapper = ConclusionWrapperPool.gInstance.acquire();
         // The pool may be empty; a wrapper created here is not returned to the pool afterwards,
         // which wrapperFromPool records.
         if (wrapper == null){
            if (oLog.isDebugEnabled()){
               oLog.debug("creating new wrapper for save of conclusion " + theConclusion.getTypeName() + "!" + theConclusion.getName() +
                                " because there are no ConclusionWrapper objects available in the pool");
            }
            wrapper = new ConclusionWrapper();
            wrapperFromPool = false;
         }

         wrapper.setConclusion(theConclusion);

         // The row carries type, name, version, a creation timestamp and the conclusion wrapper.
         // pzTenantId is set to shared on the page, while the conclusion's own tenant is applied
         // by switching the requestor's tenant during the save.
         ClipboardPage instance = ClipboardPageFactory.acquire();
         instance.putString("pxObjClass", "System-CachedConclusion");
         instance.putString("pyConclusionType", theConclusion.getTypeName());
         String aTenantName = ((ConclusionBase)theConclusion).getTenantName();

         instance.putString("pyConclusionName", theConclusion.getName());
         instance.putString("pyConclusionVersion", theConclusion.getVersion());
         instance.putString("pxCreateDateTime", PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp());
         instance.putObject("pyConclusionObject", wrapper);
         instance.putString("pzTenantId", "shared");

         try {
            // Nothing is written without a bound thread, and a conclusion already marked as
            // reflected in the database is not written again. The mark is set before the save, so
            // it stays set even if the save fails.
            if (thread != null && theConclusion.isReflectingInDatabase() == false){
               theConclusion.setReflectingInDatabase();
               // The requestor's tenant is switched to the conclusion's tenant for the save and
               // restored in the inner finally block whatever the outcome.
               String origTenantName = thread.getRequestor().getTenantName();
               try {
                  thread.getRequestor().setTenantName(aTenantName);
                  ((EngineDatabase)thread.getDatabase()).saveInOwnTransaction(instance, false, false);
                  // Checked only when assertions are enabled: the database used must belong to
                  // this same thread.
                  assert ((EngineDatabase)thread.getDatabase()).getThread() == thread;
               } catch (RuntimeException ex){
                  // Walks the cause chain, so a BadTableMappingException wrapped in a runtime
                  // exception is still recognised and reaches the outer catch, which backs out the
                  // step and logs only at debug level.
                  for (Throwable curException = ex; curException != null; curException = curException.getCause()){
                     if (curException instanceof BadTableMappingException){
                        // Let the outer handler skip the save without logging an error.
                        throw (BadTableMappingException)curException;
                     }
                  }
                  throw ex;
               } finally {
                  thread.getRequestor().setTenantName(origTenantName);
               }
               if (oLog.isDebugEnabled()){
                  oLog.debug("saved conclusion " + theConclusion.getTypeName() + "!" + theConclusion.getName());
               }
            }
         } catch (BadTableMappingException ex){
            // Reachable only from inside the thread != null branch, so thread is non-null here.
            ProcessingStatus stepStatus = thread.getStepStatus();
            if(stepStatus != null)
               stepStatus.backoutWorst();
            if (oLog.isDebugEnabled()){
               oLog.debug("skipping save because of BadTableMappingException for conclusion " + theConclusion.getTypeName() + "!" + theConclusion.getName() + ": " +
                                ex.getMessage());
            }
         } catch (Exception ex){
            // A missing class turns database caching off and the save is dropped quietly. Every
            // other failure becomes a PRRuntimeException with the original exception as its cause.
            if (ex instanceof DatabaseException){
               if (missingSystemCachedConclusionClass((DatabaseException)ex)){
                  return;
               }
               throw new PRRuntimeException("caught DatabaseException while trying to save conclusion " + theConclusion.getTypeName() + "!" + theConclusion.getName() + ": " +
                                                      ex.getMessage(), ex);
            }
            throw new PRRuntimeException("caught Exception while trying to save conclusion " + theConclusion.getTypeName() + "!" + theConclusion.getName() + ": " +
                                                   ex.getMessage(), ex);
         }
      } finally {
         if (thread != null){
            thread.setPropertyInfoLookupEnabled(originalLookupValue);
            thread.setDisableAutoChaining(acDisabled);
            thread.setInferenceEngineEnabled(ieEnabled);
         }
         // Only pooled wrappers are reset and released; a wrapper created above is simply dropped.
         if (wrapper != null && wrapperFromPool){
            // Cleanup and return the ConclusionWrapper to the pool
            wrapper.reset();
            ConclusionWrapperPool.gInstance.release(wrapper);
         }
      }
   }

   /**
    * Delete a cached conclusion by type, name and version.
    *
    * A blank tenant name deletes without switching the requestor's tenant.
    */
   @Override
   public void deleteConclusion(String pTypeName, String pName, String pVersion, String pTenantName){
      // Does nothing when database caching is off, and nothing apart from the lookup handling when
      // no requestor thread is bound.
      if (gCacheConclusionsInDatabase == false){
         return;
      }

      IPRThread thread = (IPRThread)ThreadContainer.get();
      boolean originalLookupValue = false;
      if (thread != null){
         originalLookupValue = thread.getPropertyInfoLookupEnabled();
         thread.setPropertyInfoLookupEnabled(false);
      }

      try {
         if (thread != null){
            ClipboardPage listPage = ClipboardPageFactory.acquire();
            listPage.putString("pyMaxRecords", "0");
            listPage.putString("pyObjClass", "System-CachedConclusion");

		    // Saved so the finally block can restore it, because a non-blank tenant name switches
		    // the requestor's tenant for the delete.
		    String currentTenantName = thread.getRequestor().getTenantName();
            ClipboardPage queryPage = null;
            try {
               queryPage = thread.createPage("System-CachedConclusion", "pyConcDelQueryPage");
               // The key is the class name, a space, then type!name!version; type abc, name n and
               // version 1 give the class name, a space and abc!n!1. The type is not upper-cased
               // here.
               String pzInsKey = StringUtils.concat(1,"System-CachedConclusion"," ",pTypeName,"!",pName,"!",pVersion);
               queryPage.putString("pzInsKey", pzInsKey);

               // Create query using the tenant context the conclusions is valid for.
               StringBuilder query = new StringBuilder("delete from {Class:").append("System-CachedConclusion").append("}");
               // A '%' anywhere in type, name or version turns the delete into a pattern match, so
               // passing % as the version deletes every version of that name.
               if (pzInsKey.contains("%")){
                  query.append(" where pzInsKey like {pyConcDelQueryPage.pzInsKey}");
               } else {
                  query.append(" where pzInsKey = {pyConcDelQueryPage.pzInsKey}");
               }
               int resultCount = 0;
               // A non-blank tenant switches the requestor's tenant and uses the two-argument
               // executeRDB; a blank tenant keeps the current tenant and uses the four-argument
               // form.
               if (!StringUtils.isBlank(pTenantName)){
                  thread.getRequestor().setTenantName(pTenantName);
                  resultCount = thread.getDatabase().executeRDB(query.toString(), listPage);
               } else {
                  resultCount = ((EngineDatabase)thread.getDatabase()).executeRDB(query.toString(), listPage, false, true);
               }

               if (oLog.isDebugEnabled()){
                  oLog.debug("clearing query: " + query);
                  oLog.debug("deleted " + resultCount + " cached conclusion " + pTypeName + "!" + pName + "!" + pVersion + " from database for all tenants");
               }
            } catch (DatabaseException e){
               // Database errors become a PRRuntimeException with the original as cause; the query
               // pages are still removed and the tenant restored by the finally block.
               throw new PRRuntimeException("caught database exception deleting cached conclusion " + pTypeName + "!" + pName + "!" + pTenantName +
                                                      " from database", e);
            } finally {
               if (queryPage != null)
                  queryPage.removeFromClipboard();
               listPage.removeFromClipboard();
               if (!StringUtils.isBlank(pTenantName)){
                  thread.getRequestor().setTenantName(currentTenantName);
               }
            }
         }
      } finally {
         if (thread != null)
            thread.setPropertyInfoLookupEnabled(originalLookupValue);
      }

   }

   /**
    * Load a specific conclusion from database
    *
    * @return the conclusion, or null if it is not stored
    */
   @Override
   public Conclusion loadConclusion(int pTypeId, String pName, String pVersion, TenantIdentifier aTenant, IPRThread aThread){
      // Returns null at once when database caching is off.
      if (gCacheConclusionsInDatabase == false){
         return null;
      }

      // Falls back to the thread bound to the current context; if there is none, no query runs and
      // the method returns null.
      if (aThread == null){
         aThread = (IPRThread)ThreadContainer.get();
      }

      boolean originalLookupValue = true;
      if (aThread != null){
         originalLookupValue = aThread.getPropertyInfoLookupEnabled();
         aThread.setPropertyInfoLookupEnabled(false);
      }

      boolean inferenceEngineEnabled = false;
      try {
         ClipboardPage instance = null;

         // Defaults to the shared tenant's hash, so a load without a tenant in a multi-tenant
         // environment reads the shared row.
         String tenantHash = TenantIdentifier.oDefaultShared.getTenantHash();
         ClipboardPage listPage = ClipboardPageFactory.acquire();
         ClipboardPage queryPage = aThread != null ? aThread.createPage("System-CachedConclusion", "pyConcLoadQueryPage") : null;

         try {
            if (aThread != null){

               // Keep the inference engine off while loading.
               inferenceEngineEnabled = aThread.getInferenceEngineEnabled();
               aThread.setInferenceEngineEnabled(false);

               if (aTenant != null){
                  tenantHash = aTenant.getTenantHash();
               }
               // The type name is looked up in the registry by ID, giving the same key layout as
               // deleteConclusion: class name, a space, then type!name!version.
               String pzInsKey = StringUtils.concat(1,"System-CachedConclusion"," ",getConclusionTypeByID(pTypeId),"!",pName,"!",pVersion);
               queryPage.putString("pzInsKey", pzInsKey);
               boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();

               StringBuilder query = new StringBuilder("select pzPVStream from {Class:").append("System-CachedConclusion").append("}")
                                             .append(" where pzInsKey = {pyConcLoadQueryPage.pzInsKey}");
               // Outside a multi-tenant environment the key alone selects the row and the tenant
               // hash is ignored.
               if (isMT){
                  query.append(" and pzTenantID = {pyConcLoadQueryPage.pzTenantId}");
                  queryPage.putString("pzTenantId", tenantHash);
               }
               listPage.putString("pyMaxRecords", "0");
               listPage.putString("pyObjClass", "System-CachedConclusion");
               ((EngineDatabase)aThread.getDatabase()).executeRDB(query.toString(), listPage, false, true);
               // Only the page at index 1 of pxResults is used, even when several rows match.
               ClipboardProperty resultsProp = listPage.getProperty("pxResults");
               if (resultsProp.size() > 0){
                  instance = resultsProp.getPageValue(1);
               }
            }
         } catch (DatabaseException ex){
            // Ignore SQLExceptions with SQL state 22001.
            for (Throwable t = ex; t != null; t = t.getCause()){
               // The cause chain is searched for an SQLException with state 22001. If one is
               // found, the step is backed out, a warning is logged and null is returned, as if
               // the conclusion were not stored.
               if (t instanceof SQLException){
                  SQLException sqle = (SQLException)t;
                  String sqlState = sqle.getSQLState();
                  if ("22001".equals(sqlState)){
                     ProcessingStatus stepStatus = aThread.getStepStatus();
                     if(stepStatus != null)
                        stepStatus.backoutWorst();
                     oLog.warn("Ignoring SQLException with SQL state 22001", ex);
                     return null;
                  }
               }
            }
            // Otherwise a missing class also yields null, and anything else is rethrown as a
            // PRRuntimeException with its cause.
            if (missingSystemCachedConclusionClass(ex) == true){
               return null;
            }
            throw new PRRuntimeException("caught DatabaseException while trying to open conclusion " + getConclusionTypeByID(pTypeId) + "!" + pName + ": " +
                                                   ex.getMessage(), ex);
         } finally {
            // Restores the inference engine setting and removes both query pages whether or not
            // the query succeeded; the property info lookup setting is restored by the outer
            // finally.
            if (aThread != null){
               aThread.setInferenceEngineEnabled(inferenceEngineEnabled);
            }
            if (queryPage != null)
               queryPage.removeFromClipboard();
            listPage.removeFromClipboard();
         }

         ConclusionWrapper conclusionWrapper = null;
         if (instance != null){
            try {
               // The wrapper is read from the same property that writeConclusionToDatabase fills.
               // A row that cannot be deserialized is deleted, for the given tenant if any, and
               // treated as absent.
               conclusionWrapper = (ConclusionWrapper)instance.getObject("pyConclusionObject");
            } catch (JavaObjectSerializationException ex){
               oLog.error("Caught JavaObjectSerializationException while deserializing conclusion wrapper for conclusion " + getConclusionTypeByID(pTypeId) + "!" +
                                pName + ".  Deleting cached conclusion.");
               deleteConclusion(getConclusionTypeByID(pTypeId), pName, pVersion, aTenant != null ? aTenant.getTenantName() : null);
               return null;
            }
         }
         Conclusion theConclusion = null;
         if (conclusionWrapper != null){
            try {
               // An IOException while unpacking the conclusion ends the call with an exception
               // and, unlike a deserialization failure, leaves the row in place.
               theConclusion = conclusionWrapper.getConclusion();
            } catch (IOException ex){
               String message = "Caught IOException while loading conclusion " + getConclusionTypeByID(pTypeId) + "!" + pName + ".";
               oLog.error(message, ex);
               throw new PRRuntimeException(message);
            }
         }
         if (oLog.isDebugEnabled()){
            if (theConclusion != null){
               if (aTenant != null){
                  oLog.debug("loaded conclusion " + getConclusionTypeByID(pTypeId) + "!" + pName + " in tenant context: " + aTenant.getTenantHash());
               } else {
                  oLog.debug("loaded conclusion " + getConclusionTypeByID(pTypeId) + "!" + pName);
               }
            } else if (aThread != null){
               oLog.debug("persisted conclusion not found: " + getConclusionTypeByID(pTypeId) + "!" + pName);
            }
         }
         return theConclusion;
      } finally {
         if (aThread != null){
            aThread.setPropertyInfoLookupEnabled(originalLookupValue);
         }
      }

   }

   /**
    * Delegates to ConclusionsRegistry; the name is used as the type part of instance keys and in
    * log messages.
    */
   public String getConclusionTypeByID(int pTypeID){
      return ConclusionsRegistry.getConclusionTypeByID(pTypeID);
   }

   /**
    * Simple call to save a conclusion if possible. The conclusion is possibly added to the set to
    * be saved at a later time if the save is skipped.
    *
    * @param pConclusion Conclusion instance to be stored in the DB.
    */
   @Override
   public void possiblyQueuedSave(Conclusion pConclusion){
      // Saving is skipped entirely when database caching is off or when the assembly cache reports
      // serialization to the database as disabled; the conclusion is then not queued either.
      if (gCacheConclusionsInDatabase == false){
         return;
      }

      if (PREngineProvider.getGen().getAssemblyCache().isCacheSerializationToDatabaseEnabled() == false){
         return;
      }

      IPRThread thread = (IPRThread)ThreadContainer.get();

      // Without a bound thread the conclusion can only be queued; no child requestor is spawned,
      // because spinOffConclusionSaves needs a thread.
      if (thread == null){
         if (oLog.isDebugEnabled()){
            oLog.debug("could not save conclusion because no thread was present: " + pConclusion.getTypeName() + "!" + pConclusion.getName());
         }
         addToBeSaved(pConclusion);
         if (oLog.isDebugEnabled()){
            oLog.debug("Conclusions: added to save candidates without spawning child requestor, queue now holds " + toBeSavedSize());
         }
      } else {
         // Write now only if throttling is off or the requestor is BATCH, no update is executing,
         // no batch reporting rule is running and property info lookup is enabled.
         boolean writeNow = false;
         boolean runningBatchRule = ((EngineDatabase)thread.getDatabase()).getIsBatchMode();
         // An immediate write is considered only when throttling is off or the requestor type is
         // exactly BATCH; otherwise the conclusion is queued.
         if (enableConclusionWriteThrottling.get() == false || thread.getRequestor().getTypeName().equals("BATCH")){
            // There must NOT be an executing database update.
            if (((EngineDatabase)thread.getDatabase()).executingUpdate()){
               if (oLog.isDebugEnabled()){
                  oLog.debug("skipping save of conclusion " + pConclusion.getTypeName() + "!" + pConclusion.getName() + " because database is already in an execution.");
               }
            } else
            // There must NOT be a batch reporting rule running.
            if (runningBatchRule){
               if (oLog.isDebugEnabled()){
                  oLog.debug("skipping save of conclusion " + pConclusion.getTypeName() + "!" + pConclusion.getName() + " because we are running a batch reporting rule.");
               }
            } else
            // The property info lookup must be enabled.
            if (thread.getPropertyInfoLookupEnabled()){
               writeNow = true;
            }
         }
         if (writeNow){
            if (oLog.isDebugEnabled()){
               oLog.debug("Saving conclusion to database since the requestor is of type batch and property info lookup is enabled");
            }
            // Property info lookup is turned off around the write and restored afterwards, in
            // addition to the switching done inside writeConclusionToDatabase.
            boolean originalLookupValue = thread.getPropertyInfoLookupEnabled();
            thread.setPropertyInfoLookupEnabled(false);
            try {
               // Must come before writeConclusionToDatabase, which skips any conclusion it cannot
               // find in mBeingSaved.
               addToBeingSaved(pConclusion);
               writeConclusionToDatabase(pConclusion);
            } finally {
               thread.setPropertyInfoLookupEnabled(originalLookupValue);
            }
         } else {
            // A queued entry is later written by a child requestor, by the external agent or by
            // saveAllOutstandingConclusions, or dropped by pruneEntries or clearToBeSaved.
            addToBeSaved(pConclusion);
            boolean spunOffChildRequestor = false;
            if (enableConclusionSaveSpreadOverTime == true){
               if (oLog.isDebugEnabled()){
                  oLog.debug("Conclusions: skipping spawning child requestor, as an external agent will handle saving conclusions");
               }
            } else {
               // A spin-off is attempted on each queuing call, but spinOffConclusionSaves returns
               // false for a child requestor, a failed access check, a refused reservation or a
               // queue with no entry old enough.
               spunOffChildRequestor = spinOffConclusionSaves(thread);
               if (oLog.isDebugEnabled()){
                  if (spunOffChildRequestor == false){
                     oLog.debug("Conclusions: added to save candidates without spawning child requestor, queue now holds " + toBeSavedSize());
                  } else {
                     oLog.debug("Conclusions: added to save candidates and spawned child requestor");
                  }
               }
            }

         }
      }
   }

   /**
    * Clear the cached conclusions from the database.
    *
    * @param aType conclusion type, or blank for all types.
    */
   @Override
   public int clear(String aTenantName, String aType){

      // Deletes by a like pattern on pzInsKey. A type gives the class name, a space and type!%, so
      // only that type's rows go; a blank type gives the class name, a space and %, which matches
      // every cached conclusion row the query can reach.
      int resultCount = 0;
      ClipboardPage listPage = ClipboardPageFactory.acquire();
      listPage.putString("pyMaxRecords", "0");
      listPage.putString("pyObjClass", "System-CachedConclusion");
      IPRThread thread = (IPRThread)ThreadContainer.get();
      // The current tenant is saved so the finally block can restore it; the requestor's tenant is
      // switched only when both a type and a tenant name are given.
      String currentTenantName = thread.getRequestor().getTenantName();
      try {
         String pzInsKey;
         if (!StringUtils.isBlank(aType)){
            pzInsKey = StringUtils.concat(1,"System-CachedConclusion"," ",aType,"!%");
            if (!StringUtils.isBlank(aTenantName)){
               thread.getRequestor().setTenantName(aTenantName);
            }
         } else {
            pzInsKey = StringUtils.concat(1,"System-CachedConclusion"," ","%");
         }
         ClipboardPage queryPage = thread.createPage("System-CachedConclusion", "pyConcClearQueryPage");
         queryPage.putString("pzInsKey", pzInsKey);

         StringBuilder query = new StringBuilder("delete from {Class:").append("System-CachedConclusion").append("}")
                                       .append(" where pzInsKey like {pyConcClearQueryPage.pzInsKey}");

         // A non-blank tenant uses the two-argument executeRDB and a blank one the four-argument
         // form, as in deleteConclusion.
         if (!StringUtils.isBlank(aTenantName)){
            resultCount = thread.getDatabase().executeRDB(query.toString(), listPage);
         } else {
            resultCount = ((EngineDatabase)thread.getDatabase()).executeRDB(query.toString(), listPage, false, true);
         }
         if (oLog.isDebugEnabled()){
            oLog.debug("clearing query" + query);
            oLog.debug("clearing " + resultCount + " cached conclusions of type " + (aType == null ? "ALL" : aType) + " from database");
         }
         queryPage.removeFromClipboard();
      } catch (DatabaseException e){
         // Database errors become a PRRuntimeException with the cause attached, and the tenant is
         // still restored.
         throw new PRRuntimeException("caught database exception deleting all conclusions of type: " + aType, e);
      } finally {
         if (!StringUtils.isBlank(aTenantName))
            thread.getRequestor().setTenantName(currentTenantName);
      }
      return resultCount;
   }

   /**
    * Linear, case-sensitive scan of the registry; the index found is the type ID, and -1 means no
    * registered type has that name.
    */
   public int getConclusionIDForName(String pName){
      for (int i = 0; i < ConclusionsRegistry.getNumberOfConclusionTypes(); i++){
         if (ConclusionsRegistry.get(i).getTypeName().equals(pName)){
            return i;
         }
      }
      return -1;
   }

   /**
    * Saves every queued conclusion, including saves previously skipped because of database activity.
    */
   @Override
   public void saveAllOutstandingConclusions(){
      // Moves the whole queue into mBeingSaved and writes every entry in the calling thread with
      // no age limit or cap. An exception from one write stops the writes that remain.
      oLog.debug("forcing save of all outstanding conclusions which were previously skipped because of database activity.");
      saveConclusions(getAndRemoveAllToBeSaved());
   }

   /**
    * Calls writeConclusionToDatabase for every Conclusion in the given set.
    *
    * @param aConclusions Set of conclusions to possible save.
    */
   @Override
   public void saveConclusions(Set<PREngineCache> aConclusions){
      // Each entry is cast to Conclusion and written in set iteration order; entries no longer in
      // mBeingSaved are skipped by writeConclusionToDatabase.
      for (PREngineCache conclusion : aConclusions){
         writeConclusionToDatabase((Conclusion)conclusion);
      }
   }

   /**
    * Add a Conclusion instance to the end of the save queue. The save is potentially
    * skipped because there may be an outstanding transaction, which should not be simply waited
    * for.
    *
    * Duplicates are not filtered out.
    */
   @Override
   public void addToBeSaved(PREngineCache aConclusion){
      // Appends under the write lock, so the entry goes behind every entry already queued and is
      // reached last by the head-first drains.
      mToBeSavedToStorageLock.writeLock().lock();
      try {
         mToBeSavedToStorage.add(aConclusion);
      } finally {
         mToBeSavedToStorageLock.writeLock().unlock();
      }
   }

   /**
    * Get the number of entries in the to be saved list.
    *
    * @return A positive number or zero depending on the number of entries in the list.
    */
   @Override
   public int toBeSavedSize(){
      // The read lock allows concurrent readers, and a caller already holding the write lock can
      // call this without blocking because the lock is reentrant.
      mToBeSavedToStorageLock.readLock().lock();
      try {
         int size = 0;
         size = mToBeSavedToStorage.size();
         return size;
      } finally {
         mToBeSavedToStorageLock.readLock().unlock();
      }
   }

   /**
    * Determine whether a specific conclusion is already part of the
    * save queue. This uses List.contains, so the result depends on the
    * conclusion implementation's equals method.
    */
   @Override
   public boolean isToBeSaved(PREngineCache aConclusion){
      mToBeSavedToStorageLock.readLock().lock();
      try {
         return mToBeSavedToStorage.contains(aConclusion);
      } finally {
         mToBeSavedToStorageLock.readLock().unlock();
      }
   }

   /**
    * Remove a particular conclusion from the "being" saved list.
    */
   private boolean removeBeingSaved(Conclusion aConclusion){
      boolean toReturn = false;
      mToBeSavedToStorageLock.writeLock().lock();
      try {
         // Returns true only for the first removal after an add, which is how
         // writeConclusionToDatabase tells a live hand-off from a stale one.
         toReturn = mBeingSaved.remove(aConclusion);
      } finally {
         mToBeSavedToStorageLock.writeLock().unlock();
      }
      return toReturn;
   }

   /**
    * Remove a particular conclusion from the being and to be saved list.
    */
   @Override
   public void removeToBeSaved(PREngineCache aConclusion){
      mToBeSavedToStorageLock.writeLock().lock();
      try {
         if (oLog.isDebugEnabled()){
            oLog.debug("Conclusion with name :" + ((Conclusion)aConclusion).getName() + " is being removed from being saved and to be saved lists");
         }
         // Removing the conclusion from mBeingSaved as well makes any write already handed off
         // return without saving. The queue removal takes only the first equal entry, so
         // duplicates further back remain.
         mBeingSaved.remove((Conclusion)aConclusion);
         mToBeSavedToStorage.remove(aConclusion);
      } finally {
         mToBeSavedToStorageLock.writeLock().unlock();
      }
   }

   /**
    * For a single conclusion, add it to the "being" saved list
    */
   void addToBeingSaved(Conclusion aConclusion){
      mToBeSavedToStorageLock.writeLock().lock();
      try {
         // Adding a conclusion that is already present has no effect, since mBeingSaved is a set.
         mBeingSaved.add(aConclusion);
      } finally {
         mToBeSavedToStorageLock.writeLock().unlock();
      }
   }

   /**
    * Remove a single entry from the save queue based on the index and add it to the
    * "being" saved list. The save queue is operated as a FIFO, but uses an ArrayList internally.
    */
   void removeToBeSaved(int aIndex){
      mToBeSavedToStorageLock.writeLock().lock();
      try {
         // Later entries shift down by one, so repeated calls with index 0 walk the queue from its
         // head.
         PREngineCache concusion = mToBeSavedToStorage.remove(aIndex);
         mBeingSaved.add((Conclusion)concusion);
      } finally {
         mToBeSavedToStorageLock.writeLock().unlock();
      }
   }

   /**
    * Return the conclusion based on the index. If the to be saved list changes
    * at the same time, this may fail with an index exception.
    *
    * @return The entry at this index in the queue.
    */
   PREngineCache getToBeSaved(int aIndex){
      mToBeSavedToStorageLock.readLock().lock();
      try {
         // The drain loops hold the write lock around this call, so the entry at the index cannot
         // change between reading and removing it.
         return mToBeSavedToStorage.get(aIndex);
      } finally {
         mToBeSavedToStorageLock.readLock().unlock();
      }
   }

   /**
    * Return and remove all conclusions in the queue, adding them to the "being" saved list.
    *
    * @return A set with all the conclusion instances pulled out.
    */
   Set<PREngineCache> getAndRemoveAllToBeSaved(){
      mToBeSavedToStorageLock.writeLock().lock();
      try {
         // Duplicates in the queue collapse into one set entry, and the set does not keep the
         // queue order.
         Set<PREngineCache> returnSet = new HashSet<PREngineCache>(mToBeSavedToStorage.size());
         returnSet.addAll(mToBeSavedToStorage);
         // All entries are marked as being saved before the queue is cleared, so
         // writeConclusionToDatabase accepts each returned conclusion once.
         mBeingSaved.addAll(mToBeSavedToStorage);
         mToBeSavedToStorage.clear();
         return returnSet;
      } finally {
         mToBeSavedToStorageLock.writeLock().unlock();
      }
   }

   /**
    * Clear the entire save queue.
    */
   void clearToBeSaved(){
      mToBeSavedToStorageLock.writeLock().lock();
      try {
         // Clears only the queue; conclusions already moved to mBeingSaved stay there and can
         // still be written.
         mToBeSavedToStorage.clear();
      } finally {
         mToBeSavedToStorageLock.writeLock().unlock();
      }
   }

   public boolean getEnableConclusionWriteThrottling(){
      return enableConclusionWriteThrottling.get();
   }

   @Override
   public void setEnableConclusionWriteThrottling(boolean pValue){
      enableConclusionWriteThrottling.set(pValue);
   }

   /**
    * Get the number of known conclusion types at the time the method
    * was called.
    *
    * @return A non-negative integer with the current number of
    *         conclusions. There is no upper bound.
    */
   public final int getNumberOfConclusionTypes(){
      return ConclusionsRegistry.getNumberOfConclusionTypes();
   }

   /**
    * Interrogate the cache for the version of the Conclusion with the
    * specified type ID.
    * 
    * @param pTypeID A non-negative integer specifying the conclusion
    *        type.
    * @return The version string.
    */
   public String getConclusionVersionByID(int pTypeID) {
	   // When the registry returns no entry for the ID, an InvalidParameterException is thrown
	   // instead of returning a null version.
	   Conclusion cb = ConclusionsRegistry.get(pTypeID);
	   if (cb == null) {
	      throw new InvalidParameterException("unknown type: " + pTypeID);
	   }
	   return cb.getVersion();
	}
   @Override
   public void clearDBSaveCandidatesCount() {
      // Empties the save queue without writing it; the size check avoids taking the write lock
      // when the queue is already empty.
      if(toBeSavedSize() > 0)
         clearToBeSaved();
      
   }
   @Override
   public int clearALLConclusionsFromDB(){
      int resultCount = 0;
   
      // Deletes every row whose pxObjClass is System-CachedConclusion, with no tenant or type
      // filter. Database errors are logged and the method then returns 0.
      try {
         IPRThread thread = (IPRThread)ThreadContainer.get();        
         ClipboardPage listPage = ClipboardPageFactory.acquire();
         listPage.putString("pyMaxRecords", "0");
         listPage.putString("pyObjClass", "@baseclass");
         String cachedConclusion = "System-CachedConclusion" ; 
         String query = "DELETE FROM {Class: "+cachedConclusion+"} WHERE pxObjClass = '"+cachedConclusion+"'";
         resultCount = ((EngineDatabase)thread.getDatabase()).executeRDB(query.toString(), listPage, false,true);
      }
      catch(BadClassDefinitionException e)
      {
         String BadClassName =e.getBadClassName();
         oLog.error("Conclusions will not be deleted in database: class " + BadClassName +" does not exist.", e);
      } 
      catch (DatabaseException ex){
        oLog.error("caught database exception deleting ALL conclusions : ", ex); 
      }
     return resultCount;
   }

   @Override
   public void addToUpdatesCache(String typeName, String aName, String aversion, 
         String aTenantName,String action) {

      // The key map holds the class and the three identifying properties, and getHandle is called
      // only after the requestor's tenant has been set below.
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "System-CachedConclusion");
      keys.putString("pyConclusionType", typeName);      
      keys.putString("pyConclusionName", aName);
      keys.putString("pyConclusionVersion", aversion);      

      IPRThread thread = (IPRThread)ThreadContainer.get();
      String currentTenantName = thread.getRequestor().getTenantName();
      try {
         // A blank tenant name switches the requestor to shared instead of keeping its current
         // tenant; the original tenant is restored in the finally block.
         if (!StringUtils.isBlank(aTenantName)){
            thread.getRequestor().setTenantName(aTenantName);
         } else
            thread.getRequestor().setTenantName("shared");
         
         String insKey = thread.getDatabase().getHandle(keys);
         // Records the action as action=<value> against that key. Database errors are logged and
         // not rethrown.
         thread.getDatabase().addToUpdatesCache("Cache", "System-CachedConclusion", insKey, "action="+action, false, true);

      } catch (DatabaseException ex) {
         oLog.error("Error flushing application conclusion " + keys, ex);
      } finally {
         thread.getRequestor().setTenantName(currentTenantName);
      }
      
   }
   @Override
   public void deleteOtherVersions(String typeName,String aVersion,String aTenantHash){
      IPRThread thread = (IPRThread)ThreadContainer.get();
      ClipboardPage qp = thread.createPage("System-CachedConclusion","pyConcDelOtherVerQueryPage");
      try {
         // A blank tenant hash adds no tenant condition, so matching rows are deleted for every
         // tenant.
         boolean isTenantNull = StringUtils.isBlank(aTenantHash);

         // Selects instance names that begin with the upper-cased type and '!', then spares those
         // that match the type, anything, and the given version at the end. Type foo and version 3
         // select FOO!% and spare FOO%3, so FOO!a!2 is deleted and FOO!a!3 is kept.
         String namesToSelect = StringUtils.concat(1,typeName.toUpperCase(),"!%");
         String namesToAvoid = StringUtils.concat(1,typeName.toUpperCase(),"%",aVersion);
         qp.putString("InsNamesToSelect", namesToSelect);
         qp.putString("InsNamesToAvoid", namesToAvoid);
         // Delete using the Tenant context the conclusion is used.
         try {
            // All values reach the query through {pyConcDelOtherVerQueryPage.…} placeholders, so
            // the name given to createPage must match them.
            String query = "delete from {Class:System-CachedConclusion} where pxObjClass = {pyConcDelOtherVerQueryPage.pxObjClass} " +
               " and pxInsName like {pyConcDelOtherVerQueryPage.InsNamesToSelect} and pxInsName not like {pyConcDelOtherVerQueryPage.InsNamesToAvoid}";
            if(PREngineProvider.getData().isMultiTenantEnvironment() && isTenantNull==false){
               query += " AND pzTenantID = {pyConcDelOtherVerQueryPage.pzTenantId}";
               qp.putString("pzTenantId", aTenantHash);
            }

            // A separate result page is passed to executeRDB and removed right after the delete;
            // the query page is removed in the outer finally even when the delete fails.
            ClipboardPage lp = thread.createPage("Code-Pega-List","");
            lp.putString("pyMaxRecords", "0");
            lp.putString("pyObjClass", "System-CachedConclusion");
            ((EngineDatabase)thread.getDatabase()).executeRDB(query, lp,false,true);
            lp.removeFromClipboard();
         } catch (DatabaseException ex) {
            // Failures are only logged, so callers cannot tell whether old versions were removed.
            oLog.error("Unable to delete conclusions", ex);
         }
      }finally{
         qp.removeFromClipboard();
      }
   }
}
