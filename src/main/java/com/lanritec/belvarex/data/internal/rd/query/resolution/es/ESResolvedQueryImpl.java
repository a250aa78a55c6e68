package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SlicingInfo;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.model.Filter;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.modules.ModulesBridge;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Implementation of ESResolvedQuery
 */
public class ESResolvedQueryImpl implements ESLegacyResolvedQuery
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * The searcher request
   */
  private final PegaSearcherRequest resolved;

  /**
   * List of projections that are allow to use relatedpropertyname in the report
   */
  private final Set<ProjectionField> allowedSecureProperty = new HashSet<ProjectionField>();

  /**
   * Stores list of list fields that will be displayed in the result
   */
  private final Map<ProjectionField, ESListField> listFields = Maps.newLinkedHashMap();

  /**
   * Map Group by fields in report with the projection fields in query def
   */
  private final Map<ProjectionField, ESGroupField> groupFields = Maps.newLinkedHashMap();

  /**
   * Map of projection fields with aggregate
   */
  private final Multimap<ProjectionField, ESAggregateField> aggregateFields = LinkedListMultimap.create();

  /**
   * Maps result of filter resolution to the original filter
   */
  private final Map<Filter, ESFilter> originalFilters = Maps.newLinkedHashMap();

  /**
   * The key property indicates which field contains the data to sort and group on
   */
  private String keyProperty;

  /**
   * The where clause if any based on in runtime parameters
   */
  private String filterRuntimeLogic;

  /**
   * Additional security restrictions implemented as report filtration
   */
  private String policyFilterRuntimeLogic;

  /**
   * Legacy report definition
   */
  private final ReportContent content;

  /**
   * Query definition that we try to resolve
   */
  private final QueryDefinition queryDefinition;

  /**
   * Class name
   */
  private String className;

  /**
   * Indices name that we will use to fetch the data
   */
  private Set<String> indicesNames = ImmutableSet.of();

  /**
   * Index type should be global or local
   */
  private IndexType indexType;

  /**
   * Class descendants
   */
  private final Set<String> descendants = Sets.newHashSet();

  /*
   * Executable representation of the report execution
   */
  private final Callable<ClipboardPage> executable;

  /**
   * Values prepared to be used in the queries
   */
  private final Map<String, Value> preparedValues = Maps.newLinkedHashMap();

  /**
   * Query timeout
   */
  private int queryTimeout;

  /**
   * Additional alerts raised during query resolution
   */
  private final Collection<QueryExecutionAlert> queryExecutionAlerts = Lists.newArrayList();

  /**
   * Flag indicates if row level security is applied for ES resolution
   */
  private boolean rowLevelSecurityApplied;

  /**
   * Parameters that are used to resolve query logic
   */
  private final List<Parameter> parameters = Lists.newArrayList();

  /**
   * Pages and classes that are used to resolve query logic
   */
  private final List<PageClass> pagesAndClasses = Lists.newArrayList();

  /**
   * Flag which indicates to skip the particular field key value check
   */
  private boolean skipKeyCheck;

  /**
   * The executable is built here with a reference to this object, so it sees fields set later by
   * resolvers, not a snapshot.
   */
  public ESResolvedQueryImpl(final ResolutionServices resolutionServices, final Supplier<ModulesBridge> moduleBridgeSupplier, final PegaSearcherRequest resolved, final ReportContent content,
    final QueryDefinition queryDefinition, final ParameterPage parameters, final PRThread thread)
  {
    this.resolved = resolved;
    this.content = content;
    this.queryDefinition = queryDefinition;
    this.executable = new ESExecutable(resolutionServices, moduleBridgeSupplier, this, content, parameters, thread, resolved);
  }

  /**
   * Checks if projection field is allowed to use related property
   *
   * @param projectionField
   * @return
   */
  @Override
  public boolean isAllowSecureProperty(final ProjectionField projectionField)
  {
    return allowedSecureProperty.contains(projectionField);
  }

  /**
   * Adds property to allow using related proproperty
   *
   * @param projectionField
   */
  @Override
  public void setAllowSecureProperty(final ProjectionField projectionField)
  {
    allowedSecureProperty.add(projectionField);
  }

  /**
   * Returns class name according to a report definition
   * 
   * @return
   */
  @Override
  public String getApplyingClass()
  {
    return this.content.getBasicInfo().getAppliesToClass();
  }

  /**
   * Put the list field to the corresponding map
   *
   * @param listField
   */
  @Override
  public void addListField(final ESListField listField)
  {
    // Keyed by projection field, so adding a second list field for the same projection replaces
    // the first while keeping its original insertion position.
    this.listFields.put(listField.getField(), listField);
  }

  /**
   * Adds the group by field to the corresponding map
   *
   * @param groupField the group field
   */
  @Override
  public void addGroupField(final ESGroupField groupField)
  {
    // Same keying as list fields: a repeated projection replaces the earlier group field in place.
    this.groupFields.put(groupField.getField(), groupField);
  }

  @Override
  public Collection<ESGroupField> getESGroupFields()
  {
    return groupFields.values();
  }

  /**
   * Adds the aggregate field to the corresponding map
   *
   * @param aggregateField the aggregate field
   */
  @Override
  public void addAggregateField(final ESAggregateField aggregateField)
  {
    // Unlike list and group fields, a multimap keeps every aggregate for a projection, so one
    // field can carry several aggregates in insertion order.
    this.aggregateFields.put(aggregateField.getField(), aggregateField);
  }

  @Override
  public Collection<ESAggregateField> getESAggregateFields()
  {
    return this.aggregateFields.values();
  }

  /**
   * Retrieves the filter taking a filter as a key
   *
   * @param originalFilter the published filter to be analysed.
   *
   * @return the indexed filter if exists<br>
   *         <code>null</code> otherwise
   */
  @Override
  public ESFilter getFilter(final Filter originalFilter)
  {
    return this.originalFilters.get(originalFilter);
  }

  /**
   * Adds a new filter avoiding duplicates
   *
   * @param originalFilter the filter to add
   * @param resolvedFilter the filter to add
   */
  @Override
  public void addFilter(final Filter originalFilter, final ESFilter resolvedFilter)
  {
    // A second put for an equal filter replaces the earlier resolved filter, which is how
    // duplicates are avoided.
    this.originalFilters.put(originalFilter, resolvedFilter);
  }

  /**
   * Add key property for aggregates or result sorting
   *
   * @param keyProperty
   * @return true if there was no key and key was added
   */
  @Override
  public boolean addKeyProperty(final String keyProperty)
  {
    // First writer wins: later calls leave the existing key untouched and return false.
    if (this.keyProperty != null)
    {
      return false;
    }

    this.keyProperty = keyProperty;
    return true;
  }

  /**
   * Return key property for aggregates or result sorting
   *
   * @return String key property
   */
  @Override
  public String getKeyProperty()
  {
    return this.keyProperty;
  }

  /**
   * Retrieves the filters for this filters container
   *
   * @return a collection of ESFilter
   */
  @Override
  public Collection<ESFilter> getFilters()
  {
    return this.originalFilters.values();
  }

  /**
   * Puts class name to the resolved
   *
   * @param className class name
   */
  @Override
  public void setClassName(final String className)
  {
    // Null is rejected with IllegalArgumentException, so getClassName() is null only before any
    // set call.
    Preconditions.checkArgument(className != null, "Class name can't be null");
    this.className = className;
  }

  /**
   * Returns resolved class name
   *
   * @return class name
   */
  @Override
  public String getClassName()
  {
    return this.className;
  }

  /**
   * Return indices names
   */
  @Override
  public Set<String> getIndicesNames()
  {
    // Starts as an empty set, never null.
    return this.indicesNames;
  }

  /**
   * Sets index names
   */
  @Override
  public void setIndicesNames(final Set<String> indicesNames)
  {
    // Copied into an immutable set, so later changes to the caller's set have no effect; a null
    // argument or null element throws.
    this.indicesNames = ImmutableSet.copyOf(indicesNames);
  }

  /**
   * Returns index type
   */
  @Override
  public IndexType getIndexType()
  {
    return this.indexType;
  }

  /**
   * Sets index type
   */
  @Override
  public void setIndexType(final IndexType indexType)
  {
    this.indexType = indexType;
  }

  /**
   * Get list fields
   *
   * @return List of ES fields supposed to be shown in the result
   */
  @Override
  public Collection<ESListField> getESListFields()
  {
    return listFields.values();
  }

  @Override
  public void setFilterRuntimeLogic(String filterRuntimeLogic)
  {
    this.filterRuntimeLogic = filterRuntimeLogic;
  }

  @Override
  public String getFilterRuntimeLogic()
  {
    return filterRuntimeLogic;
  }

  @Override
  public Optional<Callable<ClipboardPage>> executable()
  {
    // Always present, since the executable is created in the constructor.
    return Optional.of(executable);
  }

  @Override
  public PegaSearcherRequest getResolved()
  {
    return resolved;
  }

  @Override
  public QueryDefinition getQueryDefinition()
  {
    return this.queryDefinition;
  }

  @Override
  public void slice(final int start, final int results)
  {
    // Slicing needs a searcher request; a null request fails here with IllegalStateException.
    Preconditions.checkState(this.resolved != null);
    this.resolved.setSlicingInfo(new SlicingInfo(start, results));
  }

  @Override
  public List<ProjectionField> getListFields()
  {
    // Returns an immutable snapshot in insertion order; later additions are not reflected.
    return ImmutableList.copyOf(listFields.keySet());
  }

  @Override
  public List<ProjectionField> getAggregateFields()
  {
    // Keys are distinct, so a projection with several aggregates appears once.
    return ImmutableList.copyOf(aggregateFields.keySet());
  }

  @Override
  public List<ProjectionField> getGroupFields()
  {
    return ImmutableList.copyOf(groupFields.keySet());
  }

  @Override
  public Collection<Value> getPreparedValues()
  {
    // Live view of the map values; values are keyed by value.get(), so adding a value with the
    // same key replaces the earlier one.
    return this.preparedValues.values();
  }

  @Override
  public void addPreparedValue(final Value value)
  {
    this.preparedValues.put(value.get(), value);
  }

  @Override
  public void setQueryTimeout(final int queryTimeout)
  {
    this.queryTimeout = queryTimeout;
  }

  @Override
  public int getQueryTimeout()
  {
    return queryTimeout;
  }

  @Override
  public void addDescendants(final Collection<String> classes)
  {
    this.descendants.addAll(classes);
  }

  @Override
  public Set<String> getDescendants()
  {
    // Returns the live mutable set, so callers can change the descendants directly.
    return this.descendants;
  }

  @Override
  public Iterable<QueryExecutionAlert> getAlerts()
  {
    // Read-only view, but live: alerts added later show up through it.
    return Collections.unmodifiableCollection(queryExecutionAlerts );
  }

  @Override
  public void addAlert(final QueryExecutionAlert alert)
  {
    queryExecutionAlerts.add(alert);
  }

  @Override
  public boolean isRowLevelSecurityApplied()
  {
    return rowLevelSecurityApplied;
  }

  @Override
  public void setRowLevelSecurityApplied(final boolean rowLevelSecurityApplied)
  {
    this.rowLevelSecurityApplied = rowLevelSecurityApplied;
  }

  @Override
  public List<Parameter> getParameters()
  {
    // Live mutable list, shared with callers.
    return this.parameters;
  }

  @Override
  public void addParameters(final Collection<Parameter> parameters)
  {
    this.parameters.addAll(parameters);
  }

  @Override
  public List<PageClass> getPagesAndClasses()
  {
    return this.pagesAndClasses;
  }

  @Override
  public void addPagesAndClasses(final Collection<PageClass> classes)
  {
    this.pagesAndClasses.addAll(classes);
  }

  @Override
  public String getPolicyFilterRuntimeLogic()
  {
    return this.policyFilterRuntimeLogic;
  }

  @Override
  public void setPolicyFilterRuntimeLogic(final String policyFilterRuntimeLogic)
  {
    this.policyFilterRuntimeLogic = policyFilterRuntimeLogic;
  }

  @Override
  public boolean isSkipKeyCheck()
  {
    return this.skipKeyCheck;
  }

  @Override
  public void setSkipKeyCheck(final boolean skipCheck)
  {
    this.skipKeyCheck = skipCheck;
  }

  @Override
  public String getReportName()
  {
    // Assumes the query definition is a ReportQueryDefinition; any other type fails with
    // ClassCastException.
    return ((ReportQueryDefinition)queryDefinition).getLegacyStructure(ReportContent.class)
      .getReportStatistics().getStreamName();
  }

  @Override
  public String toString()
  {
    // Alerts, parameters, pages and classes, the row-level flag and the skip-check flag are not
    // included in this output.
    return MoreObjects.toStringHelper(this)
      .omitNullValues()
      .add( "resolved", resolved )
      .add( "filterLogic", filterRuntimeLogic)
      .add( "policyLogic", policyFilterRuntimeLogic )
      .add( "allowedSecureProperty", allowedSecureProperty )
      .add( "listFields", listFields )
      .add( "groupFields", groupFields )
      .add( "aggregateFields", aggregateFields)
      .add("keyProperty", keyProperty )
      .add( "content", content )
      .add( "queryDefinition", queryDefinition )
      .add( "className", className )
      .add( "indicesNames", indicesNames )
      .add( "indexType", indexType )
      .add( "descendants", descendants )
      .add( "preparedValues", preparedValues )
      .add( "queryTimeout", queryTimeout )
      .toString();
  }
}
