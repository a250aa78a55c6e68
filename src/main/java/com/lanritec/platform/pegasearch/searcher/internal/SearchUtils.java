/*
 * Checks whether search indexes hold a marker document by searching for the sentinel text
 * dummyindexasqwertyuiopasdf in the _instancename property. It also offers small helpers for
 * splitting index lists, spotting the sentinel query and testing class groups.
 * isDummyDocumentPresent and areDummyDocumentsPresent follow the same order: log the request,
 * search, fill in every requested name missing from the results, then log the outcome. The results
 * map each index name read from the index entry of a hit to true. A single-index check asks for
 * one hit, while a multi-index check goes through DummyDocumentsSearcher, which asks for one hit
 * more than the number of indexes and searches again for indexes crowded out by repeated hits.
 */
package com.lanritec.platform.pegasearch.searcher.internal;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SearchUtils {

    private static final String VERSION = ModuleVersion.register("$Id: SearchUtils.java 207693 2016-08-11 23:17:59Z KimLarch $");

    private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.SearchUtils");

    private SearchUtils() {
    }

    /**
     * Splits on commas only and trims nothing, so "a, b" yields a and " b". The linked set keeps
     * first-seen order and drops repeats, and a null argument throws NullPointerException from
     * split.
     */
    public static Set<String> parseIndices(String indices) {
        Set<String> indexTypes = new LinkedHashSet<>();
        String[] inds = indices.split(",");
        for (String index : inds) {
            indexTypes.add(index);
        }
        return indexTypes;
    }

    /**
     * Calling equals on the literal makes a null query return false rather than throw.
     */
    public static boolean isDummySearch(PegaSearchContent content) {
        if ("dummyindexasqwertyuiopasdf".equals(content.getQuery()))
            return true;
        return false;
    }

    /**
     * True only when the class is known and is its own class group, compared ignoring case; an
     * unknown class, or one with no group, gives false.
     */
    public static boolean isClassGroup(String className, PRThread thread) {
        ClassDefinition currentClassDef = thread.getDatabase().getClassDef(className);
        if (currentClassDef != null) {
            ClassDefinition classGroupDef = currentClassDef.getClassGroup();
            if (classGroupDef != null && classGroupDef.getName().equalsIgnoreCase(className))
                return true;
        }
        return false;
    }

    /**
     * Checks one index by going straight to the one-hit search, which skips the duplicate
     * handling. The final getOrDefault yields false if the map still lacks the name.
     */
    public static boolean isDummyDocumentPresent(String indexName, Searcher searcher) {
        String[] indexNames = {indexName};

        logMessagesAboutDummySearch(indexNames);

        Map<String, Boolean> results = searchDummyDocument(searcher, indexName);

        updateMissingIndexNamesInResults(results, indexNames);

        logMessagesAboutDummySearchResults(results);

        return results.getOrDefault(indexName, false);
    }

    /**
     * After updateMissingIndexNamesInResults every requested name is a key, so callers can read
     * any of them without a null check.
     */
    static Map<String, Boolean> areDummyDocumentsPresent(Searcher searcher, String... indexNames) {

        logMessagesAboutDummySearch(indexNames);

        Map<String, Boolean> results = searchDummyDocuments(searcher, indexNames);

        updateMissingIndexNamesInResults(results, indexNames);

        logMessagesAboutDummySearchResults(results);

        return results;
    }

    /**
     * Results are keyed by the index name each hit reports, and a name not in lowercase can be
     * matched only through the lowercase fallback in containsLowerCaseKey, which is why the
     * warning is logged.
     */
    private static void logMessagesAboutDummySearch(String[] indexNames) {
        if (oLog.isDebugEnabled()) {
            for (String indexName : indexNames)
                oLog.debug("Asking dummySearch for index %s", indexName);
        }

        if (oLog.isWarnEnabled()) {
            for (String indexName : indexNames) {
                if (!isInLowerCase(indexName))
                    oLog.warn("Index name (%s) for dummySearch should be in lowercase.", indexName);
            }
        }
    }

    /**
     * Skipping the key check and asking for the index name in each result lets getIndexName tie
     * every hit to its index; maxHits bounds how many hits come back.
     */
    private static SearchContent generateSearchContentToFindDummyDocuments(String[] indexNames, int maxHits) {
        SearchContent searchContent = new SearchContent();
        Collection<String> indexes = new ArrayList<>(Arrays.asList(indexNames));
        searchContent.setIndexNames(indexes);
        searchContent.setQuery("dummyindexasqwertyuiopasdf");
        searchContent.setMaxHits(maxHits);
        searchContent.setSearchInProperty("_instancename");
        searchContent.setSkipKeyCheck(true);
        searchContent.setIncludeIndexNameinSearchResult(true);
        return searchContent;
    }

    /**
     * putIfAbsent keeps values already found, and any other name takes the value stored under its
     * lowercase form. For example, asking for Work when the hit reported work maps Work to true,
     * and a name with no match maps to false.
     */
    private static void updateMissingIndexNamesInResults(Map<String, Boolean> results, String[] indexNames) {
        for (String indexName : indexNames) {
            results.putIfAbsent(indexName, containsLowerCaseKey(results, indexName));
        }
    }

    private static void logMessagesAboutDummySearchResults(Map<String, Boolean> results) {
        if (oLog.isDebugEnabled()) {
            for (String keyResult : results.keySet()) {
                oLog.debug("dummySearch for %s = %b", keyResult, results.get(keyResult));
            }
        }
    }

    private static boolean isInLowerCase(String word) {
        return word.equals(word.toLowerCase());
    }

    /**
     * The containsKey check comes first because get on an absent key returns null, which would
     * throw when unboxed.
     */
    private static boolean containsLowerCaseKey(Map<String, Boolean> results, String indexName) {
        String lowercaseIndexName = indexName.toLowerCase();
        return results.containsKey(lowercaseIndexName) && results.get(lowercaseIndexName);
    }

    /**
     * Zero names return an empty map without searching, one name uses the one-hit search, and more
     * names go through DummyDocumentsSearcher, which may call back here for the names it could not
     * settle.
     */
    private static Map<String, Boolean> searchDummyDocuments(Searcher searcher, String[] indexNames) {
        switch (indexNames.length) {
            case 0:
                return new HashMap<>(0);
            case 1:
                return searchDummyDocument(searcher, indexNames[0]);
            default:
                return new DummyDocumentsSearcher(searcher, indexNames).invoke();
        }
    }

    /**
     * Each hit's index name becomes a key mapped to true. The hit cap is one, and toMap throws
     * IllegalStateException if two hits report the same index.
     */
    private static Map<String, Boolean> searchDummyDocument(Searcher searcher, String indexName) {

        SearchContent searchContent = generateSearchContentToFindDummyDocuments(new String[]{indexName}, 1);
        return executeSearch(searchContent, searcher)
                .stream()
                .map(SearchUtils::getIndexName)
                .collect(Collectors.toMap(Function.identity(), n -> true));
    }

    private static List<SearchResult> executeSearch(SearchContent searchContent, Searcher searcher) {
        return searcher.search(searchContent);
    }

    /**
     * The index entry exists because the search content asked for index names in results; the cast
     * expects a String value.
     */
    private static String getIndexName(SearchResult searchResult) {
        return (String) searchResult.getResults().get("index");
    }

    /**
     * Summary of one multi-index search: the distinct indexes that had a hit, and how many hits
     * repeated an index already seen.
     */
    private static final class DuplicateDocumentsCheckerResult {
        private final ImmutableSet<String> indexesWithDummyDocuments;
        private final int numberOfDuplicates;

        private DuplicateDocumentsCheckerResult(Set<String> indexesWithDummyDocuments, int numberOfDuplicates) {
            this.indexesWithDummyDocuments = ImmutableSet.copyOf(indexesWithDummyDocuments);
            this.numberOfDuplicates = numberOfDuplicates;
        }

        private Map<String, Boolean> toIndexesHavingDummyDocuments() {
            return indexesWithDummyDocuments
                    .stream()
                    .collect(Collectors.toMap(Function.identity(), index -> true));
        }

        /**
         * True for two or more repeats; see DummyDocumentsSearcher.invoke for why a single repeat
         * is not enough to search again.
         */
        private boolean hasMoreThanOneDuplicate() {
            return numberOfDuplicates > 1;
        }

        /**
         * Keeps, in request order, the requested names whose exact spelling is absent from the set
         * of indexes that had hits.
         */
        private String[] findIndexesMissingInSearchResponse(String[] indexNames) {
            return Stream.of(indexNames)
                    .filter(this::isMissingInSearchResponse)
                    .toArray(String[]::new);
        }

        private boolean isMissingInSearchResponse(String indexName) {
            return !indexesWithDummyDocuments.contains(indexName);
        }
    }

    private static final class DuplicateDocumentsChecker {
        private final List<String> indexesWithDummyDocument;

        private DuplicateDocumentsChecker(List<String> indexesWithDummyDocument) {
            this.indexesWithDummyDocument = indexesWithDummyDocument;
        }

        /**
         * Each hit after the first for an index counts once; for example, hits a, a, b, a give the
         * set a, b and two duplicates.
         */
        private DuplicateDocumentsCheckerResult invoke() {
            Set<String> indexes = new HashSet<>();
            int numberOfDuplicates = 0;
            for (String indexName : indexesWithDummyDocument) {
                if (!indexes.add(indexName)) {
                    numberOfDuplicates++;
                }
            }
            return new DuplicateDocumentsCheckerResult(indexes, numberOfDuplicates);
        }
    }

    /**
     * Runs one search across several indexes and searches again only for the indexes the hit cap
     * may have crowded out.
     */
    private static final class DummyDocumentsSearcher {
        private final Searcher searcher;
        private final String[] indexNames;
        private final int maxHits;

        private DummyDocumentsSearcher(Searcher searcher, String[] indexNames) {
            this.searcher = searcher;
            this.indexNames = indexNames;
            this.maxHits = indexNames.length + 1; // +1 to guess the duplicates
        }

        /**
         * With n indexes the search allows n+1 hits. Fewer hits than the cap means the engine
         * returned all it had, so absent indexes truly lack the document. A full n+1 hits with one
         * duplicate means n distinct indexes, which is all of them when every hit names a
         * requested index. With two or more duplicates at most n-1 indexes are distinct, so some
         * may have been crowded out. For a, b, c the cap is 4, and hits a, a, a, b leave c to be
         * checked again through searchDummyDocuments.
         */
        private Map<String, Boolean> invoke() {
            List<String> indexesWithDummyDocument = findIndexesWithDummyDocuments();

            DuplicateDocumentsCheckerResult checkerResult = new DuplicateDocumentsChecker(indexesWithDummyDocument).invoke();
            Map<String, Boolean> results = checkerResult.toIndexesHavingDummyDocuments();

            if (hasReachedMaxHits(indexesWithDummyDocument) && checkerResult.hasMoreThanOneDuplicate()) {
                String[] namesMissingInSearchResponse = checkerResult.findIndexesMissingInSearchResponse(indexNames);
                results.putAll(searchDummyDocumentsFor(namesMissingInSearchResponse));
            }

            return results;
        }

        private Map<String, Boolean> searchDummyDocumentsFor(String[] indexes) {
            return SearchUtils.searchDummyDocuments(searcher, indexes);
        }

        private boolean hasReachedMaxHits(List<String> indexesWithDummyDocument) {
            return (maxHits == indexesWithDummyDocument.size());
        }

        /**
         * Collects into a list rather than a set, so repeated hits stay visible to
         * DuplicateDocumentsChecker.
         */
        private List<String> findIndexesWithDummyDocuments() {
            SearchContent searchContent = generateSearchContentToFindDummyDocuments(indexNames, maxHits);
            return executeSearch(searchContent, searcher)
                    .stream()
                    .map(searchResult -> getIndexName(searchResult))
                    .collect(Collectors.toList());
        }
    }
}
