package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.BulkIndexUpdateAPI;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.priv.search.nextgen.IndexDetails;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestBuilder;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.priv.search.nextgen.IndexesInfo;
import com.lanritec.belvarex.priv.search.nextgen.SearchIndexStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastoreexecutor.internal.PageUtils;
import com.lanritec.platform.pegasearch.PegaSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SearchHelper implements the search routines for performing archive data search and indexing. These include:
 * - Indexing cases being archived into archived indexes
 * - Searching cases that are archived
 * - Admin related tasks like selecting classes to re-index
 */

public class SearchHelper {
    /**
     * The logging service
     */
    static final LogHelper oLog = new LogHelper("datastoreexecutor.SearchHelper");

    /**
     * Version of this service
     */
    private static final String VERSION = ModuleVersion.register("$Id:SearchHelper.java$");


    /**
     * Reference to PegaSearch instance
     */
    PegaSearch pegaSearch;

    /**
     * For ClipboardPage and ParameterPage related utility methods
     */
    private PageUtils pageUtils;

    /**
     * @param pPegaSearch to get reference to PegaSearch instance
     * @param pPageUtils  to get ClipboardPage and ParameterPage related utility methods
     */
    @Inject
    public SearchHelper(PegaSearch pPegaSearch, PageUtils pPageUtils) {
        this.pegaSearch = pPegaSearch;
        this.pageUtils = pPageUtils;
        // The shared indexer is created here because its constructor reads pegaSearch, which must
        // already be set.
        defaultIndexer = new ArchiveIndexer();
    }

    /**
     * This method is used to get the indexname.
     *
     * @param className . class for which the index name has to be derived
     * @return the name of search index for the className
     */
    public String getSearchIndexName(String className) {
        oLog.debug(String.format("Class name is %s", className));
        return pegaSearch.getPegaIndexManager().getIndexName(className);
    }

    /**
     * This method is used to get the map which stores the mapping between the class and search index.
     *
     * @param listOfClasses . list of classes for which indexes have to be derived
     * @return a map with class name as key and its search index name as value
     */
    public Map<String, String> getClassToSearchIndexMap(Set<String> listOfClasses) {
        Map<String, String> classesToSearchIndexMap = new HashMap<>();
        for (String className : listOfClasses) {
            classesToSearchIndexMap.put(className, getSearchIndexName(className));
        }
        // This class is always added, even when the input set is empty, and it overwrites any
        // entry for it in the input.
        classesToSearchIndexMap.put("PegaSocial-Message",
                getSearchIndexName("PegaSocial-Message"));

        return classesToSearchIndexMap;
    }

    /**
     * This method is used to create Custom Index
     *
     * @param customIndexBuilder IndexRequestBuilder object
     * @param className          for which custom index should be created.
     * @return status of the operation
     */
    public boolean createCustomIndexForArchivalData(IndexRequestBuilder customIndexBuilder, String className) {
        if (pegaSearch.getPegaIndexAdmin().createCustomIndex(customIndexBuilder)) {
            oLog.debug(String.format("Successfully created the custom index for casetype [%s] during archival ",
                    className));
            return true;
        }
        return false;
    }

    /**
     * Mark the index as current
     *
     * @param indexName name of the index to be marked as current
     */
    public void markIndexAsCurrent(String indexName) {
        pegaSearch.getPegaIndexAdmin().markAsCurrent(indexName);
    }

    /**
     * This method is to check if the index exists
     *
     * @param indexName name of the custom index
     * @return status of the operation
     */
    public boolean checkIfIndexAlreadyExists(String indexName) {
        return pegaSearch.getPegaIndexAdmin().indexExists(indexName);
    }

    /**
     * @param allClasses     - set of all candidate classes
     * @param classToInclude - optional list of classes to be re-indexed
     * @return all classes if classToInclude is empty, otherwise the classes of classToInclude that are in allClasses
     */
    public List<String> getListOfClassesToReIndex(Set<String> allClasses, List<String> classToInclude) {
        // An empty include list means every class. Classes in the list that are not in allClasses
        // are dropped silently.
        if (classToInclude.isEmpty()) {
            return new ArrayList<>(allClasses);
        }

        List<String> lisOffClassesToReIndex = new ArrayList<>();
        for (String className : classToInclude) {
            if (allClasses.contains(className)) {
                lisOffClassesToReIndex.add(className);
            }
        }
        return lisOffClassesToReIndex;
    }

    /**
     * This method is used to search the index and get the secondaryStorageInformation
     * ClipboardPage containing pyIsArchived and pyArchivedFileLocation information
     *
     * @param pModelPageName pzInsKey of the archived case to search for
     * @return ClipboardPage containing the search results
     */
    public ClipboardPage getSecondaryStorageInformation(String pModelPageName) {

        ClipboardPage contentPage = getSearchRequestPage(pModelPageName);
        // The result page is created before the search runs, presumably so the search can write
        // into it.
        createSearchResultsPage();

        ClipboardPage searchResultPage = pegaSearch.getPegaSearchExecutor().search(contentPage, pageUtils.ctorParameterPage(),
                pageUtils.getThread());
        return searchResultPage;
    }

    private ClipboardPage getSearchRequestPage(String searchQuery) {
        ClipboardPage contentPage = pageUtils.createPage("Embed-ReportContent", "");
        contentPage.putString("pySearchString", searchQuery);
        contentPage.putString("pySearchType", "Work");
        contentPage.putString("pySearchOnPropertyName", "pzInsKey");
        // The search is an exact match on pzInsKey limited to archived cases, so at most one
        // record is expected.
        contentPage.putString("pyMaxRecords", "1");
        contentPage.putString("pySearchArchivedOnly", "true");
        contentPage.putString("pySearchMethod", "Exact");

        // getPageValue(-1) appends a new entry to the field list each time, so the two calls add
        // two separate fields.
        ClipboardPage isArchived = contentPage.getProperty(".pyFields.pyListFields").getPageValue(-1);
        isArchived.putString("pyFieldName", "pyIsArchived");

        ClipboardPage fileLocation = contentPage.getProperty(".pyFields.pyListFields").getPageValue(-1);
        fileLocation.putString("pyFieldName", "pyArchivedFileLocation");
        return contentPage;
    }

    private void createSearchResultsPage() {
        pageUtils.createSearchResultPage();
    }

    /**
     * Returns the status of index indexName
     *
     * @param indexName name of the custom index
     * @return health status of index
     */
    public SearchIndexStatus.IndexHealth getIndexStatus(String indexName) {
        try {
            Set<String> indices = new HashSet<>();
            indices.add(indexName);
            IndexesInfo indexesInfo = pegaSearch.getPegaIndexAdmin().getIndicesInfo(indices);
            Map<String, SearchIndexStatus> indexStatusMap = indexesInfo.getCustomIndices();
            // If the index is not reported, indexStatus is null and, like an FTSException,
            // maps to UNAVAILABLE.
            SearchIndexStatus indexStatus = indexStatusMap.get(indexName);
            if (indexStatus == null) {
                return SearchIndexStatus.IndexHealth.UNAVAIALABLE;
            }
            return indexStatus.getIndexHealth();
        } catch (FTSException ex) {
            oLog.error(String.format("Error occured while getting status of index %s ", indexName), ex);
            return SearchIndexStatus.IndexHealth.UNAVAIALABLE;
        }

    }

    private final ArchiveIndexer defaultIndexer;

    /**
     * Index the listPage in the archived index
     *
     * @param listPage   page to be indexed
     * @param indexName  name of the archived index
     * @param caseInskey key of the case, used for logging
     * @return true or false based on whether the case is successfully indexed or not
     */
    public boolean addToArchivedIndex(ClipboardPage listPage, String indexName, String caseInskey) {
        return defaultIndexer.addToArchivedIndex(listPage, indexName, caseInskey);
    }

    public void processBulkRequests() {
        defaultIndexer.processBulkRequests();
    }

    public void logStatistics() {
        defaultIndexer.logStatistics();
    }

    public void resetStatistics() {
        defaultIndexer.resetStatistics();
    }

    /**
     * Unlike the wrapper methods above, this returns a new indexer with its own bulk buffer and
     * statistics, separate from defaultIndexer.
     */
    public ArchiveIndexer getArchiveIndexer() {
        return new ArchiveIndexer();
    }

    public class ArchiveIndexer {
        BulkIndexUpdateAPI bulkIndexer;

        public ArchiveIndexer() {
            // The 100 passed here sets up the bulk indexer; cases are queued until
            // processBulkRequests is called.
            bulkIndexer = pegaSearch.getPegaSearchManager().getBulkIndexer(100);
        }

        /**
         * Index the listPage in the archived index
         *
         * @param listPage   page to be indexed
         * @param indexName  name of the archived index
         * @param caseInskey key of the case, used for logging
         * @return true or false based on whether the case is successfully indexed or not
         */
        public boolean addToArchivedIndex(ClipboardPage listPage, String indexName, String caseInskey) {
            try {
                IndexDetails indexDetails = new IndexDetails(IndexType.CUSTOM, indexName);
                // This only queues the page. A true result means it was queued, not that it was
                // indexed, and later bulk errors are not reported here.
                bulkIndexer.addToIndex(listPage, indexDetails);
                return true;
            } catch (FTSException ftsException) {
                oLog.error(String.format("Error occured while indexing of case [%s] to index [%s] during archival ", caseInskey, indexName), ftsException);
                return false;
            } catch (Exception ex) {
                oLog.error(String.format("Error occured while indexing of case [%s] to index [%s] during archival ", caseInskey, indexName), ex);
                return false;
            }

        }

        public void processBulkRequests() {
            bulkIndexer.processBulkUpdate();
        }

        public void logStatistics() {
            bulkIndexer.printPerformanceStatistics();
        }

        public void resetStatistics() {
            bulkIndexer.resetPerformanceStatistics();
        }

        public void verifyClusterAndIndexState(String indexName) {
            bulkIndexer.verifyClusterAndIndexState(new IndexDetails(IndexType.CUSTOM, indexName));
        }
    }
}
