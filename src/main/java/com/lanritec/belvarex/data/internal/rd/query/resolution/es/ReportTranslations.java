/*
 * Builds a search request for a report in two stages that share the same request object.
 * translateBase gets a new request from the supplier, sets paging, hit limit, timezone, result
 * page and reporting flags on it, and runs the key-properties resolver against the report content.
 * It also runs the list resolver when the report has no subreports. translateResolved later
 * completes the request held by a resolved query with its timeout, class, indices, filters,
 * fields, grouping and aggregations. It returns false at the first filter whose type cannot be
 * mapped. Filter types come from two name prefixes, then the runtime-operator map, then the
 * operation map.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.resolve.AggregateResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.FiltersResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.GroupResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.KeyPropertiesResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.ListResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.Resolver;
import com.lanritec.belvarex.data.internal.rd.resolve.RuntimeResolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;
import com.lanritec.platform.search.searcher.AggregateField;
import com.lanritec.platform.search.searcher.GroupField;
import com.lanritec.platform.search.searcher.SearchFilter;
import com.lanritec.platform.search.searcher.SearchFilter.FilterType;
import com.lanritec.platform.search.searcher.SearchNestedFilter;
import com.lanritec.platform.search.searcher.SearchNestedFilter.BranchDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Class responsible for fetching properties from report types and reflist pages, translating resolved filters into
 * PegaSearcherRequest
 */
public class ReportTranslations
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Both maps are built once at class load and are read-only; a key missing from either map yields
   * null on lookup.
   */
  private static final Map<OperationType, FilterType> FILTER_OPERATION_MAPPING = createFilterOperationMappings();
  private static final Map<OperatorType, FilterType> FILTER_OPERATOR_MAPPING = createFilterOperatorMappings();
  /**
   * Hit limit used when paging is disabled or absent and the report's own maximum is not positive.
   */
  private static final int DEFAULT_MAX_RECORDS = 100;

  private final Supplier<PegaSearcherRequest> searcherRequestProvider;
  private final ReportFieldsTranslations reportFieldsTranslations;
  /**
   * Holds all six resolvers in the order fixed by the constructor; requiredReportContentResolve
   * runs them in that order.
   */
  private final Iterable<Resolver> resolvers;
  /**
   * The list and key-properties resolvers are also kept separately so translateBase can run just
   * those two without the rest.
   */
  private final ListResolver listResolver;
  private final KeyPropertiesResolver keyPropertiesResolver;

  /**
   * Factory method to create instance of the report translation
   * 
   * @return Instance of the report translations
   */
  public static ReportTranslations create()
  {
    // Wires the default request supplier, the field translations and one instance of each
    // resolver.
    return new ReportTranslations(new SearcherRequestProvider(), new ReportFieldsTranslations(), new ListResolver(),
        new KeyPropertiesResolver(), new FiltersResolver(), new GroupResolver(), new AggregateResolver(),
        new RuntimeResolver());
  }

  /**
   * Creates the translations from the request provider, field translations and resolvers
   */
  @SuppressWarnings(value = "URF_UNREAD_FIELD")
  private ReportTranslations(SearcherRequestProvider searcherRequestProvider,
                             ReportFieldsTranslations reportFieldsTranslations, ListResolver listResolver,
                             KeyPropertiesResolver keyPropertiesResolver, FiltersResolver filtersResolver,
                             GroupResolver groupResolver, AggregateResolver aggregateResolver,
                             RuntimeResolver runtimeResolver)
  {
    this.searcherRequestProvider = searcherRequestProvider;
    this.reportFieldsTranslations = reportFieldsTranslations;
    // Key properties and list come first, so a full resolve starts with the same two steps
    // translateBase uses.
    this.resolvers = ImmutableList.of(keyPropertiesResolver, listResolver, filtersResolver, groupResolver,
        aggregateResolver, runtimeResolver);
    this.keyPropertiesResolver = keyPropertiesResolver;
    this.listResolver = listResolver;
  }

  /**
   * Initialize PegaSearcher request with essential parameters
   * 
   * @param reportContent
   *          Report definition
   * @param contentPage
   *          Data page representing report content
   * @param parameters
   *          Query parameters
   * @param thread
   *          Current PRThread
   * @return Instance of the PegaSearcherRequest with populated parameters
   */
  public PegaSearcherRequest translateBase(ReportContent reportContent, ClipboardPage contentPage,
                                     ParameterPage parameters, PRThread thread)
  {
    // This changes the caller's report content itself, not the request, and it happens before any
    // resolver runs.
    reportContent.getBasicInfo().setBaseTablePrefix("");

    PegaSearcherRequest result = this.searcherRequestProvider.get();

    if (isPagingEnabled(reportContent)) {
      // The paging index is 1-based, so index 3 with size 50 gives offset (3-1)*50 = 100 and a
      // length of 50; isPagingEnabled guarantees the index is above zero.
      result.setSlicingInfo(new SlicingInfo(
          (reportContent.getPagingInfo().getIndex() - 1) * reportContent.getPagingInfo().getSize(),
          reportContent.getPagingInfo().getSize()));
    }

    // Unlike slicing, the hit limit follows the page size whenever paging is enabled, even with
    // index 0.
    int maxRecords = getMaxRecords(reportContent);
    result.setMaxHits(maxRecords);

    result.setUserTimezone(reportContent.getBasicInfo().getUserTimeZone());
    result.setResultPageName(reportContent.getBasicInfo().getResultsPageName());
    result.setSkipQueryAnalyzer(true);
    result.setQueryOnlyMode(reportContent.getBasicInfo().isQueryOnlyMode());
    result.setReportingMode(true);

    // With subreports present the list resolver is left out here. The resolvers act on the report
    // content and do not touch the returned request.
    Iterable<Resolver> baseResolvers = reportContent.getSubreports().isEmpty() ? ImmutableList.of(keyPropertiesResolver, listResolver) : ImmutableList.of(keyPropertiesResolver);
    resolve(baseResolvers, reportContent, parameters, thread);
    
    return result;
  }

  private boolean isPagingEnabled(ReportContent reportContent)
  {
    // Paging info that is null, disabled, or has index 0 or below turns slicing off.
    return reportContent.getPagingInfo() != null && reportContent.getPagingInfo().isEnabled()
        && reportContent.getPagingInfo().getIndex() > 0;
  }

  private int getMaxRecords(ReportContent reportContent)
  {
    int maxRecords = DEFAULT_MAX_RECORDS;
    // Enabled paging wins; otherwise a positive report maximum is cast down to int. For example,
    // paging off with a maximum of 500 gives 500, while paging off with a maximum of 0 gives 100.
    if (reportContent.getPagingInfo() != null && reportContent.getPagingInfo().isEnabled()) {
      maxRecords = reportContent.getPagingInfo().getSize();
    } else if (reportContent.getBasicInfo().getMaxRecords() > 0) {
      maxRecords = (int) reportContent.getBasicInfo().getMaxRecords();
    }
    return maxRecords;
  }

  private FilterType getFilterType(OperationType operationType)
  {
    // Returns null for any operation not listed in createFilterOperationMappings; that null makes
    // translateFilters report failure.
    return FILTER_OPERATION_MAPPING.get(operationType);
  }

  /**
   * Translate resolution result into filters
   * 
   * @param resolvedQuery
   *          Result of the resolve operation
   * @param queryDefinition
   *          Original query definition
   * @return false if a filter type could not be determined, true otherwise
   */
  public boolean translateResolved(ESLegacyResolvedQuery resolvedQuery,
                                         ReportQueryDefinition queryDefinition)
  {
    // The request stored in the resolved query is filled in place, and the user query is cleared.
    PegaSearcherRequest result = resolvedQuery.getResolved();
    result.setUserQuery("");

    // The timeout is held in seconds and converted to milliseconds, so 30 becomes 30000; zero or a
    // negative value leaves the request's timeout unset.
    if (resolvedQuery.getQueryTimeout() > 0) {
      result.setTimeout((int) TimeUnit.SECONDS.toMillis(resolvedQuery.getQueryTimeout()));
    }

    result.setClassName(queryDefinition.getClassName());
    result.setIndexNames(resolvedQuery.getIndicesNames());
    result.setIndexType(resolvedQuery.getIndexType());
    result.setSkipKeyCheck(resolvedQuery.isSkipKeyCheck());
    // translateFilters returns true on failure. Filters added before the failing one stay on the
    // request, but fields, grouping and aggregations are then never added.
    if (translateFilters(result, resolvedQuery)) {
      return false;
    }

    reportFieldsTranslations.addFields(resolvedQuery, result);
    translateGrouping(resolvedQuery, result);
    translateAggregations(resolvedQuery, result);

    return true;
  }

  private void translateAggregations(ESLegacyResolvedQuery resolvedQuery, PegaSearcherRequest result)
  {
    // Each aggregate uses the ES field name and type from its property reference, and its sort
    // description or null.
    resolvedQuery.getESAggregateFields().forEach(field -> {
      ESPropertyReference ref = field.getPropertyReference();
      result.addAggregateField(new AggregateField(ref.getEsFieldName(), field.getAlias(), field.getAggregateType(),
          ref.getEsFieldType(), getSortDescription(field.getField())));
    });
  }

  private void translateGrouping(ESLegacyResolvedQuery resolvedQuery, PegaSearcherRequest result)
  {
    // Group fields use the property name as their label, unlike aggregates, which use the alias.
    resolvedQuery.getESGroupFields().forEach(field -> {
      ESPropertyReference ref = field.getPropertyReference();
      result.addGroupField(new GroupField(ref.getEsFieldName(), ref.getPropertyName(), ref.getEsFieldType(),
          getSortDescription(field.getField())));
    });
  }

  private boolean translateFilters(PegaSearcherRequest result, ESLegacyResolvedQuery resolvedQuery)
  {
    // Both logic strings are copied first because updateRuntimeLogic rewrites them in place as
    // each filter is split.
    result.setFilterLogic(resolvedQuery.getFilterRuntimeLogic());
    result.setPolicyFilterLogic(resolvedQuery.getPolicyFilterRuntimeLogic());
    
    for (ESFilter filter: resolvedQuery.getFilters()) {
      if (filter.isSkipFilter()) {
        continue;
      }
      // A null type ends the loop with true, meaning failure; later filters are not added.
      FilterType filterType = checkFilterType(filter);
      if (filterType == null) {
        return true;
      }
      
      // A reference with a nested part is wrapped with branch descriptions; otherwise plain
      // filters are built.
      Collection<SearchFilter> searchFilters = filter.getLeftOperand().getPropertyReference().getNested().isPresent()
                                                        ? createNestedFilter(filter, filterType)
                                                        : createSearchFilter(filter, filterType);
      updateRuntimeLogic(result, filterType, filter, searchFilters);
      selectFilterDestination(result, filter).addAll(searchFilters);
    }
    return false;
  }

  private void updateRuntimeLogic(PegaSearcherRequest result, FilterType filterType, ESFilter filter,
                                  Collection<SearchFilter> searchFilters)
  {
    // A single search filter keeps its original logic label, so the logic string needs no change.
    if (searchFilters.size() < 2) {
      return;
    }
    // Negated text matches are joined with AND and all other types with OR. For example,
    // NOT_EQUALS split into labels A0 and A1 gives "(A0 AND A1)", which replaces placeholder A.
    String logicJoinOperator = isAndJoin(filterType) ? " AND " : " OR ";
    String newLogic = "(" + Joiner.on(logicJoinOperator).join(searchFilters.stream().map(SearchFilter::getLabel).collect(Collectors.toList())) + ")";
    // Policy conditions rewrite the policy logic and all others rewrite the normal logic, matching
    // the list chosen by selectFilterDestination.
    if (filter.isPolicyCondition()) {
      result.setPolicyFilterLogic(ESResolutionHelper.replaceLogicPlaceholder(result.getPolicyFilterLogic(),
              filter.getFilter().getLogic(), newLogic));  
    } else {
      result.setFilterLogic(ESResolutionHelper.replaceLogicPlaceholder(result.getFilterLogic(),
            filter.getFilter().getLogic(), newLogic));
    }
    
  }

  private boolean isAndJoin(FilterType filterType)
  {
    return filterType == FilterType.NOT_EQUALS ||
        filterType == FilterType.NOT_STARTS_WITH ||
        filterType == FilterType.NOT_CONTAINS ||
        filterType == FilterType.NOT_ENDS_WITH;
  }

  private List<SearchFilter> selectFilterDestination(PegaSearcherRequest result, ESFilter filter)
  {
    // Returns the request's own list, so the caller's addAll adds the filters straight to the
    // request.
    return filter.isPolicyCondition() ? result.getPolicyFilters() : result.getFilters();
  }

  private Collection<SearchFilter> createSearchFilter(ESFilter filter, FilterType filterType)
  {
    // ALLOF and ONEOF always give one filter holding all values, with escaping off. Text matches
    // with more than one value give one filter per value. All other cases give one escaped filter.
    switch (filterType) {
      case ALLOF:
      case ONEOF:
        return createDefaultFilter(filter, filterType, false);
      case EQUALS:
      case NOT_EQUALS:
      case STARTS_WITH:
      case NOT_STARTS_WITH:
      case CONTAINS:
      case NOT_CONTAINS:
      case ENDS_WITH:
      case NOT_ENDS_WITH:
      return filter.getRuntimeValue().size() > 1 ? createMultivalueFilters(filter, filterType) :
                createDefaultFilter(filter, filterType, true);
      default:
        return createDefaultFilter(filter, filterType, true);
    }
  }

  private Collection<SearchFilter> createNestedFilter(ESFilter filter, FilterType filterType)
  {
    Pair<SearchFilter, List<BranchDescription>> filterConfig =
                    Objects.requireNonNull(readNestedFilterConfig(filter, filterType));

    // createSearchFilter runs again here after readNestedFilterConfig. Every resulting filter is
    // wrapped with the same list of branches.
    return createSearchFilter(filter, filterType).stream()
        .<SearchFilter>map(searchFilter -> new SearchNestedFilter(searchFilter, filterConfig.getValue()))
        .collect(Collectors.toList());
  }

  private Pair<SearchFilter, List<BranchDescription>> readNestedFilterConfig(ESFilter filter, FilterType filterType)
  {
    // Every element of the reference chain except the last becomes a branch with its property name
    // and its subscript, or null. A chain a, b, c gives branches a and b.
    Iterator<ESPropertyReference> iterator = filter.getLeftOperand().getPropertyReference().iterator();
    List<BranchDescription> branchDescriptions = Lists.newArrayList();
    while(iterator.hasNext()) {
      ESPropertyReference ref = iterator.next();
      if (iterator.hasNext()) {
        branchDescriptions.add(
            new BranchDescription(ref.getPropertyName(), ref.getSubscript().orElse(null)));
      }
    }
    // Only the first search filter is kept here; createNestedFilter wraps every search filter with
    // these branches.
    return ImmutablePair.of(createSearchFilter(filter, filterType).iterator().next(), 
                            ImmutableList.copyOf(branchDescriptions));
  }

  private Collection<SearchFilter> createMultivalueFilters(ESFilter filter, FilterType filterType)
  {
    ImmutableList.Builder<SearchFilter> out = ImmutableList.builder();
    int offset = 0;
    for (Value value : filter.getRuntimeValue()) {
      // Each value gets the original label plus a running index, so label 2 with three values
      // gives 20, 21 and 22.
      String newLogic = filter.getFilter().getLogic() + offset++;
      // Percent signs are stripped from each value; for example, %abc% becomes abc.
      String resolvedValue = value.getResolvedValue().replace("%", "");
      SearchFilter searchFilter = new SearchFilter(filter.getLeftOperand().getPropertyReference().getEsFieldName(),
                                                    filterType, ImmutableList.of(resolvedValue), newLogic);
      searchFilter.setAllowValueEscaping(true);
      out.add(searchFilter);
    }
    return out.build();
  }

  private Collection<SearchFilter> createDefaultFilter(ESFilter filter, FilterType filterType, boolean escape)
  {
    // The filter keeps the original logic label and carries all resolved runtime values in a
    // single list.
    SearchFilter searchFilter = new SearchFilter(filter.getLeftOperand().getPropertyReference().getEsFieldName(),
                                          filterType, getRuntimeValues(filter), filter.getFilter().getLogic());
    searchFilter.setAllowValueEscaping(escape);
    return ImmutableList.of(searchFilter);
  }

  private SortDescription getSortDescription(ProjectionField field)
  {
    // Null when no sorting is defined for the projected field.
    return ESResolutionHelper.isSortingDefined(field) ? field.getSortDescription().get() : null;
  }

  /**
   * Fetch and resolve unresolved data from parent report content
   * 
   * @param content
   *          Data page representing report content
   * @param parameters
   *          Query parameters
   * @param thread
   *          Current PRThread
   */
  public void requiredReportContentResolve(ReportContent content, ParameterPage parameters,
                                     PRThread thread)
  {
    resolve(resolvers, content, parameters, thread);
  }

  private void resolve(Iterable<? extends Resolver> resolversToExecute, ReportContent content,
                       ParameterPage parameters, PRThread thread)
  {
    // The resolvers change the report content one after another, and an exception from one stops
    // the rest.
    resolversToExecute.forEach(resolver -> resolver.resolve(content, parameters, thread));
  }

  private FilterType checkFilterType(ESFilter filter)
  {

    String refString = filter.getFilter().getLeftOperand().getName();
    // These two name prefixes take precedence over both the runtime operator and the operation
    // type.
    if (StringUtils.isNotBlank(refString)) {
          if (refString.startsWith("@@pyCheckALLCodeWordMarkings")) {
            return FilterType.ALLOF;
          }
          if (refString.startsWith("@@pyCheckAnyOfCodeWordMarkings")) {
            return FilterType.ONEOF;
          }
    }
    
    // The runtime-operator map only covers BETWEEN, NOTBETWEEN, ISNULL and ISNOTNULL, so most
    // filters fall back to the operation map; null results if neither map has a match.
    return getRuntimeFilterType(filter.getRuntimeOperation())
          .orElseGet(() -> getFilterType(filter.getFilter().getOperationType()));
  }

  private List<String> getRuntimeValues(ESFilter filter)
  {
    // Values keep their runtime order and are not stripped of percent signs, unlike in
    // createMultivalueFilters.
    return filter.getRuntimeValue().stream().map(Value::getResolvedValue).collect(Collectors.toList());
  }

  private Optional<FilterType> getRuntimeFilterType(OperatorType operatorType)
  {
    // An operator that is null or unmapped gives an empty Optional, since EnumMap.get returns null
    // for both.
    return Optional.ofNullable(FILTER_OPERATOR_MAPPING.get(operatorType));
  }

  private static Map<OperationType, FilterType> createFilterOperationMappings()
  {
    // BETWEEN has no entry here and can only come from the runtime operator.
    Map<OperationType, FilterType> mappings = Maps.newEnumMap(OperationType.class);
    mappings.put(OperationType.EQ, FilterType.EQUALS);
    mappings.put(OperationType.NEQ, FilterType.NOT_EQUALS);
    mappings.put(OperationType.GT, FilterType.GT);
    mappings.put(OperationType.LT, FilterType.LT);
    mappings.put(OperationType.GTE, FilterType.GTE);
    mappings.put(OperationType.LTE, FilterType.LTE);
    mappings.put(OperationType.CONTAINS, FilterType.CONTAINS);
    mappings.put(OperationType.STARTSWITH, FilterType.STARTS_WITH);
    mappings.put(OperationType.ENDSWITH, FilterType.ENDS_WITH);
    mappings.put(OperationType.NOTSTARTSWITH, FilterType.NOT_STARTS_WITH);
    mappings.put(OperationType.NOTCONTAINS, FilterType.NOT_CONTAINS);
     mappings.put(OperationType.NOTENDSWITH, FilterType.NOT_ENDS_WITH);
    mappings.put(OperationType.ISNULL, FilterType.IS_NULL);
    mappings.put(OperationType.ISNOTNULL, FilterType.IS_NOTNULL);

    return Collections.unmodifiableMap(mappings);
  }
  private static Map<OperatorType, FilterType> createFilterOperatorMappings()
  {
      Map<OperatorType, FilterType> mappings = Maps.newEnumMap(OperatorType.class);
      mappings.put(OperatorType.BETWEEN, FilterType.BETWEEN);
      mappings.put(OperatorType.NOTBETWEEN, FilterType.NOT_BETWEEN);
      mappings.put(OperatorType.ISNULL, FilterType.IS_NULL);
      mappings.put(OperatorType.ISNOTNULL, FilterType.IS_NOTNULL);
      return Collections.unmodifiableMap(mappings);
  }
}
