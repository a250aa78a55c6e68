package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiveValidator;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.SearchHelper;
import com.lanritec.platform.datastoreexecutor.internal.PageUtils;
import com.lanritec.platform.logicaldatastore.PurgeMetadataDescriptor;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class IndexManagerService extends IndexManager {

	private static final String VERSION = ModuleVersion.register("$Id:IndexManagerService.java$");
	/** Governs how long to wait for the parent case batches to finish before the subcases are processed. */
	protected static Long PARENT_CASE_DELAY = TimeUnit.MILLISECONDS.convert(250, TimeUnit.MILLISECONDS);
	/** Count how many records are successfully indexed in the present running service. */
	private int successCount;
	/** Count how many records failed while indexing in the present running service. */
	private int failureCount;

	/**
	 * Constructor used in guice
	 *
	 * @param dataProvider - dataProvider available for modules
	 * @param requestorProvider - Requestor provider available for modules
	 * @param searchHelper - search helper
	 * @param dataBroker - dataBroker
	 */
	@Inject
	public IndexManagerService(PRDataProviderForModules dataProvider, PRSessionProviderForModules requestorProvider,
			SearchHelper searchHelper, DataBroker dataBroker, ArchiverSettings dataArchiverSettings,
			PageUtils pageUtils, ArchiveValidator archiveValidator) {
		super(dataProvider, requestorProvider, searchHelper, dataBroker, dataArchiverSettings, pageUtils, archiveValidator);
	}

	@Override
	public void runService() {

		runBuildIndexTask();

	}

	public void performIndexingOnArchivedData() {
		// Check to make sure the system did not get invalidated before running again
		if (isSystemInvalid()) {
			return;
		}

		// Call start service tasks
		runStartServiceTasks();

		// Build the indices for the archived data
		runIndexingTask();

		// Call stop service tasks
		runStopServiceTasks();
	}

	private void runIndexingTask() {
		oLog.infoForced("Index manager service has started");
		logDebugMessage("Creating and building the custom indices for archival data has started ");
		try{

			boolean interrupt = false;
			// get the case types to be archived
			String[] caseTypes = getDataRetentionPolicyDAO().getCaseTypesToBeArchived(getDataProvider());
			// Each case type gets its own index; the index is built only when createIndex returns
			// true.
			for (int i = 0; i < caseTypes.length && !interrupt; i++) {
				String parentCaseClass = caseTypes[i];
				String indexName = getIndexName(parentCaseClass);
				// Create the index if it does not exist yet
				if (createIndex(indexName, parentCaseClass)) {
					// This saves the index name and creation time
					getSearchHelper().markIndexAsCurrent(indexName);
					// Parent cases still in Archive-Ready are marked Archive-Failed before
					// indexing starts, so they are not left half processed.
					removeParentCasesWithArchiveReadyStatus(parentCaseClass);
					// All the classes in the case hierarchy of this parent case class
					Set<String> listOfClasses = getCaseAssociationsProvider().getCaseHierarchy(parentCaseClass).getClassesInHierarchy();
					for (String caseClass : listOfClasses) {
						// buildIndex returns true only on interrupt; the interrupt is recorded
						// once, and the flag also ends the outer loop over case types.
						if (buildIndex(caseClass, parentCaseClass)) {

							dataBroker.recordIndexResults("Indexer Interrupt",
									"Interrupt detected, stopping indexer",
									System.currentTimeMillis(),
									System.currentTimeMillis());

							interrupt = true;
							break;
						}

						// In async mode the parent case batches are given time to finish before
						// the subcases of the same hierarchy are submitted; when the hierarchy
						// holds only the parent class there is nothing to wait for.
						if (isAsyncProcessing() && caseClass.equals(parentCaseClass) && listOfClasses.size() > 1) {
							// we only need to wait in async processing mode
							// and also we only need to wait when there are still subcases to be processed for this parent case
							logDebugMessage(String.format("waiting for parent tasks to finish for [%s]", caseClass));
							waitForAllBatchesToFinish(PARENT_CASE_DELAY);
						}
					}
				}
						}
			}finally {
				// Wait for all the async requests to finish
				if (isAsyncProcessing()) {
					// Runs even after an exception or interrupt, so no queued index task is still
					// running when the service reports that it has finished.
					waitForAllBatchesToFinish();
				}
				oLog.infoForced("Index manager service has finished");
			}
  }

	/**
	 * Task submitted to the requestor and this is where the records get processed and indices get built
	 */
	private void runBuildIndexTask() {
		// Runs on the queued requestor; the parameter names must match the ones set in
		// submitIndexerTask.
		ParameterPage params = sessionProvider.getParameterPage();

		logDebugMessage("Buildindextask has started.");
		/*
		 * Get the parameters passed
		 */
		String className = params.getString("className");
		String parentClassName = params.getString("parentClassName");
		@SuppressWarnings("unchecked")
		List<String> columnList = (List<String>) params.get("columnList");
		@SuppressWarnings("unchecked")
		List<StringMap> listOfCases = (List<StringMap>) params.get("casesToBeIndexed");
		@SuppressWarnings("unchecked")
		Map<String, String> columnToPropertyMap = (Map<String, String>) params.get("columnProperties");
		// The casts trust that the values were put in by submitIndexerTask with these exact types;
		// a mismatch fails at runtime.
		_buildIndex(className, parentClassName, columnList, listOfCases, columnToPropertyMap);
	}

	/**
	 * Reads the cases of the given class that are ready for indexing in batches and indexes them.
	 *
	 * @param classReadyForIndexing - class whose cases are indexed
	 * @param parentCaseClass - parent case class associated with the index
	 * @return true if an interrupt was detected, false otherwise.
	 */

	private boolean buildIndex(String classReadyForIndexing, String parentCaseClass) {

									// read the data from the current working table
									List<String> columnList = getDataArchivalHelper().getColumnsList(classReadyForIndexing, getDataProvider());
									/*
									 * Get the ClassDefinition for the given class
									 */
									ClassDefinition classDef = getDataProvider().getClassMap().getDefOrNull(classReadyForIndexing);

									// A class with no columns or no class definition is skipped
									// and counts as no interrupt.
									if (!columnList.isEmpty() && classDef!=null) {
										logDebugMessage(String.format("Processing the class for indexing during archival [%s] ", classReadyForIndexing));
										// index logic :START
										if (columnList.contains("pzPVStream".toLowerCase())) {
											// The pzPVStream column is never indexed; the list is
											// lowercased, which is why the name is lowercased
											// before it is compared.
											columnList.remove("pzPVStream".toLowerCase());
										}

										// Populate the name mapping between db column and the fields of the class
										Map<String, String> columnToPropertyMap = populateColumnToPropertyMap(classReadyForIndexing, classDef, columnList);

										int limit = archiverSettings.getCommitSize();
										// Number of commit-size batches needed to cover
										// maxRecordsToProcess, rounded up; e.g. 1050 records with
										// a commit size of 500 gives 3 loops, the last one asking
										// for the remaining 50 rows via getRecordsToUpdate.
										int loop = (int) Math.ceil((double)maxRecordsToProcess/limit);
										for (int i=0 ; i < loop ; i++) {
											int recordsToUpdate = getRecordsToUpdate(maxRecordsToProcess, i * limit, limit);
											// get the relevant columns data

											List<StringMap> casesToBeIndexed = dataBroker.getCasesReadyForIndexing(classReadyForIndexing, recordsToUpdate, columnList);
											// A null or empty batch means no more rows of this
											// class are ready for indexing, so the loop stops
											// early instead of running all the planned iterations.
											if (casesToBeIndexed == null || casesToBeIndexed.isEmpty() ) {
												break;
											} else {
												if (oLog.isDebugEnabled()) {
													oLog.debug("Loop %d/%d for case [%s] returned [%d] rows", (i+1), loop, classReadyForIndexing, casesToBeIndexed.size());
												}
											}
											List<String> casePzInsKeys = new ArrayList<String>();
											for(int j=0; j < casesToBeIndexed.size() ; j++){
												StringMap caseToBeIndexed = casesToBeIndexed.get(j);
												casePzInsKeys.add((String)caseToBeIndexed.getString("pzInsKey"));
												// pyObjClass is overwritten with the parent case
												// class so that _buildIndex derives the index name
												// from the parent, putting subcases into their
												// parent's index.
												caseToBeIndexed.putString("pyObjClass", parentCaseClass);
											}
											// Marks the batch as Indexing-Ready before it is
											// handed off, so the status is set even when the work
											// runs on another requestor.
											updateStatusInMetadata(casePzInsKeys, "Indexing-Ready", false);

											performIndexing(classReadyForIndexing, parentCaseClass, columnList, casesToBeIndexed, columnToPropertyMap);

											// An interrupt ends this class and makes the caller
											// stop the whole run; batches already submitted are
											// still awaited in runIndexingTask's finally block.
											if (processInterrupt()) {
												return true;
											}
										}
									}
				return false;
	}


	@SuppressWarnings("checkstyle:parametername")
	private void performIndexing(String className, String parentClassName, List<String> columnList, List<StringMap> casesToBeIndexed, Map<String, String> columnToPropertyMap) {

		// In async mode the caller blocks until a requestor is free, which limits how many index
		// tasks run at the same time.
		if (isAsyncProcessing()) {
			logDebugMessage("Index Manager service is waiting for a requestor");
			// Check for requestor waiting
			waitForRequestor();

			logDebugMessage("Index Manager service has got a requestor");
			// Submit task to a requestor
			submitIndexerTask(className, parentClassName, columnList, casesToBeIndexed, columnToPropertyMap);

		} else {
			_buildIndex(className, parentClassName, columnList, casesToBeIndexed, columnToPropertyMap);
		}

	}

	private void submitIndexerTask(String className, String parentClassName, List<String> columnList, List<StringMap> casesToBeIndexed, Map<String, String> columnToPropertyMap) {
		ParameterPage params = sessionProvider.ctorParameterPage();

		logDebugMessage(String.format("Index Manager service is starting build index task service - %S", "pzDataBrokerService"));

		/*
		 * Set the parameters to be passed into the requestor
		 */
		params.put("DataBrokerService", this);
		params.put("className", className);
		params.put("parentClassName", parentClassName);
		params.put("columnList", columnList);
		params.put("casesToBeIndexed", casesToBeIndexed);
		params.put("columnProperties", columnToPropertyMap);


		/*
		 * Start build index task service
		 */
		try {

			sessionProvider.getRequestorUtils().queueBatchActivity("Data-ArchivalMetadata", "pzDataBrokerService", params);
		} catch (Throwable t) {
			// A task that could not be queued never runs _buildIndex, so its requestor is released
			// here and the submission counts as one failure, not one per case.
			failureCount++;
			oLog.error(String.format("Unable to submit build index task for class %S. Releasing requestor", className), t);
			releaseRequestor();
		}
	}

	private void logDebugMessage(String message) {
		if (oLog.isDebugEnabled()) {
			oLog.debug(message);
		}
	}

	DataArchivalHelper getDataArchivalHelper() {
		return DataArchivalHelper.get();
	}

	/**
	 * Build index for cases
	 * @param caseInskeyList List of insKeys
	 * @param searchIndexName Name of the index
	 * @param indexer Object to add and update cases
	 */
	private void buildArchivedIndex(List<String> caseInskeyList, String searchIndexName, SearchHelper.ArchiveIndexer indexer) {

		// An empty list returns early, which also covers a null searchIndexName when every case
		// was skipped or failed.
		if (caseInskeyList.isEmpty()) {
			return;
		}
		// Success status by default; the catch block switches it to Indexing-Failed before the
		// finally block writes the status, so either way every key in the list gets exactly one
		// status update.
		String updateStatus = "Pending-Purge";
		try {
			indexer.verifyClusterAndIndexState(searchIndexName);
			indexer.processBulkRequests();
			if (oLog.isDebugEnabled()){
				oLog.debug("The list of pzInsKeys indexed during archival of cases : "+caseInskeyList);
			}
		} catch (FTSException ex) {
			oLog.error("Error occured while indexing of cases during archival. List of pzInskeys failed during indexing : "+caseInskeyList, ex);
			updateStatus = "Indexing-Failed";
			return;
		} finally {
			/* Negative Scenario: If FTSException occurs the status of the cases in the pzInskeyList will be updated with Indexing-Failed */
			// Updating the status only after indexing of all the cases has been attempted
			updateStatusInMetadata(caseInskeyList, updateStatus, false);
		}
	}

	private void updateStatusInMetadata(List<String> caseInskeyList, String updateStatus,
			boolean isUpdateToArchiveFailed) {
		try {
			// Failures to update the status are logged and swallowed, so indexing goes on and the
			// cases keep their previous status.
			dataBroker.updateStatusDuringIndexing(caseInskeyList.toArray(new String[caseInskeyList.size()]), updateStatus, maxBatchSize, isUpdateToArchiveFailed);
		} catch (DatabaseException e) {
			oLog.error("Error occurred while updating status in metadata after indexing of cases during archival . List of pzInsKeys for such cases : "+caseInskeyList, e);
		}

	}


	/**
	 * Marks the cases that failed indexing as Indexing-Failed and counts them as failures.
	 * @param failedCaseInskeyList - List of failed insKeys
	 */
	private void updateStatusForIndexingFailedCases(List<String> failedCaseInskeyList) {
		if (!failedCaseInskeyList.isEmpty()) {
			updateStatusInMetadata(failedCaseInskeyList, "Indexing-Failed", false);
			failureCount += failedCaseInskeyList.size();
		}
	}

	/**
	 * Populates the listPage with all the required fields to be indexed
	 * @param columnList - column List taken from the working table
	 * @param listPage - Class specific page that will be indexed
	 * @param columnToPropertyMapForClass - Map between the columnName and property Name for a class
	 * @param data - record fetched from the working table
	 */
	@VisibleForTesting
	void populateFieldsForIndexing(List<String> columnList, ClipboardPage listPage, Map<String, String> columnToPropertyMapForClass, StringMap data) {
		for (String columnName : columnList) {
			String value = data.getString(columnName);
			oLog.debug("Considering column %s for indexing" , columnName);
			oLog.debug("Column value is %s", value);
			// Mapped columns are written under the property name even when the value is null or
			// empty; unmapped columns are written under the column name only when they have a
			// value.
			if (!columnToPropertyMapForClass.isEmpty() && columnToPropertyMapForClass.containsKey(columnName)) {
				String columnToProperty = columnToPropertyMapForClass.get(columnName);
				oLog.debug("Adding index: %s -> %s", columnName, value);
				listPage.putString(columnToProperty, value);
			} else {
				// Page entries can not be empty
				if (value != null && !value.isEmpty()) {
					oLog.debug("Adding index: %s -> %s", columnName, value);
					listPage.putString(columnName, value);
				}
			}
		}

	}

	/**
	 * Populate Fields necessary for index before archive
	 * @param archiveFileLocation - Name of the archive File
	 * @param listPage - Class Specific page that will be indexed
	 */
	private void populateArchivalFieldsForIndexing(String archiveFileLocation, ClipboardPage listPage) {
		listPage.putString("pyArchivedFileLocation", archiveFileLocation);
		listPage.putString("pyIsArchived", "true");

	}

	/**
	 * Populates ColumnToPropertyMap for a class between the externalTable column and a class Property
	 * @param classReadyForIndexing - class which is ready for indexing
	 * @param classDef - Class definition of the class ready for indexing
	 * @param columnList - column list from the external table
	 * @return Map of column to properties
	 */
	private Map<String, String> populateColumnToPropertyMap(String classReadyForIndexing,
			ClassDefinition classDef, List<String> columnList) {
		Map<String, String> columnToPropertyMap = new HashMap<String, String>();
		List<StringMap> listOfProperties = getDataArchivalHelper().getListofTopLevelPropertiesInClassHierarchy(classReadyForIndexing, classDef, getDataProvider());
		for (StringMap propertyInfo : listOfProperties) {
			String propertyName = propertyInfo.getString("pyPropertyName");
			for (String columnName : columnList) {
				// Matching ignores case because database column names differ in case from property
				// names; the key stays the column name as listed.
				if (propertyName.equalsIgnoreCase(columnName)) {
					columnToPropertyMap.put(columnName, propertyName);
				}
			}

		}
		return columnToPropertyMap;
	}


	/**
	 * Marks all the parent cases with the status "Archive-Ready" as failed to archive.
	 * @param className - parent case whose status needs to be changed
	 */
	@VisibleForTesting
	protected void removeParentCasesWithArchiveReadyStatus(String className) {
		int limit = archiverSettings.getCommitSize();
		int timeout = archiverSettings.getPurgeQueryTimeout();
		List<PurgeMetadataDescriptor> casesReadyForArchive = dataBroker.getMetaDataInsKeys(className, "Archive-Ready", limit, timeout);
		// Each pass marks the fetched batch Archive-Failed, so the next query returns new rows;
		// the loop ends when none are left in Archive-Ready, or when a batch holds only rows
		// that were already handled because their status could not be updated.
		Set<String> handledInsKeys = new HashSet<String>();
		while (casesReadyForArchive != null && !casesReadyForArchive.isEmpty()) {
			List<String> insKeys = new ArrayList<String>();
			for (PurgeMetadataDescriptor metadata : casesReadyForArchive) {
				insKeys.add(metadata.getInsKey());
			}
			if (!handledInsKeys.addAll(insKeys)) {
				oLog.error(String.format("Unable to mark parent cases with an archive-ready status as Archive-Failed: %s", insKeys));
				break;
			}
			logDebugMessage(String.format("parent cases with an archive-ready status: %s", insKeys));
			updateStatusForCasesWithInconsistentArchiveStatus(insKeys);
			// get the next set
			casesReadyForArchive = dataBroker.getMetaDataInsKeys(className, "Archive-Ready", limit, timeout);
		}
	}

	/**
	 * Check for consistency in the status of parentcases and associated subcases that are scheduled for indexing and archiving
	 * @param casesToBeIndexed Contains the list of parent and sub cases that are scheduled for indexing and archiving
	 * @return insKeys of parent cases with inconsistent state
	 */
	@VisibleForTesting
	protected Set<String> removeCasesWithInconsistentArchiveStatus(List<StringMap> casesToBeIndexed) {
		Set<String> insKeySet = new HashSet<String>();
		String[] insKeys = new String[casesToBeIndexed.size()];
		for (int i = 0; i < casesToBeIndexed.size(); i++) {
			// Keys are read from pyInsKey, and the returned set holds pyParentInsKey values, so
			// isCaseInconsistent compares each case's key against parent keys.
			insKeys[i] = casesToBeIndexed.get(i).getString("pyInsKey");
		}
		// get the parent cases with an inconsistent archive status
		List<StringMap> listOfParentCases = dataBroker.getParentCasesWithInconsistentArchiveStatus(insKeys);

		if (listOfParentCases != null && !listOfParentCases.isEmpty()) {
			for (StringMap parentCaseDetails : listOfParentCases) {
				insKeySet.add(parentCaseDetails.getString("pyParentInsKey"));
			}
			logDebugMessage(String.format("parent cases with an inconsistent status: %s", insKeySet));
			// update status for cases with status change
			updateStatusForCasesWithInconsistentArchiveStatus(insKeySet.stream().collect(Collectors.<String>toList()));
		}
		return insKeySet;
	}

	/**
	 * Once we detect parent and sub cases with inconsistent statuses, we need to update their statues to reflect inconsistency
	 * @param parentInsKeyList List of parent cases for which statues need to be updated
	 */
	@VisibleForTesting
	protected void updateStatusForCasesWithInconsistentArchiveStatus(List<String> parentInsKeyList) {
		if (parentInsKeyList == null || parentInsKeyList.isEmpty())
			return;

		//updating status by IsUpdateToArchiveFailed flag raised
		updateStatusInMetadata(parentInsKeyList, "Archive-Failed", true);
	}

	/**
	 * Build the index under the hood. Requestor might call this function to process
	 *
	 * @param className - name of the class that needs to be processed
	 * @param parentClassName - name of the parent class
	 * @param columnList - columns
	 * @param listOfCases - cases that need to be archived
	 * @param columnToPropertyMap - columns to properties map
	 */

	private void _buildIndex(String className, String parentClassName, List<String> columnList, List<StringMap> listOfCases, Map<String, String> columnToPropertyMap) {

		ClassDefinition classDef = getDataProvider().getClassMap().getDefOrNull(className);
			if (classDef != null){
					SearchHelper.ArchiveIndexer indexer = getSearchHelper().getArchiveIndexer();
					Set<String> inconsistentCases = null;
					// The consistency check only runs for the parent class batch; for subclasses
					// inconsistentCases stays null and no case is skipped.
					if (className.equals(parentClassName)) {
						inconsistentCases = removeCasesWithInconsistentArchiveStatus(listOfCases);
					}
					try {
						List<String> caseInskeyList = new ArrayList<>();
						List<String> failedInskeyList = new ArrayList<>();
						String searchIndexName = null;

						for (StringMap caseDetails : listOfCases) {

							String caseInskey = caseDetails.getString("pyInsKey");
							if (isCaseInconsistent(inconsistentCases, caseInskey)) continue;

							String archiveFileLocation = caseDetails.getString("pyFileLocation");
							String parentCaseClass = caseDetails.getString("pyObjClass");

							ClipboardPage listPage = pageUtils.acquirePage();

							// Reassigned for each case; all cases in one batch are expected to
							// share the parent class, so the last name is used for the bulk
							// request.
							searchIndexName = getIndexName(parentCaseClass);

							populateFieldsForIndexing(columnList, listPage, columnToPropertyMap, caseDetails);

							populateArchivalFieldsForIndexing(archiveFileLocation, listPage);

							// A case the indexer rejects is marked Indexing-Failed on its own and
							// left out of the bulk request.
							if (!indexer.addToArchivedIndex(listPage, searchIndexName, caseInskey)) {
								failedInskeyList.add(caseInskey);
								continue;
							}

							caseInskeyList.add(caseInskey);
						}
						updateStatusForIndexingFailedCases(failedInskeyList);
						buildArchivedIndex(caseInskeyList, searchIndexName, indexer);
						// Counted even if the bulk request throws FTSException, because
						// buildArchivedIndex only logs that error.
						successCount += caseInskeyList.size();
					} finally {
						// Every async task must release the requestor it was given by
						// waitForRequestor, including when indexing throws.
						if (isAsyncProcessing()) {
							releaseRequestor();
						}
						logDebugMessage("Buildindextask has been finished.");
					}
					}
	}

	@Override
	protected void runStartServiceTasks() {
		super.runStartServiceTasks();

		// Clear the search helper statistics
		getSearchHelper().resetStatistics();

		Timestamp timestamp = Timestamp.from(Instant.now());
		String indexTaskMessage = "Indexer timestamp: " + timestamp + " | Batch size: " + maxBatchSize;

		dataBroker.startIndexStatistics(timestamp, indexTaskMessage, serviceStartTime, System.currentTimeMillis(),
				forcedLogging);
	}

	@Override
	protected void runStopServiceTasks() {
		super.runStopServiceTasks();

		// Log activity stats
		getSearchHelper().logStatistics();

		// End statistics
		String message = "timestamp = " + new Timestamp(System.currentTimeMillis()) + " with batch size "
				+ maxBatchSize + " with " + failureCount + " failures" + " and with " + successCount
				+ " successfully indexed records and took "
				+ ((System.currentTimeMillis() - serviceStartTime) / 1000) + " seconds";

		dataBroker.endIndexStatistics(message, serviceStartTime, System.currentTimeMillis());

	}

	@Override
	protected void initialize() {
		super.initialize();
		// The counters are reset on each initialize, so the totals in runStopServiceTasks cover a
		// single run.
		failureCount = 0;
		successCount = 0;
	}

	@Override
	protected String getLogger() {
		return "datastoreexecutor.databroker.IndexManagerService";
	}

	@VisibleForTesting
	protected boolean isCaseInconsistent(Set<String> inconsistentCases, String parentInsKey) {
		// A null set means no consistency check ran, so no case is treated as inconsistent.
		return inconsistentCases != null && inconsistentCases.contains(parentInsKey);
	}
}
