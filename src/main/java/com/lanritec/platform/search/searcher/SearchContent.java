/*
 * Holds the full description of one search request: target index names, requested and standard
 * fields, user and policy filters with their logic strings, sort, group and aggregate fields,
 * fuzzy settings, nested-query settings and a set of mode flags, next to plain settable result
 * counts. Callers build it through setters and add methods. Most getters hand out the live lists
 * rather than copies, so a list taken from a getter can be changed in place. The copy constructor
 * derives a related request with its own tracking id and fresh lists for most collections.
 */
package com.lanritec.platform.search.searcher;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.TrackingIdGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class SearchContent {

    private static final String VERSION = ModuleVersion.register("$Id: SearchContent.java 207693 2016-08-11 23:17:59Z devuserone $");

    /**
     * Sentinel meaning no custom timeout; hasCustomTimeout treats any value above it, including 0,
     * as custom.
     */
    private final static int NO_TIMEOUT_INDICATOR = -1;

    private final String trackingId;

    /**
     * Insertion-ordered set: index names stay unique and keep the order they were first given in,
     * which getIndexName relies on to pick the first one.
     */
    private Collection<String> indexNames = Sets.newLinkedHashSet();

    private String searchInProperty;
    private boolean allResults;
    private List<String> keyFields;

    /**
     * Each request owns one instance and there is no setter, so callers change fuzzy settings
     * through the returned object.
     */
    private FuzzyAttributes fuzzyAttributes = new FuzzyAttributes();

    private int maxResults;

    /**
     * Starts at -1 and stays there until setResultCount is called; the copy constructor does not
     * carry it over, so copies start at -1 again.
     */
    private int resultCount = -1;

    private long totalResultCount;

    private int timeout = NO_TIMEOUT_INDICATOR;

    private List<String> standardFields;

    private List<String> fields;

    private List<AggregateField> aggregateFields;

    private List<GroupField> groupFields;

    private String filterLogic;

    private String policyFilterLogic;

    private List<SearchFilter> filters;

    private List<SearchFilter> policyFilters;

    private String securityFilterMode;

    private boolean securityViolated;

    private boolean onlyNestedQuery;
    private boolean includeNestedResults;

    // this is a single nestedContent
    private NestedSearchContent nestedContent;
    private boolean isMatchAllQuery;

    // not public
    protected String query;

    private int maxHits;

    private List<SortField> sortFields;

    private QueryRewrite queryRewrite;

    private String generatedQuery;

    private SlicingInfo slicingInfo;

    private boolean skipQueryAnalyzer;

    private List<String> obfuscatedQuery;

    private boolean queryOnlyMode;

    private boolean reportingMode;

    private boolean skipKeyCheck;

    private boolean includeIndexNameinSearchResult;

    public SearchContent() {
        // Every new request draws a fresh id from a new generator, while copies derive theirs from
        // the source's id instead.
        this.trackingId = new TrackingIdGenerator().nextTrackingId();
        // All list fields start as empty mutable lists so the add methods work at once;
        // queryRewrite, nestedContent, slicingInfo and the string fields stay null.
        this.fields = new ArrayList<>();
        this.standardFields = new ArrayList<>();
        this.filters = new ArrayList<>();
        this.policyFilters = new ArrayList<>();
        this.sortFields = new ArrayList<>();
        this.keyFields = new ArrayList<>();
        this.groupFields = new ArrayList<>();
        this.aggregateFields = new ArrayList<>();
        this.obfuscatedQuery = new ArrayList<>();
    }

    public SearchContent(SearchContent source) {
        this(source, "1");
    }

    /**
     * Builds a derived request. Most lists and the index-name set are copied, so later adds on
     * either object stay separate; filters and policy filters are rebuilt one by one; fuzzy
     * settings are copied into this object's own FuzzyAttributes. Fields not assigned here, among
     * them query, maxHits, queryRewrite, generatedQuery, the result counts, isMatchAllQuery,
     * skipKeyCheck and includeIndexNameinSearchResult, keep their defaults, and sort fields start
     * empty.
     */
    public SearchContent(SearchContent source, String trackingIdModifier) {
        // Example: a source id T with modifier 2 gives T-2; the one-argument constructor uses 1,
        // so copying that copy gives T-2-1.
        this.trackingId = source.trackingId + "-" + trackingIdModifier;

        indexNames = Sets.newLinkedHashSet(source.getIndexNames());
        searchInProperty = source.searchInProperty;
        allResults = source.allResults;
        maxResults = source.maxResults;
        timeout = source.timeout;
        fuzzyAttributes.setFuzziness(source.getFuzzyAttributes().getFuzziness());
        fuzzyAttributes.setPrefixLength(source.getFuzzyAttributes().getPrefixLength());
        fuzzyAttributes.setMaxExpansions(source.getFuzzyAttributes().getMaxExpansions());
        fields = new ArrayList<>(source.getFields());
        standardFields = new ArrayList<>(source.getStandardFields());
        groupFields = new ArrayList<>(source.getGroupFields());
        aggregateFields = new ArrayList<>(source.getAggregateFields());
        filterLogic = source.getFilterLogic();
        policyFilterLogic = source.getPolicyFilterLogic();
        filters = new ArrayList<>();
        SearchFilter filter;
        for (SearchFilter sf : source.getFilters()) {
            // Each copy carries name, operation type, values, label, analyze flag and indices, but
            // the values list and indices set are the same objects as in the source filter; the
            // term-query flag, column type and escaping flag are left at their defaults.
            filter = new SearchFilter(sf.getName(), sf.getOperationType(), sf.getValues(), sf.getLabel(), sf.isAnalyzeValue());
            filter.setIndices(sf.getIndices());
            filters.add(filter);
        }
        policyFilters = new ArrayList<>();
        for (SearchFilter sf : source.getPolicyFilters()) {
            filter = new SearchFilter(sf.getName(), sf.getOperationType(), sf.getValues(), sf.getLabel(), sf.isAnalyzeValue());
            filter.setIndices(sf.getIndices());
            policyFilters.add(filter);
        }
        sortFields = new ArrayList<>();

        securityFilterMode = source.securityFilterMode;
        securityViolated = source.securityViolated;
        onlyNestedQuery = source.onlyNestedQuery;
        includeNestedResults = source.includeNestedResults;
        // A null nested content stays null; otherwise it is copied, so changing the copy's nested
        // fields leaves the source alone.
        if (source.nestedContent != null) {
            this.nestedContent = new NestedSearchContent(source.nestedContent);
        }

        keyFields = new ArrayList<>(source.getKeyFields());
        slicingInfo = source.slicingInfo;
        obfuscatedQuery = source.obfuscatedQuery;
        queryOnlyMode = source.queryOnlyMode;
        reportingMode = source.reportingMode;
        skipQueryAnalyzer = source.skipQueryAnalyzer;
    }

    /**
     * The Optional is empty only if the stored id is null.
     */
    public Optional<String> getTrackingId() {
        return Optional.ofNullable(trackingId);
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Returns the first name in insertion order, lower-cased; at least one index name must be set
     * first. Example: names [Orders, Items] give orders.
     */
    public String getIndexName() {
        return Iterables.getFirst(indexNames, null).toLowerCase();
    }

    /**
     * Returns an immutable snapshot, so changes must go through setIndexNames or setIndexName.
     */
    public Collection<String> getIndexNames() {
        return ImmutableList.copyOf(this.indexNames);
    }

    /**
     * Lower-cases every name in order; because the set removes repeats before lower-casing, Orders
     * and orders are both kept and both come out as orders.
     */
    public String[] getLowerCasedIndexNamesArray() {
        return indexNames.stream()
                .map(StringUtils::lowerCase)
                .toArray(String[]::new);
    }

    /**
     * Replaces all index names with this single one; ImmutableList.of rejects a null name.
     */
    public void setIndexName(String indexName) {
        this.setIndexNames(ImmutableList.of(indexName));
    }

    /**
     * Copies into a new insertion-ordered set and drops repeats, so [A, B, A] becomes [A, B];
     * later changes to the caller's collection do not reach this object.
     */
    public void setIndexNames(Collection<String> indexNames) {
        this.indexNames = Sets.newLinkedHashSet(indexNames);
    }

    public String getSearchInProperty() {
        return searchInProperty;
    }

    public void setSearchInProperty(String searchInProperty) {
        this.searchInProperty = searchInProperty;
    }

    public boolean isAllResults() {
        return allResults;
    }

    public void setAllResults(boolean allResults) {
        this.allResults = allResults;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Example: timeout -1 gives false, 0 or 30 gives true, and any value below -1 gives false.
     */
    public boolean hasCustomTimeout() {
        return this.getTimeout() > NO_TIMEOUT_INDICATOR;
    }

    /**
     * Returns the live list; setFields stores the caller's list itself, so after that call both
     * sides share one list.
     */
    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<AggregateField> getAggregateFields() {
        return aggregateFields;
    }

    public void addAggregateField(AggregateField aggregateField) {
        aggregateFields.add(aggregateField);
    }

    public List<GroupField> getGroupFields() {
        return groupFields;
    }

    public void addGroupField(GroupField groupField) {
        groupFields.add(groupField);
    }

    public void addField(String field) {
        fields.add(field);
    }

    public List<String> getStandardFields() {
        return standardFields;
    }

    public void setStandardFields(List<String> standardFields) {
        this.standardFields = standardFields;
    }

    public void addStandardField(String field) {
        standardFields.add(field);
    }

    public String getFilterLogic() {
        return filterLogic;
    }

    public void setPolicyFilterLogic(String policyFilterLogic) { this.policyFilterLogic = policyFilterLogic; }

    public String getPolicyFilterLogic() {
        return policyFilterLogic;
    }

    public void setFilterLogic(String filterLogic) {
        this.filterLogic = filterLogic;
    }

    /**
     * Appends a filter label to the user filter logic with AND: blank logic plus B gives B, and
     * logic A plus B gives A AND B. It adds no filter and leaves the policy filter logic alone.
     */
    public void addToFilterLogic(String label) {
        StringBuilder newLogic = new StringBuilder();
        if (com.lanritec.belvarex.pub.util.StringUtils.isBlank(filterLogic) || "".equals(filterLogic)) {
            newLogic.append(label);
        } else {
            newLogic.append(filterLogic).append(" AND ").append(label);
        }
        this.setFilterLogic(newLogic.toString());
    }

    public List<SearchFilter> getFilters() {
        return filters;
    }

    public void addFilter(SearchFilter filter) {
        this.filters.add(filter);
    }

    public List<SearchFilter> getPolicyFilters() {
        return policyFilters;
    }

    public void addPolicyFilter(SearchFilter filter) {
        this.policyFilters.add(filter);
    }

    /**
     * Removes every user filter whose label equals the given one, going through the iterator so
     * the list is not changed behind the loop; policy filters are not searched.
     */
    public void removeFilter(String label) {
        for (Iterator<SearchFilter> it = filters.iterator(); it.hasNext();) {
            SearchFilter filter = it.next();
            if (filter.getLabel().equals(label)) {
                it.remove();
            }
        }
    }

    /**
     * Clears the list in place, so a list reference taken earlier from getFilters is emptied too;
     * policy filters and the filter logic string stay as they are.
     */
    public void removeAllFilters() {
        this.getFilters().clear();
    }

    public int getMaxHits() {
        return maxHits;
    }

    public void setMaxHits(int maxHits) {
        this.maxHits = maxHits;
    }

    public List<SortField> getSortFields() {
        return sortFields;
    }

    public void addSortField(SortField field) {
        this.sortFields.add(field);
    }

    public QueryRewrite getQueryRewrite() {
        return queryRewrite;
    }

    public void setQueryRewrite(QueryRewrite queryRewrite) {
        this.queryRewrite = queryRewrite;
    }

    public FuzzyAttributes getFuzzyAttributes() {
        return fuzzyAttributes;
    }

    public int getResultCount() {
        return resultCount;
    }

    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }

    /**
     * Returns total number of hits
     *
     * @return totalResultCount
     */
    public long getTotalResultCount() {
        return totalResultCount;
    }

    public void setTotalResultCount(long aTotalResultCount) {
        this.totalResultCount = aTotalResultCount;
    }

    public boolean isOnlyNestedQuery() {
        return onlyNestedQuery;
    }

    public void setOnlyNestedQuery(boolean aOnlyNestedQuery) {
        this.onlyNestedQuery = aOnlyNestedQuery;
    }

    public boolean isIncludeNestedResults() {
        return includeNestedResults;
    }

    public void setIncludeNestedResults(boolean aIncludeNestedResults) {
        this.includeNestedResults = aIncludeNestedResults;
    }

    public NestedSearchContent getNestedContent() {
        return nestedContent;
    }

    public void setNestedContent(NestedSearchContent nestedContent) {
        this.nestedContent = nestedContent;
    }

    public List<String> getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(List<String> keyFields) {
        this.keyFields = keyFields;
    }

    public String getSecurityFilterMode() {
        return securityFilterMode;
    }

    public void setSecurityFilterMode(String securityMode) {
        this.securityFilterMode = securityMode;
    }

    public String getGeneratedQuery() {
        return generatedQuery;
    }

    public void setGeneratedQuery(String aGeneratedQuery) {
        generatedQuery = aGeneratedQuery;
    }

    /**
     * Falls back to a new SlicingInfo built from the current maxHits when none is set. orElse
     * builds that fallback on every call, even when a value exists, and it is never stored, so
     * changes made to a returned fallback are lost.
     */
    public SlicingInfo getSlicingInfo() {
        return Optional.ofNullable(slicingInfo).orElse(new SlicingInfo(this.getMaxHits()));
    }

    public void setSlicingInfo(SlicingInfo slicingInfo) {
        this.slicingInfo = slicingInfo;
    }

    public boolean isSkipQueryAnalyzer() {
        return skipQueryAnalyzer;
    }

    public void setSkipQueryAnalyzer(boolean skipQueryAnalyzer) {
        this.skipQueryAnalyzer = skipQueryAnalyzer;
    }

    public List<String> getObfuscatedQuery() {
        return obfuscatedQuery;
    }

    public void addObfuscatedQuery(String query) {
        this.obfuscatedQuery.add(query);
    }

    public boolean isQueryOnlyMode() {
        return queryOnlyMode;
    }

    public void setQueryOnlyMode(boolean queryOnly) {
        queryOnlyMode = queryOnly;
    }

    public boolean isReportingMode() {
        return reportingMode;
    }

    public void setReportingMode(boolean mode) {
        reportingMode = mode;
    }

    @Override
    public String toString() {
        // Wraps describeInto's output; because describeInto starts with a separator, the text
        // reads SearchContent [, indexNames=...].
        StringBuilder builder = new StringBuilder();
        builder.append("SearchContent [");
        this.describeInto(builder);
        builder.append("]");
        return builder.toString();
    }

    protected void describeInto(StringBuilder builder) {
        builder
                .append(", indexNames=").append(indexNames)
                .append(", searchInProperty=").append(searchInProperty)
                .append(", fields=").append(fields)
                .append(", standardFields=").append(standardFields)
                .append(", allResults=").append(allResults)
                .append(", maxResults=").append(maxResults)
                .append(", timeout=").append(timeout)
                .append(", filterLogic=").append(filterLogic)
                .append(", filters=").append(filters)
                .append(", policyFilterLogic=").append(policyFilterLogic)
                .append(", policyFilters=").append(policyFilters)
                .append(", securityFilterMode=").append(securityFilterMode)
                .append(", nestedContent=").append(nestedContent)
                .append(", slicingInfo=").append(slicingInfo)
                .append(", keyFields=").append(keyFields)
                .append(", maxHits=").append(maxHits)
                .append(", resultCount=").append(resultCount)
                .append(", totalResultCount=").append(totalResultCount)
                .append(", sortFields=").append(sortFields)
                .append(", queryRewrite=").append(queryRewrite)
                .append(", fuzziness=").append(fuzzyAttributes.getFuzziness())
                .append(", prefixLength=").append(fuzzyAttributes.getPrefixLength())
                .append(", maxExpansions=").append(fuzzyAttributes.getMaxExpansions())
                .append(", queryOnlyMode=").append(queryOnlyMode)
                .append(", onlyNestedQuery=").append(onlyNestedQuery)
                .append(", isMatchAllQuery=").append(isMatchAllQuery)
                .append(", includeNestedResults=").append(includeNestedResults)
                .append(", includeIndexNameinSearchResult=").append(includeIndexNameinSearchResult)
                .append(", generatedQuery=").append(generatedQuery)
                .append(", reportingMode=").append(reportingMode)
                .append(", skipKeyCheck=").append(skipKeyCheck)
                .append(", skipQueryAnalyzer=").append(skipQueryAnalyzer);
    }

    public enum QueryRewrite {
        PREFIX,
        WILDCARD,
        FUZZY
    }

    /**
     * Settings for a single nested query: the path it runs under, the property it searches in, the
     * fields it returns and a count that falls back to a default.
     */
    public static class NestedSearchContent {
        /**
         * Used whenever nestedCount is zero or negative.
         */
        private static final int NESTED_COUNT = 10;

        private String queryPath;

        private String searchInProperty;
        private List<String> fields;
        private int nestedCount;

        /**
         * The field list starts empty and nestedCount at 0, which getNestedCount turns into the
         * default.
         */
        public NestedSearchContent(String path, String searchInProperty) {
            this.queryPath = path;
            this.searchInProperty = searchInProperty;
            this.fields = new ArrayList<>();
        }

        /**
         * Copies the raw count, so an unset 0 stays 0 on the copy until getNestedCount is called;
         * the field list is copied, not shared.
         */
        public NestedSearchContent(NestedSearchContent source) {
            this.nestedCount = source.nestedCount;
            this.searchInProperty = source.searchInProperty;
            this.queryPath = source.queryPath;
            this.fields = new ArrayList<>(source.getFields());
        }

        public String getQueryPath() {
            return queryPath;
        }

        public String getSearchInProperty() {
            return searchInProperty;
        }

        public void setSearchInProperty(String aSearchInProperty) {
            searchInProperty = aSearchInProperty;
        }

        public List<String> getFields() {
            return fields;
        }

        /**
         * Stores the default on the first read when the count is 0 or less: a count of 0 or -3
         * becomes 10 and stays 10, while 5 is returned unchanged. toString shows the raw field, so
         * it prints 0 before that first read.
         */
        public int getNestedCount() {
            if (nestedCount <= 0) {
                nestedCount = NESTED_COUNT;
            }
            return nestedCount;
        }

        public void setNestedCount(int aCount) {
            nestedCount = aCount;
        }

        @Override
        public String toString() {
            return "Nested{" +
                    "queryPath='" + queryPath + '\'' +
                    ", searchInProperty='" + searchInProperty + '\'' +
                    ", fields=" + fields +
                    ", nestedCount=" + nestedCount +
                    '}';
        }
    }

    public boolean isMatchAllQuery() {
        return isMatchAllQuery;
    }

    public void setMatchAllQuery(boolean aIsMatchAllQuery) {
        this.isMatchAllQuery = aIsMatchAllQuery;
    }

    public boolean isSkipKeyCheck() {
        return skipKeyCheck;
    }

    public void setSkipKeyCheck(boolean skipKeyCheck) {
        this.skipKeyCheck = skipKeyCheck;
    }

    public boolean isIncludeIndexNameinSearchResult() {
        return includeIndexNameinSearchResult;
    }

    public void setIncludeIndexNameinSearchResult(boolean includeIndexNameinSearchResult) {
        this.includeIndexNameinSearchResult = includeIndexNameinSearchResult;
    }
}
