/*
 * Decides, after a clipboard page is saved or deleted, whether the change must reach search
 * indexing, and then routes it. notifyChange reads the indexing switches from dynamic system
 * settings and tests the page's class against the work, attachment, link-tag, data and rule cases.
 * From these it picks an index type and an optional link page; a pending event location on the
 * page can also force queuing for event evaluation only. addToIndexerQueue then sends the change
 * either to the work indexer queue or, in distributed index mode, to system event evaluation and
 * an eligible incremental index update. All thread, dictionary and queue access goes through the
 * DatabaseImpl given to the constructor.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.agent.IQueueManager;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.Date;

public class SearchIncrementalIndexNotifier
{

    private static final String       VERSION                      = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
    private static final LogHelper    oLog                         = new LogHelper(SearchIncrementalIndexNotifier.class);
    /**
     * Work- and Data- are resolved through the dictionary as ancestor classes of the page's class,
     * while Link-Tag is compared to the class name exactly.
     */
    private static final String CLASS_WORK = "Work-";//$NON-NLS-1$
    private static final String CLASS_LINKTAG = "Link-Tag";//$NON-NLS-1$
    private static final String CLASS_DATA = "Data-";//$NON-NLS-1$
    private static final String CLASSNAME_RULE = "pyRuleSet";
    private static final String PRPROPERTY_CEPEVENT_CREATED = "pyCEPEventCreated";
    private static final String PRPROPERTY_PZ_INSKEY = "pzInsKey";

    /**
     * Supplies the thread, dictionary, class definitions and queue manager for every notification;
     * it is set once by the constructor.
     */
    private DatabaseImpl aDbImpl;

    public SearchIncrementalIndexNotifier(DatabaseImpl aDbImpl)
    {
        this.aDbImpl = aDbImpl;
    }

    /**
     * Evaluates the cases in a fixed order. addToQueue only ever turns on, so any matching case
     * queues the page, while indexType keeps the value of the last matching case among work, data
     * and rule. Nothing happens when indexing/enabled is off or className has no class definition.
     */
    public void notifyChange(ClipboardPage aPage, boolean aIsUpdate, boolean aIsDelete, boolean aPerformIncrementalIndexing, String className)
    {
    	String BASE_RULE_SETNAME =DatabaseImpl.getBaseRulesetName();

        Dictionary dictionary = aDbImpl.getThread().getDictionary();
        // Each switch is read again on every call, so a changed setting applies to the next save.
        boolean gIndexEnabled = StringUtils.interpretBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic(BASE_RULE_SETNAME, "indexing/enabled"));
        boolean gRuleIndexEnabled = StringUtils.interpretBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic(BASE_RULE_SETNAME, "indexing/ruleenabled"));
        boolean gWorkIndexEnabled = StringUtils.interpretBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic(BASE_RULE_SETNAME, "indexing/workenabled"));
        boolean gDataIndexEnabled = StringUtils.interpretBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic(BASE_RULE_SETNAME, "indexing/dataenabled"));
        boolean gAttachIndexEnabled = StringUtils.interpretBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic(BASE_RULE_SETNAME, "indexing/attachmentenabled"));
        IndexType indexType = null;
        if (gIndexEnabled)
        {
            ClassDefinition cd = aDbImpl.getClassDef(className);
            if (cd != null)
            {
                boolean addToQueue = false;
                boolean onlyEventEval = false;
                ClipboardPage linkPage = null;
				// Case 1
				// Check whether Work- index Is enabled
                if (gWorkIndexEnabled)
                {
                    // Work instances qualify when their class descends from Work- and is not
                    // excluded from full-text indexing.
                    if (dictionary.getClassInfo(CLASS_WORK).isAncestorOf(className)
                            && !cd.isExcludedFromFTIndex())
                    {
                        addToQueue = true;
                        indexType = IndexType.WORK;
                    }
					// Case 2
					//Check if attachment is indexing enabled
					// Check to see if this page is a Link-Attachment and Work table flag is ON
                    if (gAttachIndexEnabled
                    	&& "Link-Attachment".equalsIgnoreCase(className))
                    {
                        // Attachment links are only considered while work indexing is also on. The
                        // owner class is looked up by pxLinkedClassFrom first. The instance named
                        // by pxLinkedRefFrom is opened only when that name is blank or has no
                        // class definition. The page is queued only if the resolved owner class is
                        // not excluded.
                        linkPage = aPage;
                        String pxLinkedClassFrom = linkPage.getString("pxLinkedClassFrom");
                        String pxLinkedRefFrom = linkPage.getString("pxLinkedRefFrom");
                        ClassDefinition classDef = null;
                        if (!StringUtils.isBlank(pxLinkedClassFrom)) {
                            classDef = aDbImpl.getClassDef(pxLinkedClassFrom);
                            if (classDef != null && !classDef.isExcludedFromFTIndex())
                            {
                                addToQueue = true;
                            }
                        }
                        if (classDef == null && !StringUtils.isBlank(pxLinkedRefFrom))
                        {
                            try {
                                ClipboardPage workPage = aDbImpl.open(pxLinkedRefFrom, false);
                                if (workPage != null)
                                {
                                    classDef = aDbImpl.getClassDef(workPage.getClassName());
                                    if (classDef != null && !classDef.isExcludedFromFTIndex())
                                    {
                                        addToQueue = true;
                                    }
                                }
                            } catch (DatabaseException e)
                            {
                                // A failed open only logs, so the page can still be queued by a
                                // later case.
                                oLog.error(e);
                            }
                        }
                    }
                }
                // Link-Tag pages are queued whenever global indexing is on, and keep linkPage so
                // addToIndexerQueue can redirect the key to the tagged instance.
                if (CLASS_LINKTAG.equals(className)) {
                    linkPage = aPage;
                    addToQueue = true;
                }

				// Case 3
				// Check whether Data- index Is enabled
                boolean q = gDataIndexEnabled
                		&& dictionary.getClassInfo(CLASS_DATA).isAncestorOf(className)
                		&& !cd.isExcludedFromFTIndex();
                if (q)
                {
                    // A data instance qualifies only when its page class has a non-empty applet or
                    // applet harness in the dictionary, or the class is Data-Social-Tag.
                    if ((!"".equals(dictionary.getApplet(aPage.getClassName())) ||
                    		(!"".equals(dictionary.getAppletHarness(aPage.getClassName())) ||
                    				"Data-Social-Tag".equals(className)))) {
                        indexType = IndexType.DATA;
                        addToQueue = true;
                    }
                }

				// Case 4
				// Check whether Rule- index Is enabled
                boolean distributedIndexMode = PREngineProvider.getSearch().getSettings().isDistributedIndexMode();
                boolean isRule=false;
                if (gRuleIndexEnabled)
                {
                    if (dictionary.getClassInfo("Rule-").isAncestorOf(className)
                            && !cd.isExcludedFromFTIndex())
                    {
                        isRule=true;
                        // Rule pages get RULE but are queued only in distributed index mode;
                        // otherwise a rule reaches indexing only through the delete branch below
                        // or the event check.
                        indexType = IndexType.RULE;
						// Case 5
						// In Distributed Indexing mode the rule change is queued
                        if (distributedIndexMode)
                        {
                            addToQueue = true;
                        }

						// Case 6
						// Check if Distributed Search is on
                        boolean distributedSearchMode = PREngineProvider.getSearch().getSettings().isDistributedSearchMode();
                        // The condition reduces to "not both distributed index and distributed
                        // search mode". A deleted rule whose pyRuleSet contains '@' is then
                        // reported straight to the rule indexer, in addition to any queuing.
                        if (aIsDelete && (!distributedIndexMode || distributedIndexMode && !distributedSearchMode)) {
                            String pyRuleSet = aPage.getString(CLASSNAME_RULE);
                            if (pyRuleSet.indexOf('@') > -1) {
                                PREngineProvider.getSearch().getRuleIndexer().noteChange(aPage, aIsDelete);
                            }
                        }
                    }
                }
                String tempCEPPageLocation = aPage.getStringIfPresent(PRPROPERTY_CEPEVENT_CREATED);
                // Only when no indexing case matched does a page carrying pyCEPEventCreated get
                // queued. It is then marked onlyEventEval, so it goes to event evaluation and not
                // to indexing.
                if ((!addToQueue) && (tempCEPPageLocation!=null)) {
                        addToQueue = true;
                        onlyEventEval=true;
                }
                if (addToQueue) {
                    addToQueue = false;
                    addToIndexerQueue(aPage, aIsDelete, distributedIndexMode, onlyEventEval, linkPage, aDbImpl, indexType,aPerformIncrementalIndexing);
                    boolean distributedSearchMode = PREngineProvider.getSearch().getSettings().isDistributedSearchMode();
                    // Also queue the non-rule instance to the work indexer
                    if (distributedIndexMode && !distributedSearchMode && !isRule && !onlyEventEval) {
                        // Example: with distributed index on and distributed search off, a work
                        // page is routed twice. The first call, with distributedMode true, covers
                        // event evaluation and the incremental update. The second, with false,
                        // puts it on the work indexer queue. Rules and event-only pages take only
                        // the first call.
                        addToIndexerQueue(aPage, aIsDelete, false, onlyEventEval, linkPage, aDbImpl, indexType,aPerformIncrementalIndexing);
                    }
                }
            }
        }
    }

    /**
     * A false distributedMode always means the work indexer queue. A true one means event
     * evaluation when onlyEventEval is set or an event location is present, plus an incremental
     * update unless onlyEventEval, so one call can do both.
     */
    private void addToIndexerQueue(ClipboardPage aPage, boolean aIsDelete, boolean distributedMode, boolean onlyEventEval,
                                   ClipboardPage linkPage, DatabaseImpl aDbImpl, IndexType indexType, boolean aPerformIncrementalIndexing) {
        String tempCEPPageLocation = aPage.getStringIfPresent(PRPROPERTY_CEPEVENT_CREATED, true);
        boolean queueToWorkIndexer = !distributedMode;
        boolean queueToSystemEventEvaluation = !queueToWorkIndexer && (onlyEventEval ||
                                                                       (tempCEPPageLocation != null));
        boolean queueToIncrementalIndxer = !queueToWorkIndexer && !onlyEventEval ;

        String workKey = aPage.getString(PRPROPERTY_PZ_INSKEY, true);
        String className = aPage.getClassName();
        // The tenant hash is passed on only in a multi-tenant environment; otherwise it stays null
        // and populateCommonQueueMetaData writes no tenant id.
        String tenantID = ((IPRNode)PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment() ? aDbImpl.getThread().getRequestor().getTenantIDHash() : null;

        ClipboardPage eventPage = null;
        // The event page is found by the location stored on the saved page; it stays null if the
        // thread has no PublicAPI.
        if (tempCEPPageLocation != null){
            PublicAPI tools = aDbImpl.getThread().getPublicAPI();
            if (tools != null) {
                eventPage = tools.findPage(tempCEPPageLocation);
            }
        }

        // Event evaluation uses the page's own pzInsKey, so it must run before the link remapping
        // below replaces workKey.
        if(queueToSystemEventEvaluation){
            addToSystemEventQueue(eventPage, workKey, aDbImpl);
        }
        // For a Link-Tag page, pxLinkedRefTo becomes the key and the class is forced to
        // Data-Social-Tag with type DATA. For a Link-Attachment page, the owner's pxLinkedRefFrom
        // and pxLinkedClassFrom are used, and DATA is set only if that class is Data-Social-Tag,
        // in any letter case.
        if (linkPage != null) {
            workKey = CLASS_LINKTAG.equals(className) ? linkPage.getString("pxLinkedRefTo") :
                      linkPage.getString("pxLinkedRefFrom");
            className = CLASS_LINKTAG.equals(className) ? "Data-Social-Tag" :
                        linkPage.getString("pxLinkedClassFrom");
            if ("Data-Social-Tag".equalsIgnoreCase(className)) {
                indexType = IndexType.DATA;
            }
        }
        try {
            if(queueToWorkIndexer){
                // The work indexer item carries the onlyEventEval flag and the event page, which
                // may be null, so the agent can evaluate the event itself.
                ClipboardPage queuePage = aDbImpl.getThread().createPage("System-Work-Indexer", "");
                queuePage.putString(".pyOnlyEventEval", Boolean.toString(onlyEventEval));
                queuePage.getProperty("pzEvent").setValue(eventPage);
                populateCommonQueueMetaData(queuePage, workKey, aIsDelete,"Pega-RULES:SystemWorkIndexer",tenantID);
                ((IQueueManager)aDbImpl.getThread().getQueueManager()).enqueue(queuePage, false, false);
            } else if(queueToIncrementalIndxer && IncrementalIndexingHelper.getInstance().isEligibleForIncrementalIndexing(
							PREngineProvider.getExec().getSystemSettings(), aDbImpl.getThread(), aPage, className )){
             // Incrementally update the search index for an eligible instance
                PREngineProvider.getSearch().performIncrementalIndexUpdate(aPage, aIsDelete, indexType, workKey, className,
			                                                                  tenantID,aPerformIncrementalIndexing);

            }
        } catch (DatabaseException e) {
            // Queue failures are logged with the page's own class and key, and the save is not
            // interrupted.
            oLog.error("Unable to add instance of class " + className + " with pzInsKey " + aPage.getString(PRPROPERTY_PZ_INSKEY) + " to queue", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Stamps a found event with an id and times, and enqueues it for the event evaluation agent;
     * events without pxEventType are not queued.
     */
    private void addToSystemEventQueue(ClipboardPage aEventPage, String aWorkKey, DatabaseImpl aDbImpl){
        if(aEventPage != null){
            String eventType = aEventPage.getStringIfPresent("pxEventType", true);
            if (eventType != null) {
                debugLog( "EventProcessing(Debugging): Detected an event on Work Object :" + aWorkKey + ". The event type is "  + eventType );
                // The nanoTime suffix tells events apart, and the start and end times are both set
                // to the moment of queuing.
                aEventPage.putString("pxID", "Event - " + System.nanoTime());
                aEventPage.getProperty("pxEventStartDateTime").setValue(new Date() );
                aEventPage.getProperty("pxEventEndDateTime").setValue(new Date() );
                try {
                    ClipboardPage eventQueuePage = aDbImpl.getThread().createPage("System-Queue-Events", "");
                    eventQueuePage.putPage("pzEvent", aEventPage);
                    eventQueuePage.putString("pxIsDelete", "false");
                    eventQueuePage.putString("pyItemStatus", "Scheduled");
                    eventQueuePage.putString("pyAgentName", "Pega-EventProcessing:SystemEventEvaluation");
                    debugLog("EventProcessing(Debugging): The event is being queued to the event queue. Event page : " + eventQueuePage.getXML());
                    aDbImpl.getThread().getQueueManager().enqueue(eventQueuePage, false);
                } catch (DatabaseException e){
                    // A queuing failure is logged twice, as a warning with context and as an
                    // error, and is not rethrown.
                    oLog.warn("EventProcessing(Error): Unable to queue event to event queue, Error: " + e.getLocalizedMessage(),e);
                    oLog.error(e);
                }
            }
            // The event page is removed from the thread whether or not it was queued, so any later
            // lookup of that location within the thread finds nothing.
            aDbImpl.getThread().removePage(aEventPage);
        }
    }

    /**
     * Writes the fields every queue item shares; the delete flag is stored as the text "true" or
     * "false", and the status starts as Scheduled.
     */
    private void populateCommonQueueMetaData(ClipboardPage queuePage, String aWorkKey, boolean aIsDelete, String agentName, String tenantID){
            if(tenantID != null){
                queuePage.putString("pzTenantId", tenantID);
            }
            queuePage.putString(".pxIsDelete", Boolean.toString(aIsDelete));
            queuePage.putString(".pyItemStatus", "Scheduled");
            queuePage.putString(".pyAgentName", agentName);
            queuePage.putString(".pxWorkKey", aWorkKey);
    }

    /**
     * The debug message is written only when debug logging is enabled for this class.
     */
    private void debugLog(String msg){
        if(oLog.isDebugEnabled()){
            oLog.debug(msg);
        }
    }
}
