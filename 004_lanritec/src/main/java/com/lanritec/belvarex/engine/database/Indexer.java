/*
 * Derives rows of index classes from saved clipboard instances and queues their insertion, update
 * and deletion on a DeferredOperations list. updateIndexes chooses between a full rewrite, in
 * which writeAllIndexesForInstance calls writeIndexesForDef once per purpose, and an incremental
 * pass. The incremental pass walks the page's commit-scoped change list and sorts each change into
 * either a whole-purpose rewrite or a single changed context page, collected in an Updates object
 * that then writes them. Each context page keeps a pzIndexes value holding, per purpose, the index
 * number assigned to it, and the instance page's pzIndexCount supplies new numbers through
 * getNextIndexCount. Index definitions come from ProcessingSupport when the change-based
 * implementation is on, and from InferenceEngine index references otherwise.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.ChainingEngine;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.infengine.DeclarativeReporterImpl;
import com.lanritec.belvarex.engine.infengine.IndexDefinition;
import com.lanritec.belvarex.engine.infengine.IndexEntry;
import com.lanritec.belvarex.engine.infengine.IndexVariableDescription;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.VariableChange;
import com.lanritec.belvarex.engine.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the calculation and writing of index instances based on their
 * corresponding index definition.
 *
 * The calculation happens every time a page is saved, but the actual writing occurs
 * upon commit when the temporary deferred operations are flushed back to db transactions.
 */
public final class Indexer {

    public static final String COPYRIGHT       = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION         = ModuleVersion.register("$Id: Indexer.java,v 1.57 2007/04/13 13:24:12 devuser Exp $");
    /** The log by which to log all messages. */
    protected static final LogHelper oLog = new LogHelper(Indexer.class);

    /** Whether forced indexing was configured for all saves. */
    private static final boolean oForceIndex = Settings.getAsBoolean("/declarative/AlwaysForceIndex",false);

    static {
        // Logged once at class load, because the flag is read a single time from settings and then
        // holds for every save.
        if (oForceIndex) {
            oLog.infoForced("All saves will have force index applied.");
        }
    }
    /**
     * Determines if this instance should have indexes calculated and created.
     */
    static void updateIndexes(ClipboardPage aInstancePage, DeferredOperations aOps, DatabaseImpl aDB) throws DatabaseException {
        // Instances of class Rule-System-Generated-Access are never indexed, and deleteIndexes
        // skips the same class.
        if (aInstancePage.getString("pxObjClass").equals("Rule-System-Generated-Access")){
            return;
        }

        // A full rewrite is chosen when the global setting is on or when the page carries
        // pzReindex with exactly the string true; any other value, such as TRUE, falls through to
        // the incremental path.
        boolean forceReindex = oForceIndex ;
        ClipboardProperty forceReindexProperty = aInstancePage.getIfPresent("pzReindex");
        if (forceReindexProperty != null && forceReindexProperty.getStringValue().equals("true")) {
            forceReindex = true;
        }

        if (forceReindex) {
            // If it's a full rewrite include everything, including deletes since the page properties may have changed
            writeAllIndexesForInstance(aInstancePage,aOps,aDB);
            // The flag is removed only after the full rewrite has queued its operations, so a
            // later save of the same page goes incremental again; if the rewrite throws, the flag
            // stays on the page.
            aInstancePage.remove("pzReindex");
        } else {
            // Otherwise only the purposes touched by tracked changes are recalculated.
            calulateIndexesIncrementallyForInstance(aInstancePage,aOps,aDB);
        }
    }

    private static void calulateIndexesIncrementallyForInstance(ClipboardPage aInstancePage, DeferredOperations aOps, DatabaseImpl aDB) throws DatabaseException {
        // One collector gathers the work for every change of this page, so a purpose or context
        // page touched by several changes is written once, by updates.write.
        Updates updates = new Updates(aInstancePage, aDB);
        // change list 2 holds the commit-scoped changes
        Map changeList = ((ClipboardPageAPI)aInstancePage).getChangeLists().get(2);
        if (!changeList.isEmpty()) {
            // The loop runs over a shallow HashMap clone, so it sees the entries as they stood at
            // this point; the cast assumes the change list is a HashMap. The change list itself is
            // not emptied here, because clearCommitScopeChanges does that separately.
            changeList = (Map)((HashMap) changeList).clone();
            Iterator updateIter = changeList.values().iterator();
            while (updateIter.hasNext()) {
                VariableChange change = (VariableChange) updateIter.next();
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Examining change " + change.getProperty().getReference() +
                            " on " + aInstancePage.getString("pzInsKey"));
                }
                calculateIndexUpdatesForChangedProperty(aDB.getThread(), change, aInstancePage, updates);
            }
        } else {
            if (oLog.isInfoEnabled()) {
                // With no tracked changes nothing is queued, because updates.write below finds
                // both of its maps empty; at debug level a Throwable is attached so that the log
                // shows the calling stack.
                oLog.info("No tracked changes associated with " + aInstancePage.getString("pzInsKey"),
                        oLog.isDebugEnabled() ? new Throwable() : null);
            }
        }
        // Work is queued only after every change has been examined, so a full-purpose rewrite
        // recorded by a later change still cancels context-page work recorded earlier for the same
        // definition.
        updates.write(aOps);
    }

    /**
     * Finds the index definitions that a single change can affect and passes each one to
     * calculateIndexUpdatesForChangedPropertyAndSinglePurpose, which records the needed work in
     * aUpdates.
     */
    private static void calculateIndexUpdatesForChangedProperty(PRThreadImpl aThread, VariableChange aChange,
            ClipboardPage aTopLevelPage,
            Updates aUpdates) {

        boolean bFoundAtLeastOne = false;
        Iterator indexDefIter = null;

        // Definitions come from one of two sources. With the change-based implementation they are
        // looked up by the top-level page's class and the change; otherwise they are the
        // definitions already attached to the change in its index-definition map.
        if (DeclarativeCommon.runChangeBasedImplementation()) {
            List lstIndexRules = ProcessingSupport.getIndexDefinitionsForChange(aThread, aTopLevelPage.getClassName(),
                    aChange);
            if (lstIndexRules != null) {
                indexDefIter = lstIndexRules.iterator();
            }
        } else {
            indexDefIter = aChange.getIndexDefMap().values().iterator();
        }

        if (indexDefIter != null) {
            while (indexDefIter.hasNext()) {
                bFoundAtLeastOne = true;
                IndexDefinition indexDef= (IndexDefinition)indexDefIter.next();
                calculateIndexUpdatesForChangedPropertyAndSinglePurpose(aChange,indexDef, aTopLevelPage,aUpdates);
                if(oLog.isDebugEnabled()) {
                    oLog.debug("Calculating Index Updates for " + aTopLevelPage.getString("pzInsKey") + " using " + indexDef);
                }
            }
        }
        // A null or empty definition list leaves the flag false and only produces a warning;
        // nothing is recorded for this change.
        if (!bFoundAtLeastOne) {
            if (oLog.isWarnEnabled()) {
                oLog.warn("No index definitions were prepared from the change on " + aChange.getProperty().getReference() +
                    " in " + aTopLevelPage.getString("pzInsKey"));
            }
        }
    }

    /**
     * A changed property that no longer has a parent page is treated as removed from the
     * clipboard.
     */
    private static boolean isChangeADelete(VariableChange aChange) {
        ClipboardProperty changedProperty = aChange.getProperty();
        ClipboardPage parentPage = changedProperty.getParentPage();
        return (parentPage == null);
    }

    /**
     * Decides whether the change sits at or below the depth of the definition's context pages by
     * comparing reference sizes. For example, with a context path whose reference has size 2, a
     * parent property whose reference from the top-level page has size 3 gives true, and size 1
     * gives false. A property directly on the top-level page has no parent property and counts as
     * 0, so it gives true only for an empty context path.
     */
    private static boolean isChangeInContextPage(IndexDefinition aIndexDef, ClipboardPage aTopLevelPage, VariableChange aChange) {
        String pageContext = aIndexDef.getPageContextPath();
        int pageContextRefSize;
        // An empty context path means the top-level page itself is the context, which gives size
        // 0.
        if (pageContext.length() > 0) {
            PropertyReference pageContextReference = PropertyReferencePool.get(pageContext,true);
            pageContextRefSize = pageContextReference.size();
        } else {
            pageContextRefSize = 0;
        }

        if (isChangeADelete(aChange)) {
            // Separate out the delete as you can't use getReferenceObject() on a property whose parent is null
            ClipboardProperty parentOfChangedProperty = aChange.getParentPage().getParentProperty();
            int parentPropertyRefSize = (parentOfChangedProperty == null) ? 0 :
                ((ClipboardPropertyAPI)parentOfChangedProperty).getReferenceObject(aTopLevelPage).size();
            return parentPropertyRefSize >= pageContextRefSize;
        } else {
            ClipboardProperty changedProp = aChange.getProperty();
            ClipboardProperty parentOfChangedProperty = changedProp.getParentProperty();
            int parentPropertyRefSize = (parentOfChangedProperty == null) ? 0 :
                ((ClipboardPropertyAPI)parentOfChangedProperty).getReferenceObject(aTopLevelPage).size();

            return parentPropertyRefSize >= pageContextRefSize;
        }
    }

    /**
     * Finds the context page that contains the change by asking the change for its leaf page along
     * the definition's context path; it is called only after isChangeInContextPage has returned
     * true.
     */
    private static ClipboardPage getContextPageForChange(IndexDefinition aIndexDef, VariableChange aChange) {
        String pageContext = aIndexDef.getPageContextPath();
        return aChange.getLeafPage(pageContext);
    }

    private static void calculateIndexUpdatesForChangedPropertyAndSinglePurpose(VariableChange aChange,
            IndexDefinition aIndexDef,
            ClipboardPage aTopLevelPage,
            Updates aUpdates) {
        // A change inside a context page affects only that page's index, so only that page is
        // queued; a change above the context pages may affect every index of the purpose.
        if (isChangeInContextPage(aIndexDef, aTopLevelPage, aChange)) {
            ClipboardPage contextPage = getContextPageForChange(aIndexDef, aChange);
            aUpdates.updateContextPage(contextPage, aIndexDef);
        } else {
            if (DeclarativeCommon.runChangeBasedImplementation()) {
                // The change lies above the context pages, so the whole purpose is rewritten.
                aUpdates.updateEntirePurpose(aIndexDef);
            } else {
                // On the older path the purpose is rewritten only for deletes; any other change
                // above the context pages is only logged and leaves the existing indexes as they
                // are.
                if (isChangeADelete(aChange)) {
                    // A deleted property has no parent to locate its context page, so the whole purpose is rewritten.
                    aUpdates.updateEntirePurpose(aIndexDef);
                } else if (oLog.isInfoEnabled()) {
                    oLog.info("No index updates calculated for change " + aChange.getProperty().getReference() +
                            " on " + aTopLevelPage.getString("pzInsKey") + " given index def " + aIndexDef,
                        oLog.isDebugEnabled() ? new Throwable() : null);
                }
            }
        }
    }

    /**
     * Queues removal of every index row recorded for the instance. It walks each definition's
     * context pages and reads the per-purpose index number from their pzIndexes value, and it
     * removes each number it reads from pzIndexes, so the clipboard no longer lists those indexes.
     */
    static void deleteIndexes(ClipboardPage aInstancePage, DeferredOperations aOps, DatabaseImpl aDB)
        throws DatabaseException
    {
        if (aInstancePage.getString("pxObjClass").equals("Rule-System-Generated-Access")){
            return;
        }

        // Reset the per-instance index counter.
        aInstancePage.remove("pzIndexCount");

        String instanceClass = aInstancePage.getString("pxObjClass");
        DeclarativeReporterImpl driLog = (DeclarativeReporterImpl)aDB.getThread().getInfEngUtils().getReporter();

        // Both branches do the same work for each context page; they differ only in where the
        // definitions come from.
        if (DeclarativeCommon.runChangeBasedImplementation()) {
            List lstIndexesForClass = ProcessingSupport.getIndexDefinitionsForClass(aDB.getThread(), aInstancePage.getClassName());
            if ((lstIndexesForClass == null) || (lstIndexesForClass.size() == 0)) {
                if (oLog.isInfoEnabled()) {
                    oLog.info("No index entries found for class: " + instanceClass,
                            oLog.isDebugEnabled() ? new Throwable() : null);
                }
                return;
            }

            for (int i = 0; i < lstIndexesForClass.size(); i++) {
                IndexDefinition indexDef = (IndexDefinition)lstIndexesForClass.get(i);

                Object fs;
                // A blank context path makes the instance page its only context page; otherwise
                // the path is resolved against the instance into a collection whose elements are
                // pages or properties that hold pages.
                if (indexDef.getPageContextPath().trim().length() == 0) {
                    fs = Collections.singleton(aInstancePage);
                } else {
                	PropertyReference ref = PropertyReferencePool.get(indexDef.getPageContextPath(),true);
                    fs = ref.filter(aInstancePage);
                }

                if (fs != null) {
                    Iterator contextPageIter = ((Collection)fs).iterator();
                    while (contextPageIter.hasNext()) {
                        Object next = contextPageIter.next();
                        ClipboardPage contextPage;
                        if (next instanceof ClipboardPage) {
                            contextPage = (ClipboardPage)next;
                        } else {
                            // A property element is reduced to the page it holds.
                            contextPage = ((ClipboardProperty)next).getPageValue();
                        }
                        ClipboardProperty indexCounts = contextPage.getProperty("pzIndexes");
                        String idxSpec = indexCounts.getStringValue(indexDef.getPurpose());
                        indexCounts.remove(indexDef.getPurpose());

                        // The delete is noted with the reporter before the number is parsed, so it
                        // is counted even when the purpose had no recorded number.
                        driLog.noteIndexDelete(indexDef);
                        try {
                            // Example: pzIndexes holding 4 for the purpose queues a DeleteIndex
                            // for number 4; a missing or non-numeric value queues nothing.
                            int idx = Integer.parseInt(idxSpec);
                            deleteIndexInstance(aInstancePage, indexDef, idx, aOps);
                        } catch(NumberFormatException ex) {
                            // No index number recorded for this purpose; nothing to delete.
                        }
                    }
                }
            }
        } else {
            // One set serves the whole call, so a purpose named by several variables or several
            // index entries is deleted only once.
            Set purposesSeen = new HashSet();
            List lstIndexRefs = InferenceEngine.getIndexReferencesForClass(instanceClass,aDB.getThread());
            for (int j= 0 ; j < lstIndexRefs.size(); j++) {
                IndexEntry indexRefs = (IndexEntry)lstIndexRefs.get(j);
                if (indexRefs != null && indexRefs.size() > 0) {
                    Iterator varIter = indexRefs.values().iterator();
                    while (varIter.hasNext()) {
                        IndexVariableDescription indexVar = (IndexVariableDescription)varIter.next();
                        // The array comes from a pool and goes back in the finally block even if
                        // processing throws; slots left null are skipped below.
                        Object [] defs = ObjectArrayFactory.acquire(indexVar.purposeMapSize());
                        try {
                            indexVar.purposeMapToValueArray(defs);
                            for (int i= 0 ; i < defs.length; i++) {
                                IndexDefinition indexDef = (IndexDefinition)defs[i];
                                if (indexDef == null) {
                                    continue;
                                }

                                if (purposesSeen.contains(indexDef.getPurpose())) {
                                    continue;
                                }
                                purposesSeen.add(indexDef.getPurpose());

                                Object fs;
                                if (indexDef.getPageContextPath().trim().length() == 0) {
                                    fs = Collections.singleton(aInstancePage);
                                } else {
                                 PropertyReference ref = PropertyReferencePool.get(indexDef.getPageContextPath(),true);
                                 fs = ref.filter(aInstancePage);
                                }

                                if (fs != null) {
                                    Iterator contextPageIter = ((Collection)fs).iterator();
                                    while (contextPageIter.hasNext()) {
                                        Object next = contextPageIter.next();
                                        ClipboardPage contextPage;
                                        if (next instanceof ClipboardPage) {
                                            contextPage = (ClipboardPage)next;

                                        } else {
                                            contextPage = ((ClipboardProperty)next).getPageValue();
                                        }
                                        ClipboardProperty indexCounts = contextPage.getProperty("pzIndexes");
                                        String idxSpec = indexCounts.getStringValue(indexDef.getPurpose());
                                        indexCounts.remove(indexDef.getPurpose());

                                        driLog.noteIndexDelete(indexDef);
                                        try {
                                            int idx = Integer.parseInt(idxSpec);
                                            deleteIndexInstance(aInstancePage, indexDef, idx, aOps);
                                        } catch(NumberFormatException ex) {
                                            // No index number recorded for this purpose; nothing to delete.
                                        }
                                    }
                                }
                            }
                        } finally {
                            ObjectArrayFactory.release(defs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites every index purpose defined for the instance's class by calling writeIndexesForDef
     * once per definition; updateIndexes uses it for forced reindexing.
     */
    static void writeAllIndexesForInstance(ClipboardPage aInstancePage, DeferredOperations aOps, DatabaseImpl aDB)
        throws DatabaseException
    {
        String instanceClass = aInstancePage.getString("pxObjClass");

        // The change-based list is used as it is, while the older path gathers definitions from
        // each index variable's purpose map.
        if (DeclarativeCommon.runChangeBasedImplementation()) {
            List lstIndexesForClass = ProcessingSupport.getIndexDefinitionsForClass(aDB.getThread(), aInstancePage.getClassName());
            if ((lstIndexesForClass == null) || (lstIndexesForClass.size() == 0)) {
                if (oLog.isInfoEnabled()) {
                    oLog.info("No index entries found for class: " + instanceClass,
                        oLog.isDebugEnabled() ? new Throwable() : null);
                }
                return;
            }

            for (int i = 0; i < lstIndexesForClass.size(); i++) {
                writeIndexesForDef((IndexDefinition)lstIndexesForClass.get(i), aInstancePage, aOps, aDB);
            }
        } else {
            List lstIndexRefs = InferenceEngine.getIndexReferencesForClass(instanceClass,aDB.getThread());
            if (lstIndexRefs.size() == 0) {
                if (oLog.isInfoEnabled()) {
                    oLog.info("No index entries found for class: " + instanceClass,
                        oLog.isDebugEnabled() ? new Throwable() : null);
                }
                return;
            }

            IndexVariableDescription indexVar;
            for (int j= 0 ; j < lstIndexRefs.size(); j++) {
                IndexEntry indexRefs = (IndexEntry)lstIndexRefs.get(j);
                if (indexRefs == null || indexRefs.size() <= 0) {
                    // Nothing to handle.
                    continue;
                }

                // Purposes are tracked per index entry and the set is recreated for each entry, so
                // a purpose reached through several variables of one entry is written once within
                // that entry.
                Set purposesHandled = new HashSet();
                Iterator varIter = indexRefs.values().iterator();
                while (varIter.hasNext()) {
                    indexVar = (IndexVariableDescription)varIter.next();
                    Object [] defs = ObjectArrayFactory.acquire(indexVar.purposeMapSize());

                    try {
                        indexVar.purposeMapToValueArray(defs);
                        for (int i= 0 ; i < defs.length; i++) {
                            // write the indexes for each definition that this
                            // variable helps to name
                            IndexDefinition indexDef = (IndexDefinition)defs[i];
                            if (indexDef == null) {
                                continue;
                            }

                            if (purposesHandled.contains(indexDef.getPurpose())) {
                                continue;
                            }

                            writeIndexesForDef(indexDef, aInstancePage, aOps, aDB);
                            purposesHandled.add(indexDef.getPurpose());
                        }
                    } finally {
                        ObjectArrayFactory.release(defs);
                    }
                }

                // The dump is written when an entry handled no purposes, with a Throwable for the
                // stack, or for every entry when debug logging is on; it lists each key of the
                // entry with its value and then the purposes handled.
                if (oLog.isWarnEnabled() && (purposesHandled.size() == 0 || oLog.isDebugEnabled())) {
                    oLog.warn("Found Index References for class " + instanceClass +
                            ((purposesHandled.size() == 0) ? ", but no purposes were handled!" : ""),
                            (purposesHandled.size() == 0) ? new Throwable() : null);
                    oLog.warn("Instance Key: " + aInstancePage.getString("pzInsKey"));
                    oLog.warn("Index Ref Size: " + indexRefs.size());
                    oLog.warn("Purpose Map Size: " + purposesHandled.size());
                    oLog.warn("Index Ref Dump");
                    Iterator iterIdxRefs = indexRefs.keySet().iterator();
                    while (iterIdxRefs.hasNext()) {
                        String sPurpose = (String)iterIdxRefs.next();
                        oLog.warn("\t" + sPurpose + "\t" + indexRefs.get(sPurpose));
                    }
                    oLog.warn("Purposes Handled Dump");
                    oLog.warn(purposesHandled.toString());
                }
            }
        }
    }


    /**
     * Returns false only when a PublicAPI is available, the definition has when-rule keys, and
     * ChainingEngine reports the rule false for the instance page; with no API or no when rule,
     * the index is allowed.
     */
    protected static boolean evaluateWhen(PublicAPI aTools,IndexDefinition aIndexDef, ClipboardPage aInstancePage) {
        if (aTools != null) {
            StringMap whenKeys = aIndexDef.getWhenRuleKeys();
            if (whenKeys != null) {
                if(oLog.isDebugEnabled()) {
                    oLog.debug("writeIndexesForDef(): Evaluating when rule.");
                }
                boolean result = ChainingEngine.evaluateWhen(aTools,whenKeys,aInstancePage,3);
                if (!result) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("When for index " + aIndexDef.getIndexClass() + "." + aIndexDef.getPurpose() + " evaluated to false");
                    }
                    return false;
                } else if (oLog.isDebugEnabled()) {
                    oLog.debug("When for index " + aIndexDef.getIndexClass() + "." + aIndexDef.getPurpose() + " evaluated to true");
                }
            }
        } else if (oLog.isDebugEnabled()) {
            oLog.debug("writeIndexesForDef(): Cannot get handle to current PublicAPI.");
        }
        return true;
    }

    /**
     * Prefers the database's thread and falls back to the thread held by ThreadContainer. It
     * returns null when neither exists, and callers then skip the when rule, the reporter and
     * tracing.
     */
    protected static PublicAPI getPublicAPI(DatabaseImpl aDB) {
        PRThread thread = aDB.getThread();
        if (thread == null) {
            thread = ThreadContainer.get();
        }

        if (thread != null) {
            return thread.getPublicAPI();
        } else {
            if(oLog.isDebugEnabled()) {
                oLog.debug("Cannot get handle to current Thread when evaluating indexes");
            }
        }

        return null;
    }


    /**
     * Deletes all indexes of the definition's purpose for the instance, then,
     * if the when condition holds, writes a new index for every context page.
     */
    protected static void writeIndexesForDef(IndexDefinition aIndexDef, ClipboardPage aInstancePage,
                                             DeferredOperations aOps, DatabaseImpl aDB)
        throws DatabaseException
    {
        // delete existing indexes, then on the fly re-create the new ones.
        aOps.add(aOps.new DeletePurposeForInstance(aInstancePage.getString("pzInsKey"), aIndexDef.getIndexClass(),
                            aIndexDef.getPurpose()));

        // The purpose's rows for this instance are queued for deletion above, before the when rule
        // is checked, so a false when result leaves the purpose with no indexes at all.
        PublicAPI tools = getPublicAPI(aDB);
        DeclarativeReporterImpl driLog =  (tools != null) ? (DeclarativeReporterImpl)tools.getInfEngUtils().getReporter() : null;

        if (evaluateWhen(tools,aIndexDef,aInstancePage)) {

            Object fs;
            // Context pages are found the same way as in deleteIndexes.
            if (aIndexDef.getPageContextPath().trim().length() == 0) {
                fs = Collections.singleton(aInstancePage);
            } else {
            	PropertyReference ref = PropertyReferencePool.get(aIndexDef.getPageContextPath(),true);
                fs = ref.filter(aInstancePage);
            }

            if (fs != null) {
                Iterator contextPageIter = ((Collection)fs).iterator();
                // An empty result still keeps the delete queued above, so the purpose ends with no
                // rows.
                if (!contextPageIter.hasNext()) {
                    // return if there is no context page to index
                    return;
                }

                while (contextPageIter.hasNext()) {
                    Object next = contextPageIter.next();
                    ClipboardPage contextPage;
                    if (next instanceof ClipboardPage) {
                        contextPage = (ClipboardPage)next;
                    } else {
                        contextPage = ((ClipboardProperty)next).getPageValue();
                    }

                    // The pzIndexes value is created on the page when it is absent, so that a
                    // newly assigned number can be stored.
                    ClipboardProperty indexCountsForPageProperty = contextPage.getIfPresent("pzIndexes");
                    if (indexCountsForPageProperty == null) {
                        indexCountsForPageProperty = ((ClipboardPageAPI)contextPage).getProperty("pzIndexes");
                    }
                    // A number already stored for this purpose is reused, which keeps index
                    // numbers stable across rewrites: a page holding 2 for the purpose gets its
                    // new row with pxIndexCount 2. With no usable number, the instance's next
                    // count is taken and recorded here, before the page is built, so it stays
                    // recorded even if building returns null.
                    String indexCountProperty = indexCountsForPageProperty.getStringValue(aIndexDef.getPurpose());
                    int indexCount;
                    try {
                        indexCount = Integer.parseInt(indexCountProperty);
                    } catch (NumberFormatException ex) {
                        indexCount = getNextIndexCount(aInstancePage);
                        // If there is no index count, add it to the property
                        indexCountsForPageProperty.add(aIndexDef.getPurpose(), String.valueOf(indexCount));
                    }

                    // A null page means a disallowed blank property, and nothing is written or
                    // traced for this context page.
                    ClipboardPage indexPage = createIndexInstanceForContextPageAndPurpose(getPublicAPI(aDB), contextPage,indexCount, aIndexDef,aInstancePage);
                    if (indexPage != null) {
                        if (driLog != null) {
                            driLog.noteIndexWrite(aIndexDef);
                        }
                        // This is always an insert, because every earlier row of this purpose was
                        // already queued for deletion.
                        writeIndex(indexPage, false, aOps, aDB);
                        if (tools != null) {
                            // The tools object is cast to the trace-capable API, and a Write Index
                            // event is logged only when tracing of Declare Index is on for the
                            // definition's rule set.
                            PegaAPI pega = (PegaAPI)tools;
                            String ruleSet = aIndexDef.getRuleSet();
                            if (pega.isTraceEnabled("Declare Index", ruleSet)) {
                                pega.logTraceEvent("Declare Index", "Write Index", null, ruleSet, aIndexDef.getRuleKey(), null, false, aInstancePage, null, indexPage);
                            }
                        }
                    }
                }
            }
        } else {
            if (oLog.isInfoEnabled()) {
                oLog.info("Previous index values may have been deleted, but no new indexes "+
                        "were written because When eval returned false for: " + aIndexDef );
            }
        }
    }


    /**
     * Creates a page corresponding to the index definition
     * that can be written to table in the DB implementation.
     * Returns null if a disallowed blank property is met.
     */
    protected static ClipboardPage createIndexInstanceForContextPageAndPurpose(PublicAPI aTools,
            ClipboardPage aContextPage,
                                                                               int indexCount,
                                                                               IndexDefinition aIndexDef,
                                                                               ClipboardPage aInstancePage)
    {
        // The page starts with the index class and the fields that tie it to its instance and
        // purpose: the count, the purpose, the instance's pzInsKey and the instance's class.
        ClipboardPage indexPage = ClipboardPageFactory.acquire();
        indexPage.putString("pxObjClass", aIndexDef.getIndexClass());

        // Identify the index and the instance it indexes
        indexPage.putString("pxIndexCount", String.valueOf(indexCount));
        indexPage.putString("pxIndexPurpose", aIndexDef.getPurpose());
        indexPage.putString("pxInsIndexedKey", aInstancePage.getString("pzInsKey"));
        indexPage.putString("pxInsIndexedClass", aInstancePage.getString("pxObjClass"));

        // deal with creating property mappings
        Iterator indexPropertyIter = aIndexDef.getPropertyMappings().iterator();

        while (indexPropertyIter.hasNext()) {
            IndexDefinition.PropertyMapping mapping = (IndexDefinition.PropertyMapping)indexPropertyIter.next();
            String from = mapping.getFromProperty();
            ClipboardProperty fromProperty;
            // Example: a from value of "Open", quotes included, puts Open into the target property
            // without reading the context page. Any other value names a property on the context
            // page.
            if (from.charAt(0) == '"' && from.charAt(from.length() - 1) == '"') {
                // A quoted value is a string literal; strip the quotes off.
                indexPage.putString(mapping.getToProperty(), from.substring(1, from.length() - 1));
            } else if ((fromProperty = aContextPage.getIfPresent(from)) == null ||
                    fromProperty.getStringValue().length() == 0) {
                // Blank source value: index it as "" if the definition allows it,
                // otherwise warn and skip this index.
                if (aIndexDef.indexWithBlankProperties()) {
                    indexPage.putString(mapping.getToProperty(), "");
                } else {
                    if (oLog.isWarnEnabled()) {
                        oLog.warn("Not indexing " + aInstancePage.getString("pzInsKey") +
                                " due to a blank property (" + from + "), " +
                                "which is disallowed by " + aIndexDef,
                                oLog.isDebugEnabled() ? new Throwable() : null);
                    }
                    // Mapping stops at the first disallowed blank value, and callers treat the
                    // null result as nothing to write for this context page.
                    return null;
                }
            } else {
                indexPage.putString(mapping.getToProperty(), fromProperty.getStringValue());
            }
        }
        if (aTools != null) {
            // Forward chaining is run through the tools after the mappings are set and before the
            // page is returned.
            aTools.getInfEngUtils().forwardChain(aTools);
        }
        return indexPage;
    }


    /**
     * Queues an insert, or an update if a previous version exists, of the given index page.
     */
    protected static void writeIndex(ClipboardPage aIndexPage, boolean aPreviousVersionExists,
        DeferredOperations aOps, DatabaseImpl aDB)
        throws DatabaseException
    {
        // Gives the index page its instance name and sets its key from the database handle. A
        // BadClassDefinitionException from any of these steps is recorded and then rethrown.
        try {
            String indexClassName = aIndexPage.getString("pxObjClass");
            ClassDefinitionImpl indexClass = ClassMap.getClassMap().getDef(indexClassName);
            String handle = aDB.getHandle(aIndexPage);
            aIndexPage.putString("pxInsName",InstanceName.getInstanceName(aIndexPage,indexClass));
            aIndexPage.putString("pzInsKey",handle);
            DeferredOperations.Operation saveOp;
            // The flag chooses between queuing UpdateIndex and InsertIndex; nothing reaches the
            // database here.
            if (aPreviousVersionExists) {
                saveOp = aOps.new UpdateIndex(aIndexPage);
            } else {
                saveOp = aOps.new InsertIndex(aIndexPage);
            }
            aOps.add(saveOp);
        } catch (BadClassDefinitionException ex) {
            // The bad class is added to the thread's step status when one exists and is logged
            // otherwise; in both cases the exception then propagates to the caller.
            ProcessingStatus psi = aDB.getThread().getStepStatus();
            if (psi != null) {
                psi.add(30, "Database-BadClassDef", ex.getBadClassName());
            } else {
                oLog.error("Problem creating indexes for instance " + aIndexPage.getString("pxInsIndexedKey"), ex);
            }
            throw ex;
        }
    }

    /**
     * Returns the instance's current pzIndexCount and stores that value plus one, so each call
     * hands out a new number. Example: a stored 4 returns 4 and stores 5, while a blank or
     * unparseable value returns 0 and stores 1. deleteIndexes removes pzIndexCount, so numbering
     * restarts at 0 after it.
     */
    protected static int getNextIndexCount(ClipboardPage aInstancePage) {
        ClipboardProperty indexCountProperty = aInstancePage.getProperty("pzIndexCount");
        String currentIndexCountStr = indexCountProperty.getStringValue();
        int indexCount;
        try {
            indexCount = Integer.parseInt(currentIndexCountStr);
        } catch (NumberFormatException nfEx) {
            oLog.debug("Unable to determine next index count, assuming 0", nfEx);
            indexCount = 0;
        }

        indexCountProperty.setValue(indexCount + 1);

        return indexCount;
    }

    /**
     * Empties the commit-scoped change list of a top-level page. For each entry it first clears
     * the property's tracked mark for that list, then removes the entry through the iterator.
     */
    public static void clearCommitScopeChanges(ClipboardPage aTopLevelPage) {
        // change list 2 holds the commit-scoped changes
        Map changeList = ((ClipboardPageAPI)aTopLevelPage).getChangeLists().get(2);
        // getForUpdate is reached only when the read view shows entries.
        if (!changeList.isEmpty()) {
            Iterator entryIter = ((ClipboardPageAPI)aTopLevelPage).getChangeLists().getForUpdate(2).entrySet().iterator();
            while (entryIter.hasNext()) {
                Map.Entry entry = (Map.Entry)entryIter.next();
                ClipboardProperty prop = (ClipboardProperty)entry.getKey();
                ((ClipboardPropertyAPI)prop).clearTracked(2);
                // Removing through the iterator lets the entries be dropped while the walk
                // continues.
                entryIter.remove();
            }
        }
    }


    /**
     * Collects the index updates for one top level page and writes them.
     */
    private static class Updates {

        /**
         * The instance page whose key identifies the indexes and whose pzIndexCount supplies new
         * numbers.
         */
        private final ClipboardPage  mTopLevelPage;
        /**
         * Purposes to rewrite in full, keyed by purpose name, so one definition is kept per
         * purpose; a later put for the same purpose replaces the earlier definition.
         */
        private final Map            mEntirePurposesToWrite = new HashMap();
        /**
         * Changed context pages per index definition, each held in a set so that a page touched by
         * several changes is written once.
         */
        private final Map            mContextPagesToWrite = new HashMap();

        private final DatabaseImpl   mDB;

        protected Updates(ClipboardPage aTopLevelPage, DatabaseImpl aDB) {
            mTopLevelPage = aTopLevelPage;
            mDB = aDB;
        }

        /**
         * A full rewrite covers every context page, so any context pages pending for this
         * definition are dropped.
         */
        protected void updateEntirePurpose(IndexDefinition aIndexDef) {
            mContextPagesToWrite.remove(aIndexDef);
            mEntirePurposesToWrite.put(aIndexDef.getPurpose(), aIndexDef);
        }

        /**
         * Ignored once the purpose is queued for a full rewrite, because that rewrite already
         * covers this page.
         */
        protected void updateContextPage(ClipboardPage aContextPage, IndexDefinition aIndexDef) {
            String purpose = aIndexDef.getPurpose();
            if (!mEntirePurposesToWrite.containsKey(purpose)) {
                Collection indexDefBucket = (Collection)mContextPagesToWrite.get(aIndexDef);
                if (indexDefBucket == null) {
                    indexDefBucket = new HashSet();
                    mContextPagesToWrite.put(aIndexDef, indexDefBucket);
                }
                indexDefBucket.add(aContextPage);
            }
        }

        /**
         * Full rewrites run first, and then each pending context page is handled on its own.
         */
        protected void write(DeferredOperations aOps) throws DatabaseException {
            for (Iterator purposeIterator = mEntirePurposesToWrite.values().iterator();  purposeIterator.hasNext();) {
                IndexDefinition indexDef = (IndexDefinition)purposeIterator.next();
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Clearing out all indexes for purpose " + indexDef.getPurpose() +
                            " for instance " +  mTopLevelPage.getString("pzInsKey"));
                }

                writeIndexesForDef(indexDef, mTopLevelPage, aOps, mDB);
            }


            PublicAPI tools = getPublicAPI(mDB);
            DeclarativeReporterImpl drLog =  (tools != null) ? (DeclarativeReporterImpl)tools.getInfEngUtils().getReporter() : null;

            for (Iterator indexDefIter = mContextPagesToWrite.entrySet().iterator(); indexDefIter.hasNext();) {
                Map.Entry indexDefAndPages = (Map.Entry)indexDefIter.next();
                IndexDefinition indexDef = (IndexDefinition) indexDefAndPages.getKey();
                String purpose = indexDef.getPurpose();
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Updating indexes for changed context pages for purpose " +
                            indexDef.getObjectClass() + "." + purpose +
                            " for instance " + mTopLevelPage.getString("pzInsKey"));
                }

                // The when rule is evaluated once per definition against the top-level page, not
                // once per context page.
                boolean whenResult = evaluateWhen(tools,indexDef,mTopLevelPage);
                Collection contextPages = (Collection)indexDefAndPages.getValue();

                for (Iterator contextPageIter = contextPages.iterator(); contextPageIter.hasNext();) {
                    ClipboardPage contextPage = (ClipboardPage)contextPageIter.next();
                    boolean indexAlreadyExists = false;
                    int indexCount = -1;

                    // An existing number for the purpose is reused: its row is queued for
                    // deletion, and the new row is later written as an update. Example: pzIndexes
                    // holding 3 queues a DeleteIndex for 3, then an UpdateIndex for a page with
                    // pxIndexCount 3, and 3 is stored again.
                    ClipboardProperty indexCountsForPageProperty = contextPage.getIfPresent("pzIndexes");
                    if (indexCountsForPageProperty != null) {
                        String indexCountProperty = indexCountsForPageProperty.getStringValue(purpose);
                        try {
                            indexCount = Integer.parseInt(indexCountProperty);
                            indexAlreadyExists = true;
                            deleteIndexInstance(mTopLevelPage, indexDef, indexCount, aOps);
                        } catch (NumberFormatException ex) {
                            // no index recorded for this purpose
                        }

                        // The entry is removed in every case and restored only after a successful
                        // write, so a false when rule or a blank property leaves the page with no
                        // number for the purpose.
                        indexCountsForPageProperty.remove(purpose);

                    }

                    if (whenResult) {
                        if (indexCount == -1) {
                            // A page with no recorded number gets the next count from the
                            // top-level page.
                            indexCount = getNextIndexCount(mTopLevelPage);
                        }

                        if (drLog != null) {
                            drLog.noteIndexWrite(indexDef);
                        }

                        // Build the index for this context page; null if the
                        // index could not be built.
                        ClipboardPage indexInstance = createIndexInstanceForContextPageAndPurpose(getPublicAPI(mDB),contextPage,indexCount, indexDef,mTopLevelPage);
                        if (indexInstance != null) {
                            writeIndex(indexInstance, indexAlreadyExists, aOps, mDB);
                            if (tools != null) {
                                PegaAPI pega = (PegaAPI)tools;
                                String ruleSet = indexDef.getRuleSet();
                                if (pega.isTraceEnabled("Declare Index", ruleSet)) {
                                    pega.logTraceEvent("Declare Index", "Write Index", null, ruleSet, indexDef.getRuleKey(), null, false, mTopLevelPage, null, indexInstance);
                                }
                            }
                            // pzIndexes is created on the context page only when a number has to
                            // be stored.
                            if(indexCountsForPageProperty == null) {
                                indexCountsForPageProperty = ((ClipboardPageAPI)contextPage).getProperty("pzIndexes");
                            }
                            indexCountsForPageProperty.add(purpose, String.valueOf(indexCount));
                        }
                    }
                }
            }
        }
    }


    /**
     * Wipes out all indexes defined to this instance for a purpose defined.
     */
    static void clearIndexesForPurpose(String aInstanceHandle,
                                       String aPurpose,
                                       DatabaseTableImpl aIndexTable,
                                       DatabaseImpl aDB)
        throws DatabaseException
    {
        // Deletes, at once on a connection to the table's database rather than through
        // DeferredOperations, every row of the table with the given purpose and indexed instance
        // key. Both values are bound as parameters, and the statement is closed in the finally
        // block. An SQLException is wrapped as a database exception that carries the SQL text.
        String deleteSQL = null;
        try {
            DatabaseConnection connection = aDB.getConnectionStore().getConnection(aIndexTable.getDBName());
            deleteSQL = StringUtils.concat(0, "delete from ", aIndexTable.getTableName(),
                    " where pxIndexPurpose = ? and pxInsIndexedKey = ?");
            DatabasePreparedStatement stmt = connection.prepareStatement(deleteSQL, null, "delete", aIndexTable.getTableName());

            try {
                stmt.setString(1, aPurpose);
                stmt.setString(2, aInstanceHandle);
                int nResultCount = stmt.executeUpdate();
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Deleted " + nResultCount + " indexes for " + "index purpose " + aPurpose + " and instance " + aInstanceHandle);
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
                    "Problem clearing out old indexes for " +
                    "instance " + aInstanceHandle + ", purpose " + aPurpose, aIndexTable.getDBName(), deleteSQL, null);
        }
    }

    /**
     * Queues a DeleteIndex for one numbered index of a purpose, identified by the index class, the
     * top-level page's key, the purpose and the number.
     */
    protected static void deleteIndexInstance(ClipboardPage aTopLevelPage, IndexDefinition aIndexDef,
            int aIndexCount, DeferredOperations aOps)
        throws DatabaseException
    {
        aOps.add(aOps.new DeleteIndex(aIndexDef.getIndexClass(), aTopLevelPage.getString("pzInsKey"),
                        aIndexDef.getPurpose(), aIndexCount));
    }

    /**
     * Deletes one index row at once by its pzInsKey in the fully qualified table; the purpose and
     * the number are used only in the error message.
     */
    static void deleteIndex(String aIndexHandle, String aPurpose, int aIndexID, DatabaseTableImpl aDBTable, Database aDB)
        throws DatabaseException
    {
        String sql = StringUtils.concat(0, "delete from ", aDBTable.getFullyQualifiedTableName() , " where pzInsKey = ?");
        DatabaseConnection connection = ((DatabaseImpl)aDB).getConnectionStore().getConnection(aDBTable.getDBName());
        DatabasePreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(sql, null, "delete",aDBTable.getFullyQualifiedTableName());
            try {
                stmt.setString(1, aIndexHandle);
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            // stmt is null when preparing the statement failed, and in that case no bind values
            // are passed to the exception.
            throw ExceptionInformation.createExceptionDueToDBFailure(ex, 30,
                    "Problem deleting index on " +
                    "instance " + aIndexHandle + " with purpose " + aPurpose + " and number " + aIndexID, aDBTable.getDBName(), sql, stmt == null ? null : stmt.getInserts());
        }

    }

}
