/*
 * Brings a primary search index back in line with the database by rebuilding a throwaway copy and
 * comparing the two. syncIndex either queues a batch activity or calls _syncIndex directly.
 * _syncIndex then takes the single-permit semaphore and records a cluster log row. It fills a
 * temporary index with each database instance's key, update time, class and tenant, and scrolls
 * the primary index against it. Primary documents with no exact match are deleted from the primary
 * index, and exact matches are deleted from the temporary index. Whatever is left in the temporary
 * index is reindexed through the incremental indexer. The semaphore, the volatile cancel flag,
 * syncStatus and uuid are shared by every phase of one run and are reset or cleaned up in the
 * finally block of _syncIndex.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.search.nextgen.CancelledException;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.priv.search.nextgen.FTSIndexRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSIndexRequestInProgressException;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.belvarex.priv.search.nextgen.IndexMode;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestBuilder;
import com.lanritec.belvarex.priv.search.nextgen.RequestStatus;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.StringField;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.LogClusterTableDAO;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.searcher.ScrollResult;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;

/**
 * Allows one sync per instance at a time; the permit in syncAvailable marks a running sync, and
 * cancel, waitTillCompletion and the scan loops all coordinate through it and syncCancelled.
 */
class SyncIndexer {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(
			"PegaSearch.Indexer.AbstractIndexer");
	private static final LogHelper oLogCallStack = new LogHelper(
			"PegaSearch.Indexer.CallStack");
	/**
	 * Set to a fresh random value at the start of each run; getTempIndexName appends it, so the
	 * temporary index name is only meaningful once a run has set it.
	 */
	private UUID uuid;

	private static final String ACTIVITY_CLASS = "Pega-Search";
	/**
	 * Batch activity that syncIndex queues, together with the caller's parameters, when it is
	 * asked to run asynchronously.
	 */
	private static final String ACTIVITY_NAME_SYNC = "pzFTSSyncIndexingCoordinator";

	/**
	 * One permit; _syncIndex holds it for the whole run, cancel probes it to see whether a run is
	 * active, and waitTillCompletion blocks on it.
	 */
	private Semaphore syncAvailable;
	/**
	 * Polled once per scroll page and once per instance added to the temporary index; set by
	 * cancel only while a run holds the permit, and cleared again in the finally block of
	 * _syncIndex.
	 */
	private volatile boolean syncCancelled;
	/**
	 * Progress and outcome of the most recent run; getSyncRequestStatus copies it out and the
	 * finally block of _syncIndex writes it to the cluster log row.
	 */
	private BatchStatus syncStatus;
	private IndexExecutorDBHelper dbHelper;
	private IndexExecutorClusterHelper clusterHelper;
	private IndexAdmin indexAdmin;
	private Searcher searcher;
	private BulkIndexProvider bulkIndexProvider;
	private IncrementalIndexer incrementalIndexer;
	private IndexExecutor indexer;
	private FTSSettings ftsSettings;
	private SearchClusterAdminInternal searchClusterAdmin;

	public SyncIndexer(IndexExecutorDBHelper dbHelper, FTSSettings ftsSetting,
			IndexAdmin indexAdmin, IndexExecutorClusterHelper clusterHelper,
			BulkIndexProvider bulkIndexProvider, Searcher searcher,
			SearchClusterAdminInternal searchClusterAdmin,
			IncrementalIndexer incrementalIndexer, IndexExecutor indexer) {
		this.indexAdmin = indexAdmin;
		this.dbHelper = dbHelper;
		this.clusterHelper = clusterHelper;
		this.bulkIndexProvider = bulkIndexProvider;
		this.searcher = searcher;
		this.incrementalIndexer = incrementalIndexer;
		this.indexer = indexer;
		this.ftsSettings = ftsSetting;
		this.searchClusterAdmin = searchClusterAdmin;
		this.syncStatus = new BatchStatus();
		this.syncAvailable = new Semaphore(1);
	}

	public void syncIndex(boolean async, ParameterPage params) {
		if (oLogCallStack.isDebugEnabled()) {
			oLogCallStack
					.debug("CallStack: SyncIndexer.syncIndex(async = %b, params) called",
							async);
		}
		// A false result from initialize is treated as another sync owning the status, so the
		// request is refused before anything is queued or run.
		if (!syncStatus.initialize(RequestStatus.State.READY)) {
			throw new FTSIndexRequestInProgressException(
					"[Track: '%s'] A sync operation is currently in progress by this instance.");
		}
		PRThread thread = getPRThread();
		PRRequestor requestor = thread.getRequestor();
		// The asynchronous path only queues the activity and returns; any Throwable from queueing
		// goes through IndexUtils.rethrow. The synchronous path runs the whole sync on the calling
		// thread.
		if (async) {
			try {
				requestor.queueBatchActivity(ACTIVITY_CLASS,
						ACTIVITY_NAME_SYNC, params);
			} catch (Throwable t) {
				IndexUtils.rethrow(t);
			}
		} else {
			_syncIndex(params);
		}
	}

	public void _syncIndex(final ParameterPage paramPage) {
		if (oLogCallStack.isDebugEnabled()) {
			oLogCallStack
					.debug("CallStack: SyncIndexer._syncIndex(params) called");
		}
		// Non-blocking, so a second concurrent call logs a warning and returns at once without
		// changing syncStatus.
		if (!syncAvailable.tryAcquire()) {
			oLog.warnForced("[Track: '%s'] A sync operation is currently in progress by this instance.");
			return;
		}
		PRThread thread = getPRThread();
		// The helper is read with get, while mode and class list are read with getParameterValue,
		// so callers must store them the same way.
		IndexDetailsHelper indexHelper = (IndexDetailsHelper) paramPage
				.get("indexdetails_helper");
		IndexMode mode = (IndexMode) paramPage
				.getParameterValue("indexing_mode");
		List<String> classes = (List<String>) paramPage
				.getParameterValue("indexing_classes");
		ClipboardPage statusPage = null;
		// A batch indexing run on the same index anywhere in the cluster takes precedence; in that
		// case the else branch only logs and gives back the permit.
		boolean isIndexingInProgress = clusterHelper
				.isBatchInProgressForIndex(thread, indexHelper);

		if (!isIndexingInProgress) {
			Optional<ClipboardPage> maybeStatusPage = getLogClusterTableDAOInstance()
					.addIndexingLogIfIsNotAlreadyInProgress(mode, classes,
							dbHelper.getDataProvider(), thread,
							indexHelper.getIndexName(), true);
			// An empty Optional means the log table already records an indexing run for this
			// index. The permit is released before returning so that waitTillCompletion does not
			// hang.
			if (!maybeStatusPage.isPresent()) {
				syncAvailable.release();
				return;
			}
			statusPage = maybeStatusPage.get();
			syncStatus.setState(RequestStatus.State.RUNNING);
			try {
				// A new UUID per run makes the temporary index name unique; for index "work" the
				// name becomes "tempwork" followed by the UUID text.
				uuid = UUID.randomUUID();
				boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
				// The order is required. The temporary index must be complete before the
				// comparison, and the comparison must prune unchanged entries from it before
				// processTheDelta, or every instance would be reindexed.
				buildTemporaryIndex(mode, classes, isMT, indexHelper);
				refreshTempIndexWithEntriesToBeModified(isMT, indexHelper);
				processTheDelta(isMT, indexHelper);
				if (mode == IndexMode.ALL) {
					indexDummyDocument(indexHelper);
				}
				syncStatus.setState(RequestStatus.State.COMPLETED);
			} catch (CancelledException e) {
				String message = "Sync Request on index "
						+ indexHelper.getIndexName() + " has been cancelled";
				syncStatus.setStatus(RequestStatus.State.CANCELLED, message);
				oLog.debug(message, e);
			} catch (Throwable t) {
				oLog.error("Caught exception while performing sync on index", t);
				if (StringUtils.isBlank(t.getMessage())) {
					syncStatus
							.setStatus(
									RequestStatus.State.FAILED,
									"An exception occurred while sync on "
											+ indexHelper.getIndexName()
											+ " index. Please check the logs for exception trace");
				} else {
					syncStatus.setStatus(RequestStatus.State.FAILED,
							t.getMessage());
				}
				cancel(false, indexHelper);
				IndexUtils.rethrow(t);
			} finally {
				// Runs on every outcome: the log row is updated from syncStatus, and the temporary
				// index is deleted, with a failed delete only logged. The permit is released, and
				// the cancel flag is cleared under the object lock so the next run starts
				// uncancelled.
				getLogClusterTableDAOInstance().updateIndexingLog(
						IndexUtils.populateStatusPage(syncStatus, statusPage,
								thread), thread);
				try {
					indexAdmin.deleteIndex(getTempIndexName(indexHelper));
				} catch (Exception e) {
					oLog.error("Unable to delete temporary index created during sync",
							e);
				}
				syncAvailable.release();
				synchronized (this) {
					syncCancelled = false;
				}
			}
		} else {
			oLog.warnForced("[Track: '%s'] A batch indexing request is currently in progress by this instance.");
			syncAvailable.release();
		}
	}

	private boolean checkIsInternalClass(PRThread thread, PegaIndexerImpl.InstanceType ci)
			throws NonexistentTableException {
		// Starts as true, so a DatabaseException other than NonexistentTableException leaves the
		// class treated as internal after a warning. NonexistentTableException is rethrown so that
		// the caller skips the class.
		boolean isInternalClass = true;
		try {
			isInternalClass = !dbHelper.isClassMappedToExternalTable(
					ci.className, thread);
		} catch (NonexistentTableException nte) {
			throw nte;
		} catch (DatabaseException de) {
			oLog.warnForced(
					de,
					"Failed to determine if the class [%s] is mapped to an external table.",
					ci.className);
		}
		return isInternalClass;
	}

	private void buildTemporaryIndex(IndexMode mode, List<String> classes,
			boolean isMT, IndexDetailsHelper indexHelper) {
		try {
			// The fields are stored and not analyzed, so the term filters in
			// prepareTempSearchContent compare key and update time as exact strings.
			IndexRequestBuilder holder = new IndexRequestBuilder(
					getTempIndexName(indexHelper))
					.addField(
							new StringField("pxUpdateDateTime")
									.analyzeField(false).storeField(true))
					.addField(
							new StringField("pzInsKey").analyzeField(false)
									.storeField(true))
					.addField(
							new StringField("pxObjClass").analyzeField(false)
									.storeField(true));
			// The tenant field exists only in multi-tenant systems, matching the documents
			// addToBulkRequest builds.
			if (isMT) {
				holder.addField(new StringField("_tenantid")
						.analyzeField(false).storeField(true));
			}
			holder.getIndexContent()
					.setNumberOfReplicas(
							IndexUtils.getReplicaCount(ftsSettings, indexAdmin,
									searchClusterAdmin));
			// The temporary index is created with the same replica count logic as other indexes,
			// and is then filled. Any exception is logged and rethrown to _syncIndex.
			indexAdmin.createIndex(getTempIndexName(indexHelper),
					holder.getIndexContent());
			populateTemporaryIndex(mode, classes, indexHelper);
		} catch (Exception e) {
			oLog.error("Error while creating temporary index during Sync Process "
					+ e);
			throw e;
		}
	}

	private void refreshTempIndexWithEntriesToBeModified(boolean isMT,
			IndexDetailsHelper indexHelper) throws CancelledException {
		// Reads key, update time and (in multi-tenant systems) tenant from every document of the
		// primary index, 1000 per scroll page.
		SearchContent content = new SearchContent();
		content.addField("pzInsKey");
		content.addField("pxUpdateDateTime");
		if (isMT) {
			content.addField("_tenantid");
		}
		content.setMatchAllQuery(true);
		content.setIndexName(indexHelper.getIndexName());
		BulkIndexer bulkIndexer = getBulkIndexerForScanningThroughPrimaryIndices();
		String scrollID = null;
		ScrollResult scrollResult = null;
		String pzInsKey = "";
		String tenantId = "";
		// One search object is reused for every lookup against the temporary index; only one hit
		// is needed to know whether a match exists.
		SearchContent tempSearchcontent = new SearchContent();
		tempSearchcontent.addField("pzInsKey");
		tempSearchcontent.setIndexName(getTempIndexName(indexHelper));
		tempSearchcontent.setMaxHits(1);
		try {
			do {
				// Cancellation is checked once per page, so a cancel takes effect after at most
				// one page of 1000 documents.
				if (syncCancelled) {
					throw new CancelledException();
				} else {
					scrollResult = searcher.scroll(content, scrollID, 1000);
					scrollID = scrollResult.getScrollId();
					for (SearchResult result : scrollResult.getSearchResults()) {
						pzInsKey = result.getResults().getString("pzInsKey");
						tenantId = result.getResults().getString("_tenantid");
						String updatedatetime = result.getResults().getString(
								"pxUpdateDateTime");

						// Documents lacking an update time or key, or a tenant in multi-tenant
						// systems, are skipped: they stay in the primary index and are not
						// compared.
						if (StringUtils.isBlank(updatedatetime)
								|| StringUtils.isBlank(pzInsKey)
								|| (isMT && StringUtils.isBlank(tenantId))) {
							continue;
						}
						// No exact match in the temporary index means the instance is gone from
						// the database or has a different update time. Either way it is deleted
						// from the primary index. A changed instance is still in the temporary
						// index and is written back by processTheDelta.
						if (searcher
								.search(prepareTempSearchContent(
										tempSearchcontent, pzInsKey,
										updatedatetime, tenantId, isMT))
								.isEmpty()) {
							bulkIndexer
									.addToBulkRequest(new IndexContent(null,
											indexHelper.getIndexName(),
											IndexUtils.getDocId(pzInsKey,
													tenantId, isMT), true,
											false)); // delete the document from
													// primary index
						} else {
							// An exact key and update time match means the instance is unchanged,
							// so it is removed from the temporary index and will not be reindexed.
							bulkIndexer
									.addToBulkRequest(new IndexContent(null,
											getTempIndexName(indexHelper),
											IndexUtils.getDocId(pzInsKey,
													tenantId, isMT), true,
											false));// delete the document from
													// temp
						}
					}
					// Deletions are flushed once per page, before the next scroll call.
					bulkIndexer.processBulkRequest();
				}
			} while (scrollResult.hasMoreResults());
		} catch (CancelledException ce) {
			throw ce;
		} catch (Throwable t) {
			oLog.error("Exception occured while syncing the instance :"
					+ pzInsKey + " with tenant Id : " + (isMT ? tenantId : ""));
			throw t;
		}
		// Both indexes are refreshed so that processTheDelta's scan of the temporary index sees
		// the deletions made here.
		indexAdmin.refreshIndex(indexHelper.getIndexName());
		indexAdmin.refreshIndex(getTempIndexName(indexHelper));
	}

	private SearchContent prepareTempSearchContent(
			SearchContent tempSearchContent, String pzInsKey,
			String updatedatetime, String tenantId, boolean isMT) {
		// The same search object is reused for each record, so the previous record's filters must
		// be cleared before new ones are added.
		tempSearchContent.removeAllFilters(); // just remove previous filters
		// add new filters
		List<String> pzInskey = new ArrayList<>();
		List<String> pxUpdateDateTime = new ArrayList<>();
		List<String> pztenantId = new ArrayList<>();
		pzInskey.add(pzInsKey);
		pxUpdateDateTime.add(updatedatetime);
		pztenantId.add(tenantId);

		final SearchFilter filter1 = new SearchFilter("pzInsKey",
				SearchFilter.FilterType.EQUALS, pzInskey, "A", false);
		final SearchFilter filter2 = new SearchFilter("pxUpdateDateTime",
				SearchFilter.FilterType.EQUALS, pxUpdateDateTime, "B", false);
		filter1.setTermQuery(true);
		filter2.setTermQuery(true);
		tempSearchContent.addFilter(filter1);
		tempSearchContent.addFilter(filter2);
		tempSearchContent.setFilterLogic("A AND B");

		// In multi-tenant systems a temporary document matches when its tenant equals the primary
		// one (C) or is missing (D). For example, a primary document with key K, time T and tenant
		// X matches a temporary document with K, T and no tenant.
		if (isMT) {
			final SearchFilter filter3 = new SearchFilter("_tenantid",
					SearchFilter.FilterType.EQUALS, pztenantId, "C", false);
			final SearchFilter filter4 = new SearchFilter("_tenantid",
					SearchFilter.FilterType.IS_NULL, pztenantId, "D", false);
			filter3.setTermQuery(true);
			filter4.setTermQuery(true);
			tempSearchContent.addFilter(filter3);
			tempSearchContent.addFilter(filter4);
			tempSearchContent.addToFilterLogic("(C OR D)");
		}
		return tempSearchContent;
	}

	private void processTheDelta(boolean isMT, IndexDetailsHelper indexHelper)
			throws CancelledException {
		// Scans what is left of the temporary index, which after the comparison holds only
		// instances that are new or changed relative to the primary index.
		SearchContent content = new SearchContent();
		content.addField("pzInsKey");
		content.addField("pxObjClass");
		if (isMT) {
			content.addField("_tenantid");
		}
		content.setMatchAllQuery(true);
		content.setIndexName(getTempIndexName(indexHelper));

		ScrollResult scrollResult = null;
		Set<IndexEntry> indexEntries = new HashSet<>();
		String scrollID = null;
		try {
			do {
				if (syncCancelled) {
					throw new CancelledException();
				} else {
					scrollResult = searcher.scroll(content, scrollID, 200);
					scrollID = scrollResult.getScrollId();
					for (SearchResult result : scrollResult.getSearchResults()) {
						String pzInsKey = result.getResults().getString(
								"pzInsKey");
						String tenantId = isMT ? result.getResults()
								.getString("_tenantid") : null;
						String className = result.getResults().getString(
								"pxObjClass");
						// The tenant id fills two constructor arguments and is null outside
						// multi-tenant systems.
						indexEntries.add(new IndexEntry(pzInsKey, tenantId,
								className, tenantId, false));
					}

					// The size is checked only after a whole page of 200, so batches are flushed
					// once they exceed 200. For example, the first page's 200 entries wait, and
					// after the second page up to 400 are sent together.
					if (indexEntries.size() > 200) {
						incrementalIndexer.updateIndex(indexEntries, true,
								indexHelper);
						indexEntries.clear();
					}
				}
			} while (scrollResult.hasMoreResults());

			// Sends the remainder that never crossed the threshold, including the case where the
			// whole scan yielded 200 or fewer entries.
			if (!indexEntries.isEmpty()) {
				incrementalIndexer.updateIndex(indexEntries, true, indexHelper);
				indexEntries.clear();
			}
		} catch (CancelledException ce) {
			throw ce;
		} catch (Throwable t) {
			oLog.error("Exception occured while processing the instances to be synced");
			throw t;
		}
	}

	private String getTempIndexName(IndexDetailsHelper indexHelper) {
		// Depends on uuid from the current run, so populate, compare, delta and the final delete
		// all address the same index.
		return "temp" + indexHelper.getIndexName() + uuid;
	}

	/**
	 * This method returns status of a sync request. If no previous sync indexing
	 * request has been submitted, this is same as the default (empty) status.
	 * 
	 * @return status of sync indexing request
	 */
	public RequestStatus getSyncRequestStatus() {
		// Returns a new snapshot object built from syncStatus's current values, so callers see the
		// state at the moment of the call.
		return new RequestStatus(syncStatus.getState(),
				syncStatus.getSuccessCount(), syncStatus.getFailureCount(),
				syncStatus.getEstimatedCount(), syncStatus.getMessages());
	}

	/**
	 * Fills the temporary index with the instances of the classes to be synced.
	 */
	private void populateTemporaryIndex(IndexMode mode, List<String> classes,
			IndexDetailsHelper indexHelper) {
		PRThread thread = getPRThread();
		PRRequestor requestor = thread.getRequestor();
		long startTime = System.currentTimeMillis();
		if (oLog.isDebugEnabled()) {
			oLog.debug("Sync (Driver) Requestor [%s], Begin Time [%s]",
					requestor.getId(), new Date());
		}
		// The requestor is told not to ignore the database byte governor while instances are read
		// for the temporary index.
		if (requestor != null) {
			requestor.setIgnoreDBByteGovernor(false);
		}
		try {
			boolean isMT = IndexUtils.isMultiTenantEnvironment(thread);
			// The class list is grouped by tenant id; processClassInstances sets the tenant
			// context for each non-null key.
			Map<String, List<PegaIndexerImpl.InstanceType>> allClasses = dbHelper
					.getClassTypes(indexHelper.getIndexName(),
							indexHelper.getBaseClassName(), isMT, thread);
			processClassInstances(mode, classes, thread, isMT, allClasses,
					indexHelper);
		} catch (CancelledException ce) {
			String message = "Sync Batch (Driver) has been cancelled.";
			oLog.warn(message);
			syncStatus.setStatus(RequestStatus.State.CANCELLED, message);
			oLog.debug("Error trace: ", ce);
		} catch (FTSException ee) {
			oLog.error("Indexing request failed. Please contact your system administrator.");
			syncStatus
					.setStatus(RequestStatus.State.FAILED,
							"Indexing request failed. Please contact your system administrator.");
			cancel(false, indexHelper);
			oLog.debug("Error trace: ", ee);
		} catch (Throwable t) {
			oLog.error("Caught exception while performing sync index", t);
			if (StringUtils.isBlank(t.getMessage())) {
				syncStatus
						.setStatus(
								RequestStatus.State.FAILED,
								"An exception occurred while performing sync of "
										+ indexHelper.getIndexName()
										+ " index. Please check the logs for exception trace");
			} else {
				syncStatus.setStatus(RequestStatus.State.FAILED,
						t.getMessage());
			}
			IndexUtils.rethrow(t);
		}
		// The temporary index is refreshed and optimized only when this phase did not record a
		// failure or cancellation.
		if (!syncStatus.isFailedOrCancelled()) {
			String indexName = getTempIndexName(indexHelper);
			if (oLog.isDebugEnabled()) {
				oLog.debug("Refreshing index [%s]", indexName);
			}
			indexAdmin.refreshIndex(indexName);

			if (oLog.isDebugEnabled()) {
				oLog.debug("Optimizing index [%s]", indexName);
			}
			indexAdmin.optimizeIndex(indexName);
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("Sync (Driver) End Time [%s], Time Taken (ms) [%s]",
					new Date(), (System.currentTimeMillis() - startTime));
		}
	}

	private void processClassInstances(IndexMode mode, List<String> classes,
			PRThread thread, boolean isMT,
			Map<String, List<PegaIndexerImpl.InstanceType>> allClasses,
			IndexDetailsHelper indexHelper) throws CancelledException,
			InterruptedException {
		for (Map.Entry<String, List<PegaIndexerImpl.InstanceType>> entry : allClasses.entrySet()) {
			String tenantId = entry.getKey();
			// The tenant context is reset in finally, so neither the next tenant nor the caller
			// inherits it, even when processing throws.
			try {
				if (tenantId != null) {
					dbHelper.setTenantContext(tenantId, thread);
				}
				processClassInstSkip(mode, classes, thread, isMT, entry,
						indexHelper);
			} finally {
				if (tenantId != null) {
					dbHelper.resetTenantContext(thread);
				}
			}
		}
	}

	private void processClassInstSkip(IndexMode mode, List<String> classes,
			PRThread thread, boolean isMT,
			Map.Entry<String, List<PegaIndexerImpl.InstanceType>> entry,
			IndexDetailsHelper indexHelper) throws InterruptedException,
			CancelledException {
		for (PegaIndexerImpl.InstanceType instanceType : entry.getValue()) {
			// A class is skipped when it falls outside the mode and class list, when the helper
			// excludes it, or when it maps to an external table or a table that does not exist.
			if (!IndexUtils.processClass(mode, classes, instanceType.className)) {
				// skip this class.
				continue;
			}
			if (indexHelper.skipThisClass(instanceType.className, thread)) {
				continue;
			}
			try {
				if (!checkIsInternalClass(thread, instanceType)) {
					continue;
				}
			} catch (NonexistentTableException e) {
				continue;
			}
			processClass(instanceType, isMT, thread, indexHelper);
			// Touches the requestor's last-access time after each class, so a long sync keeps
			// marking the requestor as active between classes.
			updateLastAccess(thread);
		}
	}

	/**
	 * Used by processClass to read the tenant from a page, falling back to the class entry's
	 * tenant when this returns null.
	 */
	String getTenantId(ClipboardPage clipPage) {
		return IndexUtils.getTenantId(clipPage);
	}

	/**
	 * Process instances of a class
	 * 
	 * @throws CancelledException
	 */
	private void processClass(PegaIndexerImpl.InstanceType ci, boolean isMT, PRThread thread,
			IndexDetailsHelper indexHelper) throws CancelledException {

		// Reads candidate instances of one class from the database and adds them to the temporary
		// index through a bulk indexer with size 100. Rows without pzInsKey or excluded by the
		// helper are skipped. A DatabaseException only logs and skips the rest of this class.
		// Master-unavailable and request-failed errors mark the run FAILED, set the cancel flag
		// and rethrow. The packager is closed on every path.
		ResultIteratorResultPackager packager = null;
		try {
			packager = dbHelper.getCandidatesForInternal(ci, isMT, thread);
			if (packager == null) {
				return;
			}
			BulkIndexer bulkIndexer = getBulkIndexerForTempIndexCreation();

			ResultPageIterator it = packager.getResultIter();
			while (it.hasNext()) {
				ClipboardPage page = (ClipboardPage) it.next();
				String pzInsKey = page.getStringIfPresent("pzInsKey");
				if (pzInsKey == null) {
					continue;
				}
				if (indexHelper.skipInstance(page, thread)) {
					continue;
				}
				String tenantId = null;
				if (isMT) {
					tenantId = getTenantId(page);
					tenantId = ((tenantId != null) ? tenantId : ci.tenantId);
				}
				addToBulkRequest(isMT, thread, bulkIndexer, page, pzInsKey,
						tenantId, indexHelper);
			}
			// Flushes whatever is still queued after the last row of this class.
			bulkIndexer.processBulkRequest();
		} catch (DatabaseException de) {
			oLog.warnForced(
					de,
					"Error on reading the next instance for class [%s]. Skipping instances of this class.",
					ci.className);
		} catch (FTSMasterNotAvailableException ie) {
			oLog.error("Sync indexing request failed. Possible cause: Master node is not reachable.");
			syncStatus
					.setStatus(RequestStatus.State.FAILED,
							"Sync indexing request failed. Possible cause: Master node is not reachable.");
			cancel(false, indexHelper);
			oLog.debug("Error trace: ", ie);
			throw ie;
		} catch (FTSIndexRequestFailedException rfe) {
			oLog.error("Sync request failed. Please contact your system administrator.");
			syncStatus.setStatus(RequestStatus.State.FAILED,
					"Sync request failed. Please contact your system administrator.");
			cancel(false, indexHelper);
			oLog.debug("Error trace: ", rfe);
			throw rfe;
		} finally {
			try {
				if (packager != null) {
					packager.close();
				}
			} catch (DatabaseException dex) {
				oLog.warnForced(
						"Error on closing packager for class: " + ci.className,
						dex);
			}
		}
	}

	/**
	 * Used for writing the temporary index, with a bulk size of 100.
	 */
	BulkIndexer getBulkIndexerForTempIndexCreation() {
		return bulkIndexProvider.createInstance(100, false);
	}

	/**
	 * Used for the deletions made while scanning the primary index, with a bulk size of 1000; it
	 * matches that scan's page size.
	 */
	BulkIndexer getBulkIndexerForScanningThroughPrimaryIndices() {
		return bulkIndexProvider.createInstance(1000, false);
	}

	private void addToBulkRequest(boolean isMT, PRThread thread,
			BulkIndexer bulkIndexer, ClipboardPage page, String pzInsKey,
			String tenantId, IndexDetailsHelper indexHelper)
			throws CancelledException, DatabaseException {
		// Checked per instance, so cancellation can stop the temporary index population in the
		// middle of a class.
		if (syncCancelled) {
			throw new CancelledException();
		}
		try {
			JSONObject json = indexHelper.getDocument().getDocument(page,
					thread, true, null);

			// This is needed only when this is a MultiTenantEnvironment
			if (isMT && !StringUtils.isBlank(tenantId)) {
				json.put("_tenantid", tenantId);
			}

			// Get the document id and update the index content
			String docId = IndexUtils.getDocId(pzInsKey, tenantId, isMT);
			IndexContent content = new IndexContent(json,
					getTempIndexName(indexHelper), docId);
			bulkIndexer.addToBulkRequest(content);
		} catch (IOException e) {
			oLog.warnForced(
					e,
					"[Track: '%s'] Failed to index instance with key [%s]",
					"", pzInsKey);
		}
	}

	/**
	 * This method returns only if the current running sync (if any) operation (on
	 * this search provider instance) has completed.
	 * 
	 * @throws InterruptedException
	 */
	public void waitTillCompletion() throws InterruptedException {
		// Blocks until no run holds the permit, then gives it back at once. A new run may start
		// right after this returns.
		syncAvailable.acquire();
		syncAvailable.release();
	}

	/**
	 * This method returns once the current running sync (if any) operation (on
	 * this search provider instance) has completed, or, if allowWaitTimeOut is
	 * set, after at most 15 minutes.
	 *
	 * @throws InterruptedException
	 */
	public void waitTillCompletion(boolean allowWaitTimeOut)
			throws InterruptedException {
		if (allowWaitTimeOut) {
			// After the 15-minute timeout the method returns normally without the permit; it
			// releases only a permit it actually acquired.
			if (syncAvailable.tryAcquire(15, TimeUnit.MINUTES)) {
				syncAvailable.release();
			}
		} else {
			waitTillCompletion();
		}
	}

	/**
	 * This method for cancelling the sync request
	 */
	public void cancel(boolean triggerRemoteCancelJob,
			IndexDetailsHelper indexHelper) {
		if (oLogCallStack.isDebugEnabled()) {
			oLogCallStack
					.debug("CallStack: SyncIndexer.cancel(triggerRemoteCancelJob = %b, indexHelper) called",
							triggerRemoteCancelJob);
		}
		// A free permit means no local run is active, so nothing is flagged; only then is the
		// remote cancel job triggered, if requested. A held permit means a run is active, so the
		// flag is set and the next poll makes that run throw CancelledException.
		boolean acquired = syncAvailable.tryAcquire();
		try {
			if (!acquired) {
				synchronized (this) {
					syncCancelled = true;
				}
			}
		} finally {
			PRThread thread = getPRThread();
			if (acquired) {
				syncAvailable.release();
				if (triggerRemoteCancelJob) {
					clusterHelper.checkRemoteNodeAndCancel(thread, indexHelper,
							true);
				}
			}
		}
	}

	/**
	 * Deletes the dummy document from the index and indexes it again.
	 */
	private void indexDummyDocument(IndexDetailsHelper indexHelper) {
		Map<String, String> map = new HashMap<String, String>();
		// Existing dummy documents are removed by their exact raw key before a fresh one is
		// indexed, so repeated full syncs do not stack copies.
		map.put("pzInsKey.raw", "dummyindexasqwertyuiopasdf");
		String indexName = indexHelper.getIndexName();
		try {
			indexer.deleteDocuments(Arrays.asList(map),
					indexHelper.getIndexName());
			JSONObject jsonObject = indexHelper.getDocument()
					.getDummyDocument();
			// A null document id leaves the id choice to the indexer. Any failure here is only
			// logged and does not change the sync's outcome.
			IndexContent content = new IndexContent(jsonObject, indexName, null);
			indexer.index(content);
		} catch (Exception e) {
			oLog.warnForced(e,
					"Failed to index dummy document for Index Type [%s]",
					indexName);
		}
	}

	/**
	 * These package-private accessors are the only way the sync code reaches the thread container,
	 * the log DAO and the clipboard page factory.
	 */
	PRThread getPRThread() {
		return ThreadContainer.get();
	}

	LogClusterTableDAO getLogClusterTableDAOInstance() {
		return LogClusterTableDAO.get();
	}

	ClipboardPage getClipboardPageInstance() {
		return ClipboardPageFactory.acquire();
	}

	void updateLastAccess(PRThread thread) {

		// Called once per processed class from processClassInstSkip.
		IndexUtils.updateLastAccess(thread.getRequestor());

	}
}
