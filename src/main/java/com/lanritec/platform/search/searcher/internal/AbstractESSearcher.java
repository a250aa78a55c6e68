package com.lanritec.platform.search.searcher.internal;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.internal.SearchConfiguration;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.ObfuscatedSearchContent;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;
import com.lanritec.platform.search.searcher.SortField;
import com.lanritec.platform.search.searcher.internal.aggregation.ESAggregation;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.AbstractAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Contains utility function and search implementation delegation for
 * ElasticSearch.
 *
 */
public abstract class AbstractESSearcher implements Searcher<SearchContent> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.ESSearcher");
    public static final String MSG_ERROR_TRACE = "Error trace: ";
    public static final String MSG_FAILED_SEARCH_REQ_MASTER_NOT_AVAILABLE = "Search request failed. Query: [%s], Index [%s]. Possible cause: Master node is not reachable.";
    public static final String MSG_FAILED_SEARCH_REQ_INDEX_NOT_AVAILABLE = "Search request failed. Query: [%s], Index [%s]. Possible cause: Index is not available.";
    public static final String MSG_FAILED_SEARCH_REQ = "Search request failed. Query: [%s], Index [%s]";
    public static final String MSG_TIMED_OUT_SEARCH_REQ = "Search request timed out. Query: [%s], Index [%s]";
    protected static final String MSG_THRESHOLD_EXCEEDED_PREAMBLE = "Search query execution took more than the defined alert threshold (threshold: ";
    protected static final String MSG_TIMEOUT_PREAMBLE = "Search query timed out (timeout value: ";
    /**
     * A single "*" entry asks for every stored field; resolveFieldsToAdd returns it unless
     * reporting mode names specific fields.
     */
    private static final Iterable<String> ALL_FIELDS = ImmutableSet.of("*");

    protected Function<SearchContent, Collection<AbstractAggregationBuilder>> aggregationGenerator;
    protected QueryGenerator<SearchContent, QueryBuilder> queryGenerator;
    protected SearchProvider searchProvider;
    protected SearchConfiguration config;
    protected QueryPhrasePreprocessor queryPhrasePreprocessor;

    public AbstractESSearcher(SearchProvider provider, SearchConfiguration searchConfig,
            QueryPhrasePreprocessor queryPhrasePreprocessor) {
        this.searchProvider = provider;
        this.config = searchConfig;
        this.aggregationGenerator = ESAggregation.generator();
        this.queryPhrasePreprocessor = queryPhrasePreprocessor;
        this.queryGenerator = new ESQueryGenerator(this.queryPhrasePreprocessor);
    }

    @Override
    public List<SearchResult> search(SearchContent content) {
        // A DefaultQueryExecutionObserver stands in when the caller passes none, so both overloads
        // share one execution path.
        return search(content, new DefaultQueryExecutionObserver());
    }

    @Override
    public List<SearchResult> search(SearchContent content, QueryExecutionObserver queryExecutionObserver) {
        // generateQuery may replace the content's query text with its preprocessed form, so
        // executeQuery and later getQuery calls see the rewritten text.
        return executeQuery(content, queryGenerator.generateQuery(content), queryExecutionObserver);
    }

    /**
     * Executes generated search query only if query-only and reporting are not
     * enabled.
     * 
     * @param content
     * @param query
     * @param queryExecutionObserver
     * @return
     */
    protected abstract List<SearchResult> executeQuery(SearchContent content, QueryBuilder query,
            QueryExecutionObserver queryExecutionObserver);

    /**
     * Generates {@link SearchSourceBuilder}
     * 
     * @param content
     * @param fieldsToAdd
     * @param query
     * @param slicing
     * @return
     */
    protected SearchSourceBuilder generateSearchRequestBuilder(SearchContent content, Iterable<String> fieldsToAdd,
            QueryBuilder query, SlicingInfo slicing) {

        // Paging is set before aggregations on purpose: addAggregations may force size to 0
        // afterwards. For example, from 20 and size 10 with one aggregation gives from 20 and size
        // 0.
        SearchSourceBuilder builder = new SearchSourceBuilder();

        builder.query(query);
        builder.from(slicing.getFrom());
        builder.size(slicing.getSize());

        // With ALL_FIELDS this adds the single stored field "*".
        addFields(fieldsToAdd, builder);

        addAggregations(content, builder);
        addSortedFields(content, builder);

        return builder;
    }

    /**
     * Adds "stored fields" to the search request
     * 
     * @param fields
     * @param builder
     */
    protected void addFields(Iterable<String> fields, SearchSourceBuilder builder) {

        // An empty iterable adds no stored fields.
        for (String field : fields) {
            builder.storedField(field);
        }
    }

    /**
     * Adds metadata for aggregations
     * 
     * @param content
     * @param builder
     */
    private void addAggregations(SearchContent content, SearchSourceBuilder builder) {

        // An empty collection means a plain hit search, and the size from slicing is kept.
        Collection<AbstractAggregationBuilder> aggregations = aggregationGenerator.apply(content);

        if (aggregations.isEmpty()) {
            return;
        }

        // only the aggregation results are returned, no hits
        builder.size(0);
        for (AbstractAggregationBuilder aggregation : aggregations) {
            builder.aggregation(aggregation);
        }
    }

    /**
     * Sets sort order for search
     */
    private void addSortedFields(SearchContent content, SearchSourceBuilder builder) {

        for (SortField field : content.getSortFields()) {
            // DESC is the default. Only an explicit ASC type changes it, so a null or any other
            // type sorts descending.
            SortOrder order = SortOrder.DESC;

            if (field.getType() != null && field.getType() == SortType.ASC) {
                order = SortOrder.ASC;
            }
            // Sorts are added in list order, so the first SortField is the primary sort key.
            builder.sort(field.getName(), order);
        }
    }

    /**
     * These overloads write only when debug is enabled. They take a plain message, a message with
     * a throwable, or a message with parameters handed to the logger.
     */
    protected void logDebugMsg(String msg) {
        if (oLog.isDebugEnabled()) {
            oLog.debug(msg);
        }
    }

    protected void logDebugMsg(String msg, Throwable t) {
        if (oLog.isDebugEnabled()) {
            oLog.debug(msg, t);
        }
    }

    protected void logDebugMsg(String msg, Object... o) {
        if (oLog.isDebugEnabled()) {
            oLog.debug(msg, o);
        }
    }

    /**
     * If reporting is enabled this method will add the obfuscated search query
     * to the content and return true if query-only is true, otherwise it
     * returns false.
     * 
     * @param content
     * @param slicing
     * @param fieldsToAdd
     * @return
     */
    protected boolean reportingValidation(SearchContent content, SlicingInfo slicing, Iterable<String> fieldsToAdd) {
        if (content.isReportingMode()) {
            // Obfuscate search content

            content.addObfuscatedQuery(generateSearchRequestBuilder(content, fieldsToAdd,
                    queryGenerator.generateQuery(new ObfuscatedSearchContent(content)), slicing).toString());

            return content.isQueryOnlyMode();
        }

        return false;
    }

    /**
     * Returns the requested stored fields if reporting is enabled and stored
     * fields are provided, otherwise all fields
     * 
     * @param content
     * @return
     */
    Iterable<String> resolveFieldsToAdd(SearchContent content) {

        // The three lists are merged into a HashSet, which drops duplicates and does not keep
        // order. For example, key {a}, standard {b} and fields {a, c} give {a, b, c}.
        if (content.isReportingMode() && storedFieldsRequested(content)) {
            Set<String> storedFields = new HashSet<>();

            storedFields.addAll(content.getKeyFields());
            storedFields.addAll(content.getStandardFields());
            storedFields.addAll(content.getFields());

            return storedFields;
        }
        return ALL_FIELDS;
    }

    private boolean storedFieldsRequested(SearchContent content) {
        // True when at least one of the three field lists is non-empty.
        return (!content.getKeyFields().isEmpty() || !content.getStandardFields().isEmpty()
                || !content.getFields().isEmpty());
    }

    /**
     * Logs execution time alerts if exceeds threshold
     * 
     * @param preamble
     * @param time
     * @param query
     * @param threshold
     */
    static void logAlert(String preamble, long time, String query, long threshold) {

        // The message is built only when alerts are enabled. NumberFormat uses the default locale
        // with grouping and no fraction digits, so in a US locale 12345 prints as "12,345". The
        // text is: preamble, threshold, " ms, actual: ", time, " ms)", a tab, then the query.
        if (oLog.isAlertEnabled()) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(0);
            nf.setGroupingUsed(true);
            StringBuilder warning = StringBuilderFactory.acquire();
            warning.append(preamble).append(nf.format(threshold)).append(" ms, actual: ").append(nf.format(time))
                    .append(" ms)");

            warning.append("\tSearchQuery: ").append(query);

            // The raw time and threshold are also passed as numbers, next to the formatted text.
            oLog.alert("PEGA0054", StringBuilderFactory.exchangeForString(warning), time, threshold, null, null);
        }
    }

    protected String obfuscateQuery(SearchContent content) {
        // Only the exact text "query" : "<query>" with this spacing is masked. If the generated
        // query is not written that way, the string comes back unchanged.
        return content.getGeneratedQuery().replace("\"query\" : \"" + content.getQuery() + "\"", "\"query\" : \"***OBFUSCATED***\"");
    }
}
