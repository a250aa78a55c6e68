/*
 * Feeds full-text search indexing from the incremental indexing queue, either by draining the
 * queue through a lightweight iterator or by handling one queued page at a time, and starts or
 * stops the pyFTSIncrementalIndexer queue processor to match search readiness. Each entry point
 * reads the node's pxProcess page, rejects a node whose status is Unknown, and then runs
 * validateIfIndexingCanProceed. That method checks the search capability, distributed mode, node
 * initialization, cluster readiness, cluster health and, below GREEN, write quorum per index type.
 * When allowed, the two performIndexing variants stamp the node's last indexing time. They then
 * turn each queue row into an IndexEntry and hand it to the indexer under the IndexDetails of the
 * row's class.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.management.api.IQueueProcessorManagementAPI;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.FTSIncrementalIndexingFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.EnqueueOperationBuilder;
import com.lanritec.belvarex.pub.context.EnqueueOperationConfig;
import com.lanritec.belvarex.pub.context.PRQueueException;
import com.lanritec.belvarex.pub.context.PRQueueIterator;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.belvarex.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.search.external.IndexerAgent;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.IndexHelper;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searchmanager.SearchManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.inject.Inject;

/**
 * Collaborators arrive through the injected constructor and are never reassigned in this class;
 * the two latches are the only other instance state and persist across calls on the same agent.
 */
public class DistributedIndexerAgent implements IndexerAgent
{

	private static final String VERSION  = ModuleVersion.register("$Id: DistributedIndexerAgent.java 203850 2016-07-18 05:22:54Z DevUserOne $");
	private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.DistributedIndexerAgent");
	//variables
	private SearchManager searchManager;
	private IndexAdmin indexAdmin;
	private FTSSettings ftssettings;
	private PegaIndexManager pegaIndexManager;
	private IndexHelper indexHelper;
	private PRExecProviderForModules execProvider;
	private SearchNodeStatus searchNodeStatus;
	private FTSDataModelCacheImpl dataCache;
	private CapabilityChecker capabilities;

	/**
	 * Guards the node initialization check; checkAndLog receives the condition as a lambda and
	 * uses these two messages for the passing and failing states.
	 */
	private final LoggingLatch ftsInitializationLatch = new LoggingLatch(oLog,
			"Full Text Search initialization has been completed, indexing can proceed from now.",
			"Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed.");
	
	/**
	 * Guards cluster readiness in the same way, and is consulted only after the initialization
	 * latch has passed.
	 */
	private final LoggingLatch ftsClusterStateLatch = new LoggingLatch(oLog,
			"Full Text Search cluster switched to the 'ready' state, indexing can proceed.",
			"Full text search cluster is not in 'ready' state. Possible reason(s): Initialization failed / master node not reachable.");
	

	@Inject
	public DistributedIndexerAgent(SearchManager searchManager,IndexAdmin indexAdmin, FTSSettings ftssettings,
									PegaIndexManager pegaIndexManager, IndexHelper indexHelper, 
									PRExecProviderForModules execProvider,SearchNodeStatus searchNodeStatus,FTSDataModelCacheImpl dataCache, CapabilityChecker capabilities)
	{
		this.searchManager = searchManager;
		this.indexAdmin = indexAdmin;
		this.ftssettings = ftssettings;
		this.pegaIndexManager = pegaIndexManager;
		this.indexHelper = indexHelper;
		this.execProvider = execProvider;		
		this.searchNodeStatus = searchNodeStatus;
		this.dataCache = dataCache;
		this.capabilities = capabilities;
	}
	
	
	@Override
	public void performIndexing()
	{
		// get the thread to perform the action.
		PRThread thread = getPRThread();
		// pxProcess supplies the node id, the node status and the admin page that the checks and
		// the timestamp update read.
		ClipboardPage pProcess =  thread.getPublicAPI().findPage("pxProcess");
		String currentHostId = pProcess.getString("pxSystemNodeID");
		//if node status is "Unknown", indexing should not proceed.
		if("Unknown".equalsIgnoreCase(pProcess.getProperty("pxSystemNodeStatus").getStringValue()))
			return;
		// forceErrorMessage is false here, so refusals are logged only when warnings are enabled.
		if(!validateIfIndexingCanProceed(currentHostId, false)){
			return;
		}
		//update the last indexing timestamp on this node
		updateLastIncrementalIndexingRuntimeOnClipboard(pProcess);		
		
		// Prepare the options with default parameters.
		StringMap options = new HashStringMap();
		options.putString("Remove", "true");
		PRQueueIterator queueIter = null;
		try{
			queueIter = thread.getQueueManager().lightWeightIterator("System-Queue-FTSIncrementalIndexer", "Pega-SearchEngine:FTSIncrementalIndexer", options);
		}
		catch(DatabaseException de)
		{
			// The database failure is logged and rethrown wrapped, so the caller sees the run fail
			// rather than an empty pass.
			oLog.error("Failed to get a queue iterator", de.getMessage());
			throw new FTSIncrementalIndexingFailedException("Incremental indexer encountered an error. Contact your BelvaRex and database administrators immediately.", de);
		}
		
		if(queueIter != null){
			populateIndexEntries(queueIter);
		}
	}

	@Override
	public void performIndexing(ClipboardPage aPage) {
		
		// get the thread to perform the action.
		PRThread thread = getPRThread();
		ClipboardPage pProcess =  thread.getPublicAPI().findPage("pxProcess");
		String currentHostId = pProcess.getString("pxSystemNodeID");
		//if node status is "Unknown" or indexing can't proceed, put the page back on the queue processor
		if("Unknown".equalsIgnoreCase(pProcess.getProperty("pxSystemNodeStatus").getStringValue())
				|| !validateIfIndexingCanProceed(currentHostId, false)){
			// When this node can't index, the page is written back to the dedicated queue
			// processor at once, with no lock and as a snapshot, rather than being dropped by this
			// call.
			EnqueueOperationConfig config = new EnqueueOperationBuilder()
					.withLockConfiguration(QueueProcessorLockConfiguration.getConfigForNoLock())
					.withSnapshot()
					.writeNow()
					.build();
			try {
				thread.getDedicatedQueueProcessor(QUEUEPROCESSOR_NAME).enqueue(aPage, config);			
			} catch (PRQueueException e) {
				// An enqueue failure is only logged and the method still returns, so in that case
				// this call neither requeues nor indexes the entry.
				oLog.error("Caught exception while re-adding incremenal indexing entry to the queue processor", e);
			}
			return;
		}
		//update the last indexing timestamp on this node
		updateLastIncrementalIndexingRuntimeOnClipboard(pProcess);
		
		if(aPage != null){
			populateIndexEntries(aPage);
		}
	}
	

	@Override
	public void manageIncrementalIndexer() {
		
		PRThread thread = getPRThread();
		ClipboardPage pProcess =  thread.getPublicAPI().findPage("pxProcess");
		String currentHostId = pProcess.getString("pxSystemNodeID");
		IQueueProcessorManagementAPI qpOperations = getPegaAPI(thread).getSystemOperationsProvider().getQueueProcessorManagementAPI();
		try {
			// The status is read first because it decides both whether refusals are forced
			// warnings and whether start or stop applies.
			String status = qpOperations.getQueueProcessorStatus(thread.getPublicAPI(), QUEUEPROCESSOR_NAME);
			
			// Passing true while the processor runs makes refusal messages forced warnings, since
			// that refusal leads to stopping it.
			if ("Unknown".equalsIgnoreCase(pProcess.getProperty("pxSystemNodeStatus").getStringValue()) || 
					!validateIfIndexingCanProceed(currentHostId, "Running".equals(status))) {
				// A refused node stops a running processor and leaves any other status alone; for
				// example, "Running" with a RED cluster stops it, while "Stopped" with a RED
				// cluster changes nothing.
				if ("Running".equals(status)) {
					qpOperations.stopQueueProcessor(thread.getPublicAPI(), QUEUEPROCESSOR_NAME);
					logMessage("Stopped Queue processor: " + QUEUEPROCESSOR_NAME, true);
				}
				return;
			}
			
			// An allowed node starts the processor for any status other than exactly "Running";
			// this comparison is case-sensitive, unlike the node status test.
			if (!"Running".equals(status)) {
				qpOperations.startQueueProcessor(thread.getPublicAPI(), QUEUEPROCESSOR_NAME);
				logMessage("Started Queue processor: " + QUEUEPROCESSOR_NAME, true);
			}
		} catch (QueueProcessorManagementOperationsException e) {
			// Management failures are logged and swallowed, so the processor keeps whatever state
			// it had.
			oLog.error("Exception while performing queue processor management operation", e);
		}
	}

	/**
	 * Returns on the first failed check; forceErrorMessage changes only how refusals are logged,
	 * never the result, and the cluster status call is reached only after both latches pass.
	 */
	private boolean validateIfIndexingCanProceed(String currentHostId, boolean forceErrorMessage) {
		
		// Without the data indexing capability the method refuses without logging anything.
		if (!capabilities.isActivated(SearchCapability.ES_INDEX_DATA)) {
			return false;
		}
		
		// If this is called without distributed mode, return.
		if(!ftssettings.isDistributedIndexMode()){
			logMessage("Distributed mode is not enabled for incremental indexing on node: " + currentHostId, forceErrorMessage);
			return false;
		}
		
		// The guard avoids building the message when debug logging is off.
		if(oLog.isDebugEnabled()){
			oLog.debug("Incremental indexing running on node: " + currentHostId);
		}
		
		if (!ftsInitializationLatch.checkAndLog(() -> searchNodeStatus.isFTSNodeInitializedWait())) {
			return false;
		}
		
		if (!ftsClusterStateLatch.checkAndLog(() -> searchManager.isReady())) {
			return false;
		}
		
		String clusterStatus = null;
		try {
			// Only FTSMasterNotAvailableException is handled here; it becomes a refusal with the
			// same text as the readiness latch.
			clusterStatus = searchManager.getClusterStatus();
		} catch (FTSMasterNotAvailableException e) {
			logMessage("Full text search cluster is not in 'ready' state. Possible reason(s): Initialization failed / master node not reachable.", forceErrorMessage);
			return false;
		}
		
		// A blank status is treated the same as RED.
		if (StringUtils.isBlank(clusterStatus) || "RED".equalsIgnoreCase(clusterStatus)) {
			logMessage("Full text search cluster health is in RED state. Possible reason(s): Shards are still initializing.", forceErrorMessage);
			return false;
		}
		
		// GREEN skips the per-index quorum checks; any other value, such as YELLOW, falls through
		// to them.
		if("GREEN".equalsIgnoreCase(clusterStatus)){
			return true;
		}
		
        // Every index type that is neither HELP nor CUSTOM must have write quorum; the loop
        // returns false on the first type that lacks it. The final return true is reached only
        // when all such types pass.
        for ( IndexType type : IndexType.values() ) 
        {
            if (IndexType.HELP != type && IndexType.CUSTOM != type )
            {
                if (!checkQuorumForIndex(type, forceErrorMessage)) {
                    return false;
                }
            }
        }
		
		return true;
	}

	/**
	 * Fails only when the capability is active, indexing is enabled for this type and the index
	 * admin reports no write quorum for the type's lower-case name; a type with indexing disabled
	 * always passes.
	 */
	private boolean checkQuorumForIndex(IndexType indexType, boolean forceErrorMessage) {
		
		if (capabilities.isActivated(SearchCapability.ES_INDEX_DATA) && 
				ftssettings.isIndexingEnabled(indexType) && 
				!indexAdmin.isQuorumAvailable(indexType.asLowerString())) {
			// The alert uses the asString form of the type, while the quorum lookup uses
			// asLowerString.
			IndexUtils.logAlert(indexType.asString());
			logMessage(String.format(" %s Indexing request failed. Possible cause: Quorum not met for writes to succeed. Action: Remove any offline nodes as index nodes", "Incremental"), forceErrorMessage);
			return false;
		}	
		return true;
	}

	/**
	 * Forced messages go through warnForced without consulting isWarnEnabled; all others are
	 * written only when warnings are enabled.
	 */
	private void logMessage(String message, boolean forceErrorMessage) {
		
		if (forceErrorMessage) {
			oLog.warnForced(message);
		} else if (oLog.isWarnEnabled()) {
			oLog.warn(message);
		}
	}

	/*
	 * This method is used to form the index entries from the clipboard page and set into the indexer.
	 */
	private void populateIndexEntries(PRQueueIterator queueIter)
	{
		// Entries are grouped per IndexDetails so each index gets one updateIndex call carrying
		// all of its entries.
		Map<IndexDetails, Set<IndexEntry>> entriesMap = new HashMap<IndexDetails, Set<IndexEntry>>();
		int count = 0;
		// Zero means no limit; otherwise the limit is checked after each row, so a limit of 100
		// stops the loop once the 101st entry has been collected.
		int maxRecordsToProcess = ftssettings.getQueueMaxRecords();
		// The loop ends when getNextClipboardPage returns null, which happens both at the end of
		// the queue and when fetching the next row throws.
		for(ClipboardPage cbpRow = queueIter.first(); cbpRow != null; cbpRow = getNextClipboardPage(queueIter))
		{
			// Queue rows carry the key in .pxWorkKey, while the single-page variant reads
			// .pzInsKey.
			String sInsKey = cbpRow.getString(".pxWorkKey");
			String sParameters = cbpRow.getString(".pxIsDelete");
			String sTenantId = ((PegaClipboardPage)cbpRow).getTenantId();
			if(!StringUtils.isBlank(sInsKey))
			{
				String sInsClass = getsInsClass(cbpRow, sInsKey);
				// The prefix test selects deletion for values such as "t" or "true", while "false"
				// or "N" take the update branch.
				if ("true".startsWith(sParameters))
				{
					boolean isDelete = true;
					IndexDetails indexDetails = indexHelper.getIndexDetails(sInsClass); 
					// A class without IndexDetails is skipped and does not count toward the limit.
					if (indexDetails != null) {
						// The tenant id fills two argument positions of the IndexEntry
						// constructor.
						IndexEntry entry = new IndexEntry(sInsKey, sTenantId, sInsClass, sTenantId, isDelete);

						// The set is created for the first entry of an index and reused for later
						// ones.
						if (!entriesMap.containsKey(indexDetails)) {
							Set<IndexEntry> tempEntries = new HashSet<IndexEntry>();
							entriesMap.put(indexDetails, tempEntries);
						}
						Set<IndexEntry> entries = entriesMap.get(indexDetails);
						entries.add(entry);
						count++;
					}
				}
				else
				{
					boolean isDelete = false;
					IndexDetails indexDetails = indexHelper.getIndexDetails(sInsClass); 
					if (indexDetails != null) {
						IndexEntry entry = new IndexEntry(sInsKey, sTenantId,sInsClass, sTenantId, isDelete);
						if (!entriesMap.containsKey(indexDetails)) {
							Set<IndexEntry> tempEntries = new HashSet<IndexEntry>();
							entriesMap.put(indexDetails, tempEntries);
						}
						Set<IndexEntry> entries = entriesMap.get(indexDetails);
						entries.add(entry);
						count++;
					}
				}
			}
			// Skipped rows still reach this check, but since count is unchanged for them they
			// never trigger the break.
			if (count > maxRecordsToProcess && maxRecordsToProcess != 0) {
				break;
			}
		}
		// Nothing is sent until the loop ends, and nothing at all if the queue yields no indexable
		// rows.
		for (Map.Entry<IndexDetails, Set<IndexEntry>> entrySet : entriesMap.entrySet()) {
			((IndexDelegatorInternal)pegaIndexManager.getIndexer()).updateIndex(entrySet.getKey(), entrySet.getValue());
		}
		
	}
	
	/**
	 * Applies the same key, delete and class rules as the queue variant, but sends each entry at
	 * once as a one-element set, returning early on a blank key or a class with no IndexDetails.
	 */
	private void populateIndexEntries(ClipboardPage page)
	{		
		String sInsKey = page.getString(".pzInsKey");
		String sParameters = page.getString(".pxIsDelete");
		String sTenantId = ((PegaClipboardPage)page).getTenantId();
		if(StringUtils.isBlank(sInsKey))
		{
			return;
		}
		String sInsClass = getsInsClass(page, sInsKey);
		if ("true".startsWith(sParameters))
		{
			boolean isDelete = true;
			IndexDetails indexDetails = indexHelper.getIndexDetails(sInsClass); 
			if (indexDetails == null) {
				return;
			}
			
			IndexEntry entry = new IndexEntry(sInsKey, sTenantId, sInsClass, sTenantId, isDelete);

			((IndexDelegatorInternal)pegaIndexManager.getIndexer()).updateIndex(indexDetails, Collections.singleton(entry));
		}
		else
		{
			boolean isDelete = false;
			IndexDetails indexDetails = indexHelper.getIndexDetails(sInsClass); 
			if (indexDetails == null) {
				return;
			}
			IndexEntry entry = new IndexEntry(sInsKey, sTenantId,sInsClass, sTenantId, isDelete);
			((IndexDelegatorInternal)pegaIndexManager.getIndexer()).updateIndex(indexDetails, Collections.singleton(entry));
		}
	}

	/**
	 * Prefers .pxWorkClass; when it is empty, the class is the first whitespace-separated token of
	 * the key, so "Work-Order W-42" gives "Work-Order". Both callers reject blank keys before
	 * calling this.
	 */
	private String getsInsClass(ClipboardPage cbpRow, String sInsKey) {
		String sInsClass = cbpRow.getString(".pxWorkClass");
		if(sInsClass.isEmpty()) {
			final StringTokenizer tempSt = new StringTokenizer(sInsKey);
			sInsClass = tempSt.nextToken();
		}
		return sInsClass;
	}	

	/**
	 * Any exception from next is logged, the message at error level and the stack at debug level,
	 * and becomes null, which ends the caller's loop.
	 */
	private ClipboardPage getNextClipboardPage(PRQueueIterator queueIter)
	{
		ClipboardPage cbpRow = null;
		
		try 
		{
			cbpRow = (ClipboardPage) queueIter.next();
		}
		catch(Exception ex) 
		{
			oLog.error("Failed to retrieve the next entry in the queue: ", ex.getMessage());
			oLog.debug("Error on retrieving the next queue entry.", ex);
			cbpRow = null;
		}
		return cbpRow;
	}

	/**
	 * Stamps pxAdminSystem.pyLastSystemIndex with the current time, taken as a timestamp string
	 * and parsed back into a Date by the same DateTimeUtils.
	 */
	private void updateLastIncrementalIndexingRuntimeOnClipboard(ClipboardPage pProcess)
	{
		ClipboardProperty cbpLastPulse = pProcess.getProperty("pxAdminSystem").getPageValue().getProperty("pyLastSystemIndex");
		
		DateTimeUtils dateUtil = execProvider.getDateTimeUtils();
		Date dtCurrent = dateUtil.parseDateTimeStamp(dateUtil.getCurrentTimeStamp());
		cbpLastPulse.setValue(dtCurrent);
	}
	
	/**
	 * Casts the thread's public API to PegaAPI to reach the system operations provider used for
	 * queue processor management.
	 */
	PegaAPI getPegaAPI(PRThread thread) {
		return ((PegaAPI)thread.getPublicAPI());
	}
	
	/**
	 * Every entry point obtains the current thread through this method.
	 */
	PRThread getPRThread() {
		return ThreadContainer.get();
	}
	
	/**
	 * Shared by the requeue in performIndexing(ClipboardPage) and by the start and stop logic in
	 * manageIncrementalIndexer.
	 */
	private static final String QUEUEPROCESSOR_NAME = "pyFTSIncrementalIndexer";
}
