/*
 * Builds the Elasticsearch QueryBuilder for a SearchContent. A match-all request returns at once.
 * Otherwise the content is validated, and data filters are built in one of two ways: as a bool
 * tree from postfix filter logic when QueryGenUtils.useTermQuery allows it, or as query-string
 * text from the raw logic. The main query is preprocessed and written back into the content, then
 * built as a plain, nested or combined query_string query. The result combines these parts: the
 * query as must, data filters as a filter clause, or both data and policy filters as must.
 */
package com.lanritec.platform.search.searcher.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.query.util.PostFixLogicConverter;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.FuzzyAttributes;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.SearchNestedFilter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.InnerHitBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.ScriptQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;

public class ESQueryGenerator implements QueryGenerator<SearchContent, QueryBuilder> {

    private static final String VERSION = ModuleVersion
            .register("$Id: FTSQueryGenerator.java 207693 2016-08-11 23:17:59Z jdoe $");

    private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.ESQueryGenerator");
    /**
     * Analyzer set on query_string queries unless skipQueryAnalyzer is true.
     */
    private static final String PEGA_ANALYZER_CONST = "pega_analyzer";
    /**
     * In the string path the logic words must match exactly. The postfix path compares them
     * ignoring case.
     */
    private static final String AND_OPERATOR = "AND";
    private static final String OR_OPERATOR = "OR";
    private static final String NOT_OPERATOR = "NOT";
    /**
     * Parameter keys and stored script ids used by getScriptFilterBuilder.
     */
    private static final String USER_CODE = "userCode";
    private static final String RECORD_CODE = "recordCode";
    private static final String NATIVE_ONEOF_SCRIPT_CONST = "native_oneof_script";
    private static final String NATIVE_ALLOF_SCRIPT_CONST = "native_allof_script";
    private static final String NATIVE_INTEGERCOMPARISION_SCRIPT_CONST = "native_integercomparision_script";
    private QueryPhrasePreprocessor queryPhrasePreprocessor;

    /**
     * Renders a single SearchFilter as query-string text. Both the string path and the
     * query_string fallback for filters use it.
     */
    private final ESFilterQueryStringConverter esFilterQueryStringConverter = new ESFilterQueryStringConverter();

    public ESQueryGenerator(QueryPhrasePreprocessor queryPhrasePreprocessor) {
        this.queryPhrasePreprocessor = queryPhrasePreprocessor;
    }

    @Override
    public QueryBuilder generateQuery(SearchContent content) {

        // Match-all returns before validation, so filters, policy filters and nested settings are
        // ignored.
        if (content.isMatchAllQuery()) {
            return QueryBuilders.matchAllQuery();
        }

        validate(content);

        String filterQuery = "";
        QueryBuilder filterQueryBuilder = null;
        // The choice is made once for all data filters. Either every filter becomes a
        // QueryBuilder, or the whole logic becomes one query-string text.
        if (QueryGenUtils.useTermQuery(content.getFilters())) {
            filterQueryBuilder = buildFilterQueryForFilters(content.getFilters(), content.getFilterLogic(),
                    content.getSearchInProperty(), content.isSkipQueryAnalyzer());
        } else {
            filterQuery = buildFilterQueryString(content);
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("Generated search query: " + content.getQuery());
            oLog.debug("Generated filter query: " + filterQuery);
        }

        QueryBuilder queryBuilder = null;
        if (null != content.getQuery()) {
            String preprocessedQuery = queryPhrasePreprocessor.preProcess(content.getQueryRewrite(),
                    content.getQuery());
            if (oLog.isDebugEnabled()) {
                oLog.debug("Generated preprocessed query: " + preprocessedQuery);
            }
            // This changes the caller's SearchContent, so a second generateQuery on the same
            // content preprocesses text that was already preprocessed.
            content.setQuery(preprocessedQuery);
            queryBuilder = buildQuery(content);
        }
        // Non-empty string-path filter text is wrapped as query_string with AND as the default
        // operator. Unlike buildQueryStringQuery, no analyzer is set here.
        if (filterQueryBuilder == null && (!("".equals(filterQuery)))) {
            filterQueryBuilder = QueryBuilders.queryStringQuery(filterQuery).defaultField(content.getSearchInProperty())
                    .defaultOperator(Operator.AND).allowLeadingWildcard(Boolean.TRUE);
        }

        if (oLog.isDebugEnabled()) {
            if (queryBuilder != null) {
                oLog.debug("Search query DSL: " + queryBuilder.toString());
            }
            if (filterQueryBuilder != null) {
                oLog.debug("Filter query DSL: " + filterQueryBuilder.toString());
            }
        }

        // The final shapes, with query Q and data filter F, are as follows. With F: bool{must Q,
        // filter F}. Without F: Q alone, which is null when the content has no query.
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        if (queryBuilder != null) {
            boolQueryBuilder.must(queryBuilder);
        }

        // Policy filters go in as must clauses, not filter, and stop the method early. With Q, F
        // and policy P the result is bool{must [Q, F, P]}. Without F it is bool{must [Q, P]}.
        if (!content.getPolicyFilters().isEmpty()) {
            // get ABAC filters
            QueryBuilder abacFilters = buildFilterQueryForFilters(content.getPolicyFilters(),
                    content.getPolicyFilterLogic(), content.getSearchInProperty(), content.isSkipQueryAnalyzer());
            // only apply if found
            if (abacFilters != null) {
                // combine abac filters with data filters
                return
                // if data filters are found, set filter and policy filter as must
                filterQueryBuilder != null
                        ? boolQueryBuilder.must(filterQueryBuilder).must(abacFilters)
                        // if data filters are not found then combine query & ABAC as must
                        : boolQueryBuilder.must(abacFilters);
            }
        }

        // if filter found, add as filter, else return query builder
        return filterQueryBuilder != null ? boolQueryBuilder.filter(filterQueryBuilder) : queryBuilder;

    }

    /**
     * Checks so that the following parameter requirements are met: - if
     * includeNestedResults or onlyNestedQuery is true, then nestedContent must
     * not be null. - if queryRewrite is fuzzy, then fuzzyAttributes must have
     * a positive max expansions value.
     * 
     * @param content
     */
    private void validate(SearchContent content) {
        // Nested modes need nested metadata. Fuzzy rewrite needs fuzzy attributes with max
        // expansions above zero, for example 50.
        if (content.getNestedContent() == null && (content.isIncludeNestedResults() || content.isOnlyNestedQuery())) {
            throw new IllegalArgumentException("Missing Nested Content metadata; Check the arguments");
        }

        if (SearchContent.QueryRewrite.FUZZY == content.getQueryRewrite()
                && content.getFuzzyAttributes().getMaxExpansions() <= 0) {
            throw new IllegalArgumentException(
                    "Missing Fuzzy attributes metadata when FuzzySearch is enabled; Check the arguments");
        }
    }

    private QueryBuilder buildQuery(SearchContent content) {

        QueryBuilder queryBuilder = null;

        // Only-nested takes priority over include-nested. When neither is set, a plain
        // query_string is built on searchInProperty.
        if (content.isOnlyNestedQuery()) {
            queryBuilder = buildNestedQuery(content);

        }
        // includes both Nested and Non-Nested Query
        else if (content.isIncludeNestedResults()) {

            FuzzyAttributes fuzzyAttributes = (content.getQueryRewrite() == SearchContent.QueryRewrite.FUZZY)
                    ? content.getFuzzyAttributes()
                    : null;
            QueryBuilder workQuery = buildQueryStringQuery(content.getQuery(), content.getSearchInProperty(),
                    fuzzyAttributes, content.isSkipQueryAnalyzer());
            QueryBuilder nestedQuery = buildNestedQuery(content);

            // Two should clauses with no must mean a document matches through its top-level field
            // or a nested match.
            queryBuilder = QueryBuilders.boolQuery().should(workQuery).should(nestedQuery);

        } else {
            FuzzyAttributes fuzzyAttributes = (content.getQueryRewrite() == SearchContent.QueryRewrite.FUZZY)
                    ? content.getFuzzyAttributes()
                    : null;
            queryBuilder = buildQueryStringQuery(content.getQuery(), content.getSearchInProperty(), fuzzyAttributes,
                    content.isSkipQueryAnalyzer());
        }

        return queryBuilder;
    }

    private QueryBuilder buildNestedQuery(SearchContent content) {

        SearchContent.NestedSearchContent nestedContent = content.getNestedContent();

        // inner hits provide retrieval of the matching nested results
        InnerHitBuilder innerHitsBuilder = new InnerHitBuilder();
        // Inner-hit stored fields are prefixed with the path, so path "items" and field "name"
        // give "items.name". This keeps each inner hit to those fields.
        String prefixFields = nestedContent.getQueryPath() + ".";
        innerHitsBuilder.setName(nestedContent.getQueryPath()).setSize(nestedContent.getNestedCount());
        // set stored fields
        List storedFields = new ArrayList<String>();
        for (String field : nestedContent.getFields()) {
            storedFields.add(prefixFields + field);
        }
        // this is the main point of using this logic, if we return all the fields, all the doc will be returned inside
        // nested result
        innerHitsBuilder.setStoredFieldNames(storedFields);
        innerHitsBuilder.setSize(nestedContent.getNestedCount());

        // ScoreMode.None means nested matches add no score. The inner hits are named after the
        // query path.
        return QueryBuilders.nestedQuery(content.getNestedContent().getQueryPath(), generateNestedQuery(content),
                ScoreMode.None).innerHit(innerHitsBuilder);
    }

    private QueryBuilder buildQueryStringQuery(String query, String searchInProperty, FuzzyAttributes fuzzyAttributes,
            boolean skipQueryAnalyzer) {
        // AND requires every term. Wildcard terms are analyzed, and leading wildcards such as
        // "*term" are allowed.
        QueryStringQueryBuilder builder = QueryBuilders.queryStringQuery(query).defaultField(searchInProperty)
                .defaultOperator(Operator.AND).analyzeWildcard(true).allowLeadingWildcard(Boolean.TRUE);
        if (!skipQueryAnalyzer) {
            builder.analyzer(PEGA_ANALYZER_CONST);
        }

        // Fuzzy settings apply only when attributes are passed. Callers pass them for FUZZY
        // rewrite on the main query and always pass null for filters.
        if (fuzzyAttributes != null) {
            builder.fuzziness(Fuzzyness.enumOf(fuzzyAttributes.getFuzziness()))
                    .fuzzyPrefixLength(fuzzyAttributes.getPrefixLength())
                    .fuzzyMaxExpansions(fuzzyAttributes.getMaxExpansions());
        }

        return builder;
    }

    private String buildFilterQueryString(SearchContent content) {
        return buildFilterQueryString(content.getFilterLogic(), content.getFilters());
    }

    /**
     * Walks the logic character by character. Parentheses and the words AND, OR and NOT are copied
     * through. Any other word is a filter label, and it is replaced by that filter's query text.
     */
    private String buildFilterQueryString(String searchFilterLogic, List<SearchFilter> filters) {
        StringBuilder filterQuery = new StringBuilder();
        String lastAdded = "";
        String filterLogic = searchFilterLogic;
        // Blank logic yields "", so no data filter is applied even if filters are listed.
        if (StringUtils.isBlank(filterLogic)) {
            return "";
        }
        for (int i = 0; i < filterLogic.length(); i++) {
            char c = filterLogic.charAt(i);
            if (c == '(') {
                filterQuery.append(" ").append("( ");
                lastAdded = " ( ";
            } else if (c == ')') {
                // Spaces are skipped and do not update lastAdded, so "( )" is rejected as empty
                // parentheses.
                if (" ( ".equals(lastAdded)) {
                    final String message = "pzInvalidFilterLogic";
                    IllegalArgumentException ex = new IllegalArgumentException(message);
                    throw ex;
                }
                filterQuery.append(" ").append(") ");
                lastAdded = " ) ";
            } else if (c != ' ') {
                // getMinIndex gives the end of the word that starts at i. Setting i to one before
                // it lets the loop increment resume exactly there.
                int minIndex = QueryGenUtils.getMinIndex(filterLogic, i);
                String logicWord = filterLogic.substring(i, minIndex);
                i = minIndex - 1;
                if (logicWord.equals(AND_OPERATOR) || logicWord.equals(OR_OPERATOR) || NOT_OPERATOR.equals(logicWord)) {
                    filterQuery.append(" ").append(logicWord).append(" ");
                    lastAdded = logicWord;
                } else {
                    // Any word that is not an operator must be a label. An unknown label throws in
                    // getFilter.
                    lastAdded = esFilterQueryStringConverter.generateFilterQuery(getFilter(logicWord, filters));
                    filterQuery.append(lastAdded);
                }
            }
        }
        return filterQuery.toString();
    }

    private SearchFilter getFilter(String logicLabel, List<SearchFilter> filters) {
        for (SearchFilter filter : filters) {
            // Labels are compared exactly, and with duplicate labels the first filter in the list
            // wins.
            if (filter.getLabel().equals(logicLabel)) {
                return filter;
            }
        }
        throw new IllegalArgumentException("Invalid logic label specified: " + logicLabel);
    }

    private QueryBuilder generateFilterQuery(String token, List<SearchFilter> filters, String SearchOnProperty,
            boolean skipQueryAnalyzer) {
        // Checks run in a fixed order: stored-script filters first, then term filters, then nested
        // filters, and finally the query_string fallback.
        SearchFilter filter = getFilter(token, filters);
        QueryBuilder filterBuilder = getScriptFilterBuilder(filter);
        if (filterBuilder != null) {
            return filterBuilder;
        }

        if (filter.isTermQuery()) {
            return buildTermQuery(filter);
        }
        if (filter instanceof SearchNestedFilter) {
            return buildNestedQuery(SearchOnProperty, skipQueryAnalyzer, filter);
        } else {
            return buildQueryStringQuery(esFilterQueryStringConverter.generateFilterQuery(filter), SearchOnProperty,
                    null, skipQueryAnalyzer);
        }
    }

    private QueryBuilder buildTermQuery(SearchFilter filter) {
        QueryBuilder queryBuilder = null;
        // IS_NOTNULL becomes exists and IS_NULL becomes must_not exists. Any other type is a term
        // query on the first value only, which must be a String.
        if (filter.getOperationType() == SearchFilter.FilterType.IS_NOTNULL) {
            queryBuilder = QueryBuilders.existsQuery(filter.getName());
        } else if (filter.getOperationType() == SearchFilter.FilterType.IS_NULL) {
            queryBuilder = QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(filter.getName()));
        } else {
            queryBuilder = QueryBuilders.termQuery(filter.getName(), (String) filter.getValues().get(0));
        }
        return queryBuilder;
    }

    private QueryBuilder buildNestedQuery(String SearchOnProperty, boolean skipQueryAnalyzer, SearchFilter filter) {
        SearchNestedFilter nestedFilter = (SearchNestedFilter) filter;
        // Each branch subscript becomes a required nested match. The nested filter itself is the
        // list of branch descriptions.
        BoolQueryBuilder branchQuery = buildBranchQuery(nestedFilter);
        NestedQueryBuilder nestedBuilder = QueryBuilders
                .nestedQuery(
                        nestedFilter.getPath(), buildQueryStringQuery(
                                esFilterQueryStringConverter.generateFilterQuery(filter), SearchOnProperty, null,
                                skipQueryAnalyzer),
                        ScoreMode.None);
        // If no branch has a subscript, the nested query is returned bare. Otherwise it joins the
        // subscript clauses as a further must.
        return branchQuery.hasClauses() ? branchQuery.must(nestedBuilder) : nestedBuilder;
    }

    private BoolQueryBuilder buildBranchQuery(Iterable<SearchNestedFilter.BranchDescription> branchDecriptions) {
        // Branches "a"(x), "b", "c"(y) build paths "a", "a.b" and "a.b.c". That gives nested("a",
        // a._subscript = x) and nested("a.b.c", a.b.c._subscript = y), with nothing for "b".
        BoolQueryBuilder branchSubscriptsFilter = QueryBuilders.boolQuery();
        StringBuilder path = new StringBuilder();
        branchDecriptions.forEach(branchDesc -> {
            path.append(branchDesc.getPropertyName());
            branchDesc.getSubscript().ifPresent(subscript -> {
                String pathString = path.toString();
                branchSubscriptsFilter.must(QueryBuilders.nestedQuery(pathString,
                        QueryBuilders.matchQuery(pathString + "._subscript", subscript), ScoreMode.None));
            });
            path.append('.');
        });
        return branchSubscriptsFilter;
    }

    private QueryBuilder getScriptFilterBuilder(SearchFilter filter) {
        ScriptType type;
        String lang_Native;
        AbstractQueryBuilder builder = null;
        // Every script filter refers to a stored painless script by id. ALLOF and ONEOF pass the
        // first value as userCode and the filter name as recordCode.
        lang_Native = "painless";
        type = ScriptType.STORED;
        if (SearchFilter.FilterType.ALLOF == filter.getOperationType()) {
            Map<String, Object> params = new HashMap<>();
            params.put(USER_CODE, filter.getValues().get(0));
            params.put(RECORD_CODE, filter.getName());
            builder = new ScriptQueryBuilder(new Script(type, lang_Native, NATIVE_ALLOF_SCRIPT_CONST, params))
                    .queryName("allof");
        } else if (SearchFilter.FilterType.ONEOF == filter.getOperationType()) {
            Map<String, Object> params = new HashMap<>();
            params.put(USER_CODE, filter.getValues().get(0));
            params.put(RECORD_CODE, filter.getName());
            builder = new ScriptQueryBuilder(new Script(type, lang_Native, NATIVE_ONEOF_SCRIPT_CONST, params))
                    .queryName("oneof");
        } else {
            // The value list is turned into text and its brackets are removed: [5] becomes "5" and
            // [1, 2] becomes "1, 2". It is passed with the field name and the operation name.
            if (filter.getType() == ColumnType.INT) {
                String resolvedValue = filter.getValues().toString();
                if (resolvedValue.startsWith("[")) {
                    resolvedValue = StringUtils.replaceAll(resolvedValue, "[", "");
                    resolvedValue = StringUtils.replaceAll(resolvedValue, "]", "");
                }
                Map<String, Object> params = new HashMap<>();
                params.put("rightOperand", resolvedValue);
                params.put("leftOperand", filter.getName());
                params.put("operation", filter.getOperationType().toString());
                builder = new ScriptQueryBuilder(
                        new Script(type, lang_Native, NATIVE_INTEGERCOMPARISION_SCRIPT_CONST, params))
                                .queryName("IntegerComparision");
            }
        }

        // Null means this filter is not script-based, and generateFilterQuery goes on to its other
        // cases.
        return builder;
    }

    private QueryBuilder buildFilterQueryForFilters(List<SearchFilter> filters, String filterLogic,
            String searchOnProperty, boolean skipQueryAnalyzer) {
        List<String> tokenList = new ArrayList<String>();
        PostFixLogicConverter queryConverter;
        // Blank logic leaves the token list empty, so the method returns null and no data filter
        // is added.
        if (!StringUtils.isBlank(filterLogic)) {
            queryConverter = new PostFixLogicConverter();
            tokenList = queryConverter.getPostfixLogic(filterLogic);
        }
        Deque<QueryBuilder> deque = new ArrayDeque<>();
        // Evaluates postfix tokens with a stack. For tokens 1 2 OR 3 AND, filters 1 and 2 are
        // pushed, OR pops both into bool{should}, 3 is pushed, and AND pops 3 and the OR node into
        // bool{must}. An operator with too few operands makes pop throw NoSuchElementException.
        for (String token : tokenList) {
            if (AND_OPERATOR.equalsIgnoreCase(token)) {
                BoolQueryBuilder filter = new BoolQueryBuilder();
                filter.must(deque.pop());
                filter.must(deque.pop());
                deque.push(filter);
            } else if (OR_OPERATOR.equalsIgnoreCase(token)) {
                BoolQueryBuilder filter = new BoolQueryBuilder();
                filter.should(deque.pop());
                filter.should(deque.pop());
                deque.push(filter);
            } else if (NOT_OPERATOR.equalsIgnoreCase(token)) {
                BoolQueryBuilder filter = new BoolQueryBuilder();
                filter.mustNot(deque.pop());
                deque.push(filter);
            } else {
                QueryBuilder queryBuilder = generateFilterQuery(token, filters, searchOnProperty, skipQueryAnalyzer);
                deque.push(queryBuilder);
            }
        }
        if (!deque.isEmpty()) {
            return deque.pop();
        }
        return null;
    }

    private QueryBuilder generateNestedQuery(SearchContent content) {
        // The nested query searches the path plus the nested property: path "items" and property
        // "content" give "items.content". Fuzzy settings follow the main query's rewrite mode.
        FuzzyAttributes fuzzyAttributes = (content.getQueryRewrite() == SearchContent.QueryRewrite.FUZZY)
                ? content.getFuzzyAttributes()
                : null;
        return buildQueryStringQuery(
                // query
                content.getQuery(),
                // property
                content.getNestedContent().getQueryPath() + "." + content.getNestedContent().getSearchInProperty(),
                fuzzyAttributes, content.isSkipQueryAnalyzer());
    }
}
