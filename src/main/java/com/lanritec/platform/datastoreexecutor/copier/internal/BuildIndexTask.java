/*
 * Rebuilds search indexes for archived classes by reading the CSV files stored under each class's
 * archive folder and adding the qualifying records to that class's index. A caller's
 * buildIndex(List) chooses which of the requested classes have a data retention policy and an
 * index. It then queues one batch activity per class and limits how many run at once with the
 * inherited requestor semaphore. Each queued activity enters runService, which reads its class
 * name from the parameter page, checks or creates the index, and walks the year, month and day
 * folders file by file. A single-permit semaphore allows only one rebuild request per instance,
 * and a shared cancelled flag lets cancelIndexing stop running activities between files and
 * between CSV records.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.SearchHelper;
import com.lanritec.platform.datastoreexecutor.internal.PageUtils;
import com.lanritec.platform.integrationengine.repository.File;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Build index when a specific class or set of classes need to be re-indexed
 */
public class BuildIndexTask extends IndexManager {

	private static final String VERSION = ModuleVersion.register("$Id:BuildIndexTask.java$");

	private FileUtils fileUtils;

	/**
	 * Single permit that marks whether a rebuild request holds this instance. A free permit means
	 * no rebuild is running.
	 */
	private Semaphore batchAvailable;

	/**
	 * Volatile so that queued activities on other threads see a cancellation. It is checked before
	 * each file and each CSV record.
	 */
	private volatile boolean cancelled;

	@Inject
	public BuildIndexTask(PRDataProviderForModules dataProvider,
						  SearchHelper searchHelper,
						  PRSessionProviderForModules sessionProvider, FileUtils fileUtils, PageUtils pageUtils, ArchiverSettings archiverSettings) {
		super(dataProvider, sessionProvider, searchHelper, null, archiverSettings, pageUtils, null);
		this.fileUtils = fileUtils;
		this.batchAvailable = new Semaphore(1);
		this.cancelled = false;
	}

	/**
	 * Entry point of each queued per-class activity. The finally block returns the requestor
	 * permit that buildIndexes took before queueing, even when indexing throws or returns early.
	 */
	@Override
	public void runService() {
		try
		{
			buildIndex();
		}
		finally
		{
			releaseRequestor();
		}
	}

	public void cancelIndexing()
	{
		// isIndexingInProgress acquires the permit when it is free. If it returns false, this call
		// now holds the permit and the finally block must give it back.
		boolean inProgress = isIndexingInProgress();
		try
		{
			if (inProgress)
			{
				synchronized (this) {
					cancelled = true;
				}
			}
		} finally {
			if (!inProgress)
			{
				releaseBatchAvailable();
			}
		}
	}

	/**
	 * Build index based on the class name
	 *
	 * @param classes
	 * - List of classes for which index has to be re-built
	 */
	public void buildIndex(List<String> classes)
	{
		// The start-service tasks run before the rebuild and the stop-service tasks run after it,
		// in that order.
		runStartServiceTasks();
		runBuildIndexTask(classes);
		runStopServiceTasks();
	}

	private void runBuildIndexTask(List<String> classes) {

		oLog.infoForced("IndexManagerService(Rebuild indexes task) has started");
		long startTime = System.currentTimeMillis();

		// This check acquires the batch permit when it is free. A second request arriving while
		// one is running returns here without releasing anything, because it holds nothing.
		if (isIndexingInProgress())
		{
			oLog.warn("A re-indexing request is currently in progress by this instance.");
			return;
		}

		try {
			//Get classes with data retention policy
			String[] caseTypes = getDataRetentionPolicyDAO().getCaseTypesToBeArchived(getDataProvider());

			if (oLog.isDebugEnabled()) {
				oLog.debug("Classes with data retention policy:" + Arrays.toString(caseTypes));
				oLog.debug("Classes with data retention policy:" + classes.toString());
			}

			// With no case types under retention, nothing can have an archive index, so the
			// request ends early. The finally block still releases the permit.
			if (caseTypes.length == 0)
			{
				oLog.debug("There are no classes with data retention policy, IndexManagerService(Rebuild indexes) is stopped.");
				printTotalReindexingTime(startTime);
				return;
			}

			// The retention case types go into a set so the search helper can intersect them with
			// the classes the caller requested.
			Set<String> allClasses = new HashSet<>();
			Collections.addAll(allClasses, caseTypes);

			List<String> classesToReIndex = getSearchHelper().getListOfClassesToReIndex(
					allClasses, classes);

			if (classesToReIndex.isEmpty())
			{
				oLog.debug("List of classes given as input does not have any index associated with, IndexManagerService(Rebuild indexes) is stopped.");
				printTotalReindexingTime(startTime);
				return;
			}

			buildIndexes(classesToReIndex);
		}
		finally {
			// Runs on every exit after the permit was acquired, including the early returns. It
			// frees the instance for the next request and clears any cancellation, so that
			// cancellation does not leak into the next rebuild.
			releaseBatchAvailable();
			synchronized (this) {
				cancelled = false;
			}
		}
		printTotalReindexingTime(startTime);
	}

	@VisibleForTesting
	boolean getCancelled()
	{
		return cancelled;
	}

	@VisibleForTesting
	void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	@VisibleForTesting
	Semaphore getBatchAvailable()
	{
		return  batchAvailable;
	}

	@VisibleForTesting
	void initializeRequestorsAvailable(int premits)
	{
		requestorAvailable = new Semaphore(2);
	}

	boolean isIndexingInProgress() {
		// tryAcquire has a side effect: when the result is false, the permit has been taken, and
		// the caller must release it later.
		return !batchAvailable.tryAcquire();
	}
	private void printTotalReindexingTime(final long startTime) {
		long endTime = System.currentTimeMillis();
		oLog.infoForced("IndexManagerService(Rebuild indexes task) has stopped");
		oLog.infoForced(String.format("Time taken for completion of indexer service(Rebuild indexes) : %s(ms)", (endTime-startTime)));
	}

	private void buildIndexes(final List<String> classesToReIndex) {
		// The requestor count is the smaller of the class count and the configured maximum. For
		// example, 3 classes with a maximum of 5 give 3, and 10 classes with a maximum of 5 give
		// 5.
		maxNumberOfRequestors = getMaxNumberOfRequestors(classesToReIndex.size());

		requestorAvailable = new Semaphore(maxNumberOfRequestors);

		try {
			for (String className : classesToReIndex) {
				oLog.debug("IndexManagerService (Rebuild indexes) is waiting for a requestor");
				// Blocks until a requestor permit is free, so no more than maxNumberOfRequestors
				// class activities are queued and unfinished at once.
				waitForRequestor();
				oLog.debug("IndexManagerService (Rebuild indexes) got a requestor");
				submitRebuildIndexTask(className);
			}
		} finally {
			// Runs even if queueing throws partway through, so the method never returns while
			// activities it submitted are still running.
			waitForAllBatchesToFinish();
		}
	}

	private int getMaxNumberOfRequestors(final int numberOfClassesToIndex) {
		return numberOfClassesToIndex > getMaxBatchRequestors()
				? getMaxBatchRequestors() : numberOfClassesToIndex;
	}

	private void submitRebuildIndexTask(String className) {
		ParameterPage params = sessionProvider.ctorParameterPage();
		if (oLog.isDebugEnabled())
		{
			oLog.debug(String.format("Index Manager service(Rebuild indexes) is starting a rebuilding index task - %S with class name %S",
					"pzDataBrokerService", className));
		}

		// Passes this task and the class name to the queued activity. runService later reads the
		// className key back from its parameter page.
		params.put("DataBrokerService", this);
		params.put("className", className);
		try {
			sessionProvider.getRequestorUtils().queueBatchActivity("Data-ArchivalMetadata", "pzDataBrokerService",
					params);
		}catch (Throwable t)
		{
			oLog.error(String.format("Unable to submit re-build index task for class %S. Releasing requestor", className), t);
			// If queueing fails, no activity will ever call runService to free the permit, so it
			// is returned here to keep the loop from blocking forever.
			releaseRequestor();
		}
	}

	void releaseBatchAvailable() {
		batchAvailable.release();
	}

	private void buildIndex() {

		// A cancellation that arrives before the activity starts skips all work. runService still
		// releases the requestor.
		if (cancelled) {
			oLog.warn("Build index request has been cancelled, stopping build index task");
			return;
		}

		String className = sessionProvider.getParameterPage().getString("className");

		String indexName = getIndexName(className);
        // When the index is already available, or when creating it fails, the method returns
        // without reading files and without marking the index current.
        if(!checkStatusCreateIndexIfRequiredAndReturnIndexingIsNeeded(indexName, className))
        {
			oLog.debug(String.format("Either index %s is available or failed to check status of it", indexName));
            return;
        }

		boolean isBuildIndexingCompleted = false;
		try {
			if (oLog.isDebugEnabled())
			{
				oLog.debug(String.format("Reading archived files and building of index %s.", indexName));
			}

			// The flag is set only when the whole folder walk finishes. A CancelledException, or
			// any other exception that propagates, leaves it false, so the index is not marked
			// current.
			buildIndex(className, indexName);
			isBuildIndexingCompleted = true;
		} catch (CancelledException e) {
			oLog.warn("Build index request has been cancelled, stopping build index task");
		} finally {
			if (oLog.isDebugEnabled())
			{
				oLog.debug(String.format("Building of index %s is completed with %s status", indexName, isBuildIndexingCompleted));
			}

			if (isBuildIndexingCompleted)
			{
				getSearchHelper().markIndexAsCurrent(indexName);
			}
		}
	}

	private boolean checkStatusCreateIndexIfRequiredAndReturnIndexingIsNeeded(String indexName, String className) {

		SearchIndexStatus.IndexHealth indexStatus = getSearchHelper().getIndexStatus(indexName);
		if (oLog.isDebugEnabled())
		{
			oLog.debug(String.format("Status of index %s is %s", indexName, indexStatus.asString()));
		}

		// An available index needs no rebuilding.
		if (indexStatus == SearchIndexStatus.IndexHealth.AVAILABLE)
		{
			oLog.debug("Status is available. we are done here");
			return false;
		}

		// An unavailable index is created first. If creation fails, indexing is skipped.
		if (indexStatus == SearchIndexStatus.IndexHealth.UNAVAIALABLE)
		{
			if (!createIndex(indexName, className))
			{
				return false;
			}
		}
		// Any other status proceeds to indexing without creating the index.
		return true;
	}

	private void buildIndex(String className, String indexName) throws CancelledException
	{
		String rootLocation = getRootLocation(className);
		readFilesAndUpdateIndex(rootLocation, indexName);
	}

	private String getRootLocation(String className) {
		return "archive/archivedclasses/" + className;
	}

	private void readFilesAndUpdateIndex(String rootLocation, String indexName) throws CancelledException {

		Collection<File> years = fileUtils.listFiles(rootLocation);

		for (File year : years)
		{
			// Plain files at the year level and at the month level are ignored. Only the
			// directories are descended.
			if (year.isDirectory())
			{
				String pathWithYears = rootLocation + "/" + year.getName();

				Collection<File> months = fileUtils.listFiles(pathWithYears);
				for (File month : months)
				{
					if (month.isDirectory())
					{
						processMonth(month, indexName);
					}
				}
			}
		}
	}

	private void processMonth(File month, String indexName) throws CancelledException
	{
		Collection<File> days = fileUtils.listFiles(month.getPath());
		for (File day : days)
		{
			if (day.isDirectory()) {
				processDay(day, indexName);
			}
		}
	}

	private void processDay(File day, String indexName) throws CancelledException {

		Collection<File> listOfFiles = fileUtils.listFiles(day.getPath());

		for (File sourceFileInStorage : listOfFiles)
		{
			if (!sourceFileInStorage.isDirectory())
			{
				readFileAndUpdateIndex(sourceFileInStorage, indexName);
			}
		}
	}

	private void readFileAndUpdateIndex(File sourceFileInStorage, String indexName) throws CancelledException {

		// Cancellation is checked before each file is fetched, so no local copy is made after a
		// cancel.
		if (cancelled)
		{
			throw new CancelledException();
		}

		String fileName = "";
		try {
			// Only the first CSV path returned for the stored file is indexed.
			List<String> localFileName = fileUtils.getCSVFiles(sourceFileInStorage.getPath());
			fileName = localFileName.get(0);
			readFileAndUpdateIndex(localFileName.get(0), indexName, sourceFileInStorage.getPath());
		} finally {
			// The local copy is deleted in finally, so it is removed whether indexing completes,
			// fails or is cancelled.
			deleteLocalFile(fileName);
		}
	}

	private void deleteLocalFile(String path)
	{
		fileUtils.deleteFileFromEC2(path);
	}

	private void readFileAndUpdateIndex(String localFileName, String indexName, String fileLocation) throws CancelledException
	{

		SearchHelper.ArchiveIndexer indexer = getSearchHelper().getArchiveIndexer();

		// try-with-resources closes both the parser and the reader, including when
		// CancelledException is thrown from inside the loop.
		try (Reader reader = Files.newBufferedReader(Paths.get(localFileName));
			CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT)) {

			for (CSVRecord csvRecord : csvParser) {

				// Checking the flag per record lets a cancellation stop a large file partway
				// through instead of only at file boundaries.
				if (cancelled)
				{
					throw new CancelledException();
				}

				checkAndAddToIndex(indexName, csvRecord, fileLocation, indexer);
			}

		} catch (InvalidStreamError invalidStreamError) {
			oLog.error(String.format("Unable to add document to index because caught an exception while constructing page using file %S", localFileName), invalidStreamError);
		} catch (IOException ioe) {
			oLog.error(String.format("Unable to add document to index because caught an exception while reading file %S", localFileName), ioe);
		} finally {
			// Runs in finally, so the indexer's bulk processing happens after normal completion,
			// after a logged error, and when CancelledException propagates.
			indexer.processBulkRequests();
		}
	}

	private void checkAndAddToIndex(String indexName, CSVRecord csvRecord, String fileLocation, SearchHelper.ArchiveIndexer indexer)
			throws InvalidStreamError
	{
		// Column 1, unquoted, is the record's class name and decides whether the record is
		// indexed. Column 0, unquoted, is the document key passed to the indexer.
		if (isCandidateForIndexing(StringUtils.unquote(csvRecord.get(1))))
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug(String.format("Found a candidate for indexing. Key is %s", csvRecord.get(0)));
			}

			// The first five columns are copied into the page. A record with fewer columns makes
			// csvRecord.get throw.
			String []data = {csvRecord.get(0), csvRecord.get(1), csvRecord.get(2), csvRecord.get(3), csvRecord.get(4)};
			ClipboardPage resultPage = pageUtils.getPage(data);
			// Each page is flagged as archived and records the storage path of its source file,
			// not the local copy's path.
			resultPage.putString("pyIsArchived", "true");
			resultPage.putString("pyArchivedFileLocation", fileLocation);

			indexer.addToArchivedIndex(resultPage, indexName, StringUtils.unquote(csvRecord.get(0)));
		}
	}

	private boolean isCandidateForIndexing(final String className)
	{
		// Excludes four class-name prefixes and two exact names. All other class names are
		// indexed.
		return !className.startsWith("History-")
				&& !className.equals("Link-Attachment")
				&& !className.startsWith("Data-WorkAttach")
				&& !className.startsWith("PegaSocial-Message")
				&& !className.equals("pxObjClass")
				&& !className.startsWith("Data-Corr");
	}

	@Override
	protected String getLogger() {
		return "datastoreexecutor.databroker.BuildIndexTask";
	}

	/**
	 * Checked exception that unwinds the folder walk from readFileAndUpdateIndex up to
	 * buildIndex() as soon as cancellation is seen.
	 */
	static class CancelledException extends Exception
	{
		static final long serialVersionUID = -1;
		public CancelledException() { super(); }
	}
}
