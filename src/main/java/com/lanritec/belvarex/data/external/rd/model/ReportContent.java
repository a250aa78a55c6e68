/*
 * Central model of one report query: it gathers list, aggregate and group fields, joins,
 * associations, indexes, subreports and set queries, filters, having and rank settings,
 * parameters, prepared values, ordering and several mode flags. Every collection is created
 * non-null in the constructors and handed out live, so callers build the report by adding to the
 * returned lists and maps rather than through setters. getFilterInfo picks between two filters by
 * the approximation flag in BasicInfo, and the copy constructor copies the query definition while
 * per-execution state starts afresh.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportContent
{
  private static final String VERSION = ModuleVersion.register("$Id: ReportContent.java 206778 2016-08-04 08:58:48Z SamExample $");
  private BasicInfo basicInfo;
  private RuntimeInfo runtimeInfo;
  private List<ListField> listFields;
  /**
   * A CopyOnWriteArrayList, so code can add or remove aggregate fields while iterating over it
   * without a ConcurrentModificationException; each iterator sees the list as it was when
   * iteration began.
   */
  private List<AggregateField> aggregateFields;
  private List<GroupField> groupFields;
  private List<GroupField> orderGroupFields;
  private List<Join> joins;
  private List<Association> associations;
  private List<Index> indexes;
  private List<SubReport> subreports;
  private List<Link> links;
  private List<SubReport> setQueries;
  private String setOperationInfo;
  private FilterInfo filterInfo;
  private FilterInfo filterInfoForApproxAggregates;
  private HavingInfo havingInfo;
  private RankInfo rankInfo;
  private List<String> rowKeys;
  private AppContext appContext;
  private RuleResolveContext ruleResolveContext;
  private List<PageClass> pagesAndClasses;
  private List<Parameter> parameters;
  private List<String> privileges;
  private List<String> messages;
  private PagingInfo pagingInfo;
  private SlicingInfo slicingInfo;
  private ReportStatistics reportStatistics;
  /**
   * Kept in insertion order by the constructors' LinkedHashMap; a map passed to setPreparedValues
   * replaces it and brings its own ordering.
   */
  private Map<String, Value> preparedValues;
  private Map<String, Value> securityPreparedValues;
  /**
   * A TreeMap keyed by position, so iterating gives the Order entries in ascending key order; keys
   * added as 3, 1, 2 come back as 1, 2, 3.
   */
  private Map<Integer, Order> ordering;
  private InsertInfo insertInfo;
  /**
   * Null until setValidationMode or setIsPegaBIFlow runs; both replace it with a new, empty
   * instance.
   */
  private ValidationContent validationContent;
  private boolean validationMode;
  private boolean resolutionMode;
  private boolean isPegaBIFlow;
  private boolean logAlertIfDistinct;
  private Map<String, String> prefixToClassMap;
  private SubReport subreportFrom;
  private Map<String, String> prefixToHashedPrefixMap;
  private Map<String, List<String>> propertyToClassListMap;
  private List<String> encryptedProperties;

  /**
   * Creates an empty report with every collection and helper object non-null; only
   * validationContent, subreportFrom and slicingInfo start null, and all boolean flags start
   * false.
   */
  public ReportContent()
  {
    this.basicInfo = new BasicInfo();
    this.runtimeInfo = new RuntimeInfo();
    this.listFields = new ArrayList<>();
    this.aggregateFields = new CopyOnWriteArrayList<>();
    this.groupFields = new ArrayList<>();
    this.orderGroupFields = new ArrayList<>();
    this.joins = new ArrayList<>();
    this.associations = new ArrayList<>();
    this.indexes = new ArrayList<>();
    this.subreports = new ArrayList<>();
    this.links = new ArrayList<>();
    this.setQueries = new ArrayList<>();
    this.setOperationInfo = "";
    this.filterInfo = new FilterInfo();
    this.filterInfoForApproxAggregates = new FilterInfo();
    this.havingInfo = new HavingInfo();
    this.rankInfo = new RankInfo();
    this.rowKeys = new ArrayList<>();
    this.appContext = new AppContext();
    this.ruleResolveContext = new RuleResolveContext();
    this.pagesAndClasses = new ArrayList<>();
    this.parameters = new ArrayList<>();
    this.privileges = new ArrayList<>();
    this.messages = new ArrayList<>();
    this.pagingInfo = new PagingInfo();
    this.reportStatistics = new ReportStatistics();
    this.preparedValues = new LinkedHashMap<>();
    this.securityPreparedValues = new LinkedHashMap<>();
    this.ordering = new TreeMap<>();
    this.insertInfo = new InsertInfo();
    this.prefixToClassMap = new HashMap<>();
    this.prefixToHashedPrefixMap = new HashMap<>();
    this.propertyToClassListMap = new HashMap<>();
    this.encryptedProperties = new ArrayList<>();
  }

  /**
   * Builds a new report from another's definition: field, join, association, index, subreport,
   * set-query, page and parameter lists are rebuilt element by element, and basic, filter, having,
   * rank, paging, statistics and context objects go through their copy constructors. Runtime info
   * is new rather than copied, flags stay false, and validationContent, subreportFrom and
   * slicingInfo are null. A null argument throws NullPointerException on the first line.
   */
  public ReportContent(ReportContent content)
  {
    this.basicInfo = new BasicInfo(content.getBasicInfo());
    this.runtimeInfo = new RuntimeInfo();
    this.listFields = new ArrayList<>(content.getListFields().size());
    for (ListField lF : content.getListFields()) {
      // Each copy is built from only the name, label, sort order and sort type of the source
      // field, through the four-argument constructor.
      this.listFields.add(new ListField(lF.getName(), lF.getLabel(), lF.getSortOrder(), lF.getSortType()));
    }
    this.aggregateFields = new CopyOnWriteArrayList<>();
    for (AggregateField aF : content.getAggregateFields()) {
      this.aggregateFields.add(new AggregateField(aF.getName(), aF.getLabel(), aF.getSortOrder(), aF.getSortType(), aF.getAggregateType()));
    }
    this.groupFields = new ArrayList<>(content.getGroupFields().size());
    for (GroupField gF : content.getGroupFields()) {
      this.groupFields.add(new GroupField(gF.getName(), gF.getLabel(), gF.getSortOrder(), gF.getSortType()));
    }
    this.joins = new ArrayList<>(content.getJoins().size());
    for (Join j : content.getJoins()) {
      // The Join copy keeps prefix, class name, type and a copy of its filter; databaseName,
      // subQuery and withQuery fall back to their defaults.
      this.joins.add(new Join(j));
    }
    this.associations = new ArrayList<>(content.getAssociations().size());
    for (Association assoc : content.getAssociations()) {
      this.associations.add(new Association(assoc));
    }
    this.indexes = new ArrayList<>(content.getIndexes().size());
    for (Index idx : content.getIndexes()) {
      this.indexes.add(new Index(idx));
    }
    this.subreports = new ArrayList<>(content.getSubreports().size());
    for (SubReport sr : content.getSubreports()) {
      this.subreports.add(new SubReport(sr));
    }
    // Links are not copied; the new report starts with an empty list.
    this.links = new ArrayList<>();
    this.setQueries = new ArrayList<>();
    for (SubReport sr : content.getSetQueries()) {
      this.setQueries.add(new SubReport(sr));
    }
    // Strings are immutable, so sharing the same setOperationInfo reference is enough.
    this.setOperationInfo = content.getSetOperationInfo();
    // Reads through getFilterInfo, so if the source allows approximation this copies its
    // approximation filter into filterInfo and the source's plain filterInfo is not copied;
    // filterInfoForApproxAggregates is copied on the next line either way.
    this.filterInfo = new FilterInfo(content.getFilterInfo());
    this.filterInfoForApproxAggregates = new FilterInfo(content.getFilterInfoForApproxAggregates());
    this.havingInfo = new HavingInfo(content.getHavingInfo());
    // RankInfo's copy carries only rows, the field name, rank type and partition type.
    this.rankInfo = new RankInfo(content.getRankInfo());
    // A shallow copy: the new list holds the same key strings but can be changed independently.
    this.rowKeys = new ArrayList<>(content.getRowKeys());
    this.appContext = new AppContext(content.getAppContext());
    this.ruleResolveContext = new RuleResolveContext(content.getRuleResolveContext());
    this.pagesAndClasses = new ArrayList<>(content.getPagesAndClasses().size());
    for (PageClass pc : content.getPagesAndClasses()) {
      this.pagesAndClasses.add(new PageClass(pc.getPageName(), pc.getPageClass()));
    }
    this.parameters = new ArrayList<>(content.getParameters().size());
    for (Parameter param : content.getParameters()) {
      this.parameters.add(new Parameter(param.getName(), param.getType(), param.getDefaultValue()));
    }
    // From here on per-execution state is not copied: privileges, messages, prepared values,
    // ordering and insertInfo all start empty.
    this.privileges = new ArrayList<>();
    this.messages = new ArrayList<>();
    this.pagingInfo = new PagingInfo(content.getPagingInfo());
    this.reportStatistics = new ReportStatistics(content.getReportStatistics());
    this.preparedValues = new LinkedHashMap<>();
    this.securityPreparedValues = new LinkedHashMap<>();
    this.ordering = new TreeMap<>();
    // groupFields was copied above, but orderGroupFields is not.
    this.orderGroupFields = new ArrayList<>();
    this.insertInfo = new InsertInfo();
    this.prefixToClassMap = new HashMap<>();
    this.prefixToHashedPrefixMap = new HashMap<>();
    // encryptedProperties starts empty here, like the prefix and property maps.
    this.propertyToClassListMap = new HashMap<>();
    this.encryptedProperties = new ArrayList<>();
  }

  public FilterInfo getFilterInfoForApproxAggregates()
  {
    return this.filterInfoForApproxAggregates;
  }

  /**
   * Stores the given object itself; getFilterInfo returns it whenever BasicInfo allows
   * approximation.
   */
  public void setFilterInfoForApproxAggregates(FilterInfo filterInfoOfDataAggregateClass) {
    this.filterInfoForApproxAggregates = filterInfoOfDataAggregateClass;
  }

  public BasicInfo getBasicInfo() {
    return this.basicInfo;
  }

  public RuntimeInfo getRuntimeInfo()
  {
    return this.runtimeInfo;
  }

  public List<ListField> getListFields() {
    return this.listFields;
  }

  public List<AggregateField> getAggregateFields() {
    return this.aggregateFields;
  }

  public List<GroupField> getGroupFields() {
    return this.groupFields;
  }

  public List<Join> getJoins() {
    return this.joins;
  }

  public List<Association> getAssociations() {
    return this.associations;
  }

  public List<Index> getIndexes() {
    return this.indexes;
  }

  public List<SubReport> getSubreports() {
    return this.subreports;
  }

  public List<SubReport> getSetQueries() {
    return this.setQueries;
  }

  public String getSetOperationInfo() {
    return this.setOperationInfo;
  }

  public void setSetOperationInfo(String setoperationInfo)
  {
    this.setOperationInfo = setoperationInfo;
  }

  public List<Link> getLinks() {
    return this.links;
  }

  /**
   * Chooses the filter by the approximation flag: with approximation allowed it returns
   * filterInfoForApproxAggregates, otherwise filterInfo. Callers that add conditions through this
   * getter therefore write to whichever filter the flag selects at that moment.
   */
  public FilterInfo getFilterInfo() {
    if (getBasicInfo().isApproximationAllowed())
      return getFilterInfoForApproxAggregates();
    return this.filterInfo;
  }

  public HavingInfo getHavingInfo() {
    return this.havingInfo;
  }

  public RankInfo getRankInfo() {
    return this.rankInfo;
  }

  public List<String> getRowKeys() {
    return this.rowKeys;
  }

  public AppContext getAppContext() {
    return this.appContext;
  }

  public RuleResolveContext getRuleResolveContext() {
    return this.ruleResolveContext;
  }

  public List<PageClass> getPagesAndClasses() {
    return this.pagesAndClasses;
  }

  public List<Parameter> getParameters() {
    return this.parameters;
  }

  public List<String> getPrivileges() {
    return this.privileges;
  }

  public List<String> getMessages() {
    return this.messages;
  }

  public boolean hasMessages() {
    return !this.messages.isEmpty();
  }

  public PagingInfo getPagingInfo() {
    return this.pagingInfo;
  }

  public ReportStatistics getReportStatistics() {
    return this.reportStatistics;
  }

  public Map<String, Value> getPreparedValues() {
    return this.preparedValues;
  }

  public Map<String, Value> getSecurityPreparedValues()
  {
    return this.securityPreparedValues;
  }

  public Map<Integer, Order> getOrdering() {
    return this.ordering;
  }

  public InsertInfo getInsertInfo() {
    return this.insertInfo;
  }

  public void setInsertInfo(InsertInfo insertInfo) {
    this.insertInfo = insertInfo;
  }

  /**
   * Replaces the map rather than copying into it, so the caller's map is shared and its iteration
   * order applies.
   */
  public void setPreparedValues(Map<String, Value> aPreparedValues) {
    this.preparedValues = aPreparedValues;
  }

  public void setSecurityPreparedValues(Map<String, Value> aSecurityPreparedValues) {
    this.securityPreparedValues = aSecurityPreparedValues;
  }

  /**
   * Also replaces validationContent with a new, empty one on every call, whatever the flag value,
   * so validation results gathered earlier are dropped.
   */
  public void setValidationMode(boolean validationMode) {
    this.validationMode = validationMode;
    this.validationContent = new ValidationContent();
  }

  public boolean isValidationMode() {
    return this.validationMode;
  }

  /**
   * Like setValidationMode, this discards the current validationContent and creates a fresh one on
   * every call.
   */
  public void setIsPegaBIFlow(boolean isPegaBIFlow) {
    this.isPegaBIFlow = isPegaBIFlow;
    this.validationContent = new ValidationContent();
  }

  public boolean isPegaBIFlow() {
    return this.isPegaBIFlow;
  }

  public ValidationContent getValidationContent() {
    return this.validationContent;
  }

  public List<String> getEncryptedProperties() {
    return this.encryptedProperties;
  }

  /**
   * Replaces only filterInfo; filterInfoForApproxAggregates is kept, so when approximation is
   * allowed getFilterInfo still returns the same conditions after this call.
   */
  public void clearFilters() {
    this.filterInfo = new FilterInfo();
  }

  public void setResolutionMode(boolean resolutionMode)
  {
    this.resolutionMode = resolutionMode;
  }

  public boolean isResolutionMode()
  {
    return this.resolutionMode;
  }

  /**
   * A setter despite its name; isLogAlertIfDistinct reads the stored value.
   */
  public void logAlertIfDistinct(boolean logAlertIfDistinct)
  {
    this.logAlertIfDistinct = logAlertIfDistinct;
  }

  public boolean isLogAlertIfDistinct()
  {
    return this.logAlertIfDistinct;
  }

  public Map<String, String> getPrefixToClassMap()
  {
    return this.prefixToClassMap;
  }

  public List<GroupField> getOrderGroupFields() {
    return this.orderGroupFields;
  }

  public SubReport getSubreportFrom()
  {
    return this.subreportFrom;
  }

  public void setSubreportFrom(SubReport subreportFrom) {
    this.subreportFrom = subreportFrom;
  }

  public Map<String, String> getPrefixToHashedPrefixMap() {
    return this.prefixToHashedPrefixMap;
  }

  public Map<String, List<String>> getPropertyToClassListMap() {
    return this.propertyToClassListMap;
  }

  /**
   * Puts the class list under the property key, replacing any earlier list for the same property;
   * the list is stored as given, not copied.
   */
  public void addToPropertyToClassListMap(String securedProperty, List<String> classList)
  {
    this.propertyToClassListMap.put(securedProperty, classList);
  }

  @Override
  public String toString()
  {
    // Reports only the structural lists, ordering and subreportFrom; those lists and the map have
    // no setters and are never null, so omitNullValues drops only a null subreportFrom.
    return MoreObjects.toStringHelper(this).omitNullValues().add("listFields", this.listFields).add("aggregateFields", this.aggregateFields).add("groupFields", this.groupFields).add("orderGroupFields", this.orderGroupFields).add("joins", this.joins).add("associations", this.associations).add("indexes", this.indexes).add("subreports", this.subreports).add("links", this.links).add("setQueries", this.setQueries).add("rowKeys", this.rowKeys).add("ordering", this.ordering).add("subreportFrom", this.subreportFrom).toString();
  }

  /**
   * Returns Optional.empty() until setSlicingInfo is called with a non-null value, since neither
   * constructor sets slicingInfo.
   */
  public Optional<SlicingInfo> getSlicingInfo() {
    return Optional.ofNullable(this.slicingInfo);
  }

  public void setSlicingInfo(SlicingInfo slicingInfo) {
    this.slicingInfo = slicingInfo;
  }
}
