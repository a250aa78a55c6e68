/*
 * Drains the conflicts-handler queue and updates the index mapping status on the custom search
 * properties of classes that have a dedicated index. execute returns early when the node status is
 * Unknown or the search service is enabled; otherwise it opens a queue iterator and hands it to
 * processEntries. That method gathers class names from the rows, widens each to its ancestors and
 * descendants, and keeps only classes with a dedicated index. For each kept class it compares the
 * stored status with whether conflicts exist now, saves changed pages as deferred writes, and
 * commits them once at the end.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.Iterators;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.ConflictingPropertyInfo;
import com.lanritec.belvarex.priv.search.nextgen.FTSConflictsCheckFailedException;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus.IndexHealth;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRQueueIterator;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.search.external.CheckConflicts;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexAdminHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.inject.Inject;

public class CheckConflictsImpl implements CheckConflicts {
  private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.CheckConflictsImpl");
  private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.Indexer.CheckConflicts.CallStack");

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private IndexAdminHelper indexAdminHelper;
  private FTSSettings ftsSettings;
  private FTSDataModelCacheImpl dataCache;

  private static final String SYSTEMNODESTATUS = "pxSystemNodeStatus";
  private static final String WORKKEY = "pxWorkKey";
  private static final String WORKCLASS = "pxWorkClass";
  private static final String UNKNOWN = "Unknown";
  
  /**
   * Together these select which queue rows the iterator returns.
   */
  private static final String QUEUE_CLASS = "System-Queue-FTSConflictsHandler";
  private static final String QUEUE_AGENT = "Pega-SearchEngine:FTSConflictsHandler";

  
  @Inject
  public CheckConflictsImpl(IndexAdminHelper indexAdminHelper, FTSSettings ftsSettings,
      FTSDataModelCacheImpl dataCache) {
    this.indexAdminHelper = indexAdminHelper;
    this.ftsSettings = ftsSettings;
    this.dataCache = dataCache;

  }

  /*
   * (non-Javadoc)
   * @see com.lanritec.belvarex.search.external.CheckConflicts#execute()
   */
  @Override
  public void execute() {
    if (oLogCallStack.isDebugEnabled())
      oLogCallStack.debug("CallStack: CheckConflictsImpl.execute() called");

    PRThread thread = getPRThread();
    ClipboardPage pProcess = thread.getPublicAPI().findPage("pxProcess");
    
    // Nothing to do when the node status is unknown or the search service is enabled
    if (UNKNOWN.equalsIgnoreCase(pProcess.getProperty(SYSTEMNODESTATUS).getStringValue())
        || ftsSettings.isSearchServiceEnabled())
    {
      return;
    }

    StringMap options = new HashStringMap();
    options.putString("Remove", "true");
    PRQueueIterator queueIter = null;
    try {
      // A database failure here is logged and rethrown wrapped, so the run fails rather than
      // acting as if the queue were empty.
      queueIter = thread.getQueueManager().lightWeightIterator(QUEUE_CLASS, QUEUE_AGENT, options);
    } catch (DatabaseException de) {
      oLog.error("Failed to get a queue iterator", de.getMessage());
      
      throw new FTSConflictsCheckFailedException("Conflicts checker encountered an error. Contact your BelvaRex and database administrators immediately.", de);
    }

    // With a null iterator nothing is processed and no commit happens.
    if (queueIter != null) {
      processEntries(queueIter);
    }
  }

  private void processEntries(PRQueueIterator queueIter) {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: CheckConflictsImpl.processEntries(PRQueueIterator) called");
    }

    // The set removes duplicates, so a class queued many times is checked only once per run.
    Set<String> queuedClasses = new HashSet<>();
    // The loop ends at the last row, and also at the first row that fails to load, because
    // getNextClipboardPage returns null on error.
    for (ClipboardPage cbpRow = queueIter.first(); cbpRow != null; cbpRow = getNextClipboardPage(queueIter)) {
      
      String sInsKey = cbpRow.getString(".pxWorkKey");
      // A row with neither a class nor a key names no class, so it is passed over.
      if (StringUtils.isNotBlank(sInsKey) || !cbpRow.getString(".pxWorkClass").isEmpty()) {
        queuedClasses.add(getsInsClass(cbpRow, sInsKey));
      }
    }
    
    if (oLog.isDebugEnabled())
      oLog.debug("Processing classes form queue: %s", queuedClasses.toString());
    
    // For example, queued class B whose parent A and child C have dedicated indexes, while B has
    // none, gives the set {A, C}.
    Set<String> classesToCheck = fetchClassesToConflictCheck(queuedClasses);
    
    if (oLog.isDebugEnabled())
      oLog.debug("Checking classes for conflicts: %s", classesToCheck.toString());
    
    try
    {
      for (String className : classesToCheck) 
      {
        ClipboardPage customSearchProperties = getCustomSearchPropertiesInstanceForClass(className);
        // When the page is not marked and the class has a conflict, it is marked as needing a
        // conflict check.
        if (!isConflictChecked(customSearchProperties) && hasConflict(className))
        {
          markCSPWithIndexHealth(className, customSearchProperties, IndexHealth.INDEX_REQUIRESCHECKFORCONFLICTS);
        }
        else if (isConflictChecked(customSearchProperties) && !hasConflict(className))
        {
          markCSPWithIndexHealth(className, customSearchProperties, IndexHealth.INDEX_UPTODATE);
        }
        else 
        {
          if (oLog.isTraceEnabled())
            oLog.trace("Skipping CSP of class '%s'", className);          
        }
      }
      
      if (oLog.isDebugEnabled())
        oLog.debug("Saving changes to db");
      
      // One commit writes all deferred saves from markCSPWithIndexHealth together. A
      // DatabaseException from a save or from the commit is rethrown unchecked.
      getPRThread().getDatabase().commit();
    }
    catch (DatabaseException e) 
    {
      throw new RuntimeException("Error in saving Data-CustomProperties-Search instances", e);
    }
  }

  private Set<String> fetchClassesToConflictCheck(Set<String> queuedClasses)
  {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: CheckConflictsImpl.getClassesToConflictCheck(%s) called", queuedClasses.toString());
    }
    
    HashSet<String> successionClassesWithDedicatedIndex = new HashSet<>();
    
    for (String className : queuedClasses)
    {
      // The queued class itself is tested as well as its lineage.
      addClassWithDedicatedIndex(successionClassesWithDedicatedIndex, className);
      
      ClassDefinition classDefinition = getPRThread().getDatabase().getClassDef(className);
      // Ancestors and descendants are chained into one iterator, and each element is cast to
      // ClassDefinition to read its name.
      Iterators.concat(classDefinition.getAncestorIter(), classDefinition.getDescendantIter()).forEachRemaining(
          e -> addClassWithDedicatedIndex(successionClassesWithDedicatedIndex, ((ClassDefinition) e).getName()));
    }
    
    return successionClassesWithDedicatedIndex;
  }
  
 
  private void addClassWithDedicatedIndex(Set<String> successionClassesWithDedicatedIndex, String className)
  {
    if (oLogCallStack.isDebugEnabled()) {
      oLogCallStack.debug("CallStack: CheckConflictsImpl.getClassesToConflictCheck(%s, %s) called", successionClassesWithDedicatedIndex.toString(), className);
    }
    
    ClipboardPage modelPage = getCustomSearchPropertiesInstanceForClass(className);
    if (hasDedicatedIndex(modelPage)) {
      successionClassesWithDedicatedIndex.add(className);
    }
  }

  private boolean hasDedicatedIndex(ClipboardPage modelPage) {
    // A missing page counts as no dedicated index; otherwise pyDedicatedIndex is read with
    // interpretBoolean.
    return modelPage != null && StringUtils.interpretBoolean(modelPage.getString("pyDedicatedIndex"));
  }


  private boolean isConflictChecked(ClipboardPage modelPage) {
    // Calling equals on the constant means a missing status reads as false instead of throwing.
    return IndexHealth.INDEX_REQUIRESCHECKFORCONFLICTS.asString().equals(modelPage.getString("pzIndexMappingStatus"));
  }
  
  private boolean hasConflict(String className)
  {
    // True only if a conflicting property applies to exactly this class. Conflicts reported
    // against other classes in the list do not count.
    return indexAdminHelper.getListOfConflictingPropertiesInSystem(className).entries().stream().map(Map.Entry::getValue).map(ConflictingPropertyInfo::getAppliesToClass).anyMatch(
        classWithConflict -> classWithConflict.equals(className));
  }

  ClipboardPage getCustomSearchPropertiesInstanceForClass(String className)
  {
    return IndexAdminUtils.getCustomSearchPropertiesInstanceForClass(className, getPRThread(), dataCache, null, true, ftsSettings);
  }

  private void markCSPWithIndexHealth(String className, ClipboardPage customSearchProperties, IndexHealth indexHealth)
      throws DatabaseException {
    if (oLog.isTraceEnabled())
      oLog.trace("Marking CSP of class '%s' as '%s'", className, indexHealth.asString());
    
    // The status is first written on the page and then saved deferred, so it reaches the database
    // only when processEntries commits.
    customSearchProperties.putString("pzIndexMappingStatus", indexHealth.asString());
    getPRThread().getDatabase().saveDeferred(customSearchProperties, false, false, true);
  }

  /**
   * Returns the insClass of the queue entry or, if it is empty, the first token of sInsKey.
   *
   * @return Returns the insClass of the queue entry or the first token of sInsKey.
   */
  private String getsInsClass(ClipboardPage cbpRow, String sInsKey) {
    if (oLogCallStack.isTraceEnabled()) {
      oLogCallStack.trace("CallStack: CheckConflictsImpl.getsInsClass(ClipboardPage, %s) called", sInsKey);
    }

    String sInsClass = cbpRow.getString(".pxWorkClass");
    if (sInsClass.isEmpty()) {
      // The tokenizer splits on whitespace, so a key such as "Work-Foo ABC-1" yields "Work-Foo".
      sInsClass = new StringTokenizer(sInsKey).nextToken();
    }

    return sInsClass;
  }

  /**
   * Gets the next ClipboardPage to process, returns null on error.
   *
   * @param queueIter
   *          The queue iterator.
   *
   * @return The next ClipboardPage to process, returns null on error.
   */
  private ClipboardPage getNextClipboardPage(PRQueueIterator queueIter) {
    if (oLogCallStack.isTraceEnabled()) {
      oLogCallStack.trace("CallStack: CheckConflictsImpl.getNextClipboardPage(PRQueueIterator) called");
    }

    ClipboardPage cbpRow;

    try {
      // Any exception, not only a database one, becomes null, which ends the loop in
      // processEntries.
      cbpRow = (ClipboardPage) queueIter.next();
    } catch (Exception ex) {
      oLog.error("Failed to retrieve the next entry in the queue: ", ex
          .getMessage());
      oLog.debug("Error on retrieving the next queue entry.", ex);
      cbpRow = null;
    }

    return cbpRow;
  }

  PRThread getPRThread()
  {
      // The thread is looked up on every call rather than stored in a field.
      return ThreadContainer.get();
  }
}
