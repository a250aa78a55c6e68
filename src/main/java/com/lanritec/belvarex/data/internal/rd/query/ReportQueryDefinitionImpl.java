/*
 * Adapts a ReportContent, built once from an input page by a conversion function, to the platform
 * QueryDefinition interface. Most getters read the content's basic info, filter info or field
 * lists directly. Projection, aggregate and filter lists are translated into platform model
 * objects anew on every call, mapping legacy sort and aggregate enums along the way. clone
 * rebuilds the content from the kept page and function, while getLegacyStructure exposes the live
 * content object itself.
 */
package com.lanritec.belvarex.data.internal.rd.query;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.PageClass;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.model.AggregateField;
import com.lanritec.platform.datastore.query.model.AggregateType;
import com.lanritec.platform.datastore.query.model.Field;
import com.lanritec.platform.datastore.query.model.Filter;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.SelectionField;
import com.lanritec.platform.datastore.query.model.SortDescription;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class ReportQueryDefinitionImpl implements ReportQueryDefinition {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Only ASC and DESC are keys; toModelSort yields null for any other sort type.
   */
  private static final Map<SortType, com.lanritec.platform.datastore.query.model.SortType> SORT_MAPPING = ImmutableMap.of(
      SortType.ASC, com.lanritec.platform.datastore.query.model.SortType.ASC,
      SortType.DESC, com.lanritec.platform.datastore.query.model.SortType.DESC);

  /**
   * Built in the constructor and fixed for the object's lifetime; callers that change it through
   * getLegacyStructure change what every getter returns.
   */
  private final ReportContent reportContent;

  private final ClipboardPage inputPage;

  /**
   * Kept together with inputPage so that clone can produce a new content object for another
   * thread.
   */
  private final BiFunction<ClipboardPage, PRThread, ReportContent> pageToContent;

  public ReportQueryDefinitionImpl(BiFunction<ClipboardPage, PRThread, ReportContent> pageToContent, ClipboardPage inputPage, PRThread thread) {
    this.inputPage = inputPage;
    // The thread is used only for this conversion and is not stored.
    this.reportContent = pageToContent.apply(inputPage, thread);
    this.pageToContent = pageToContent;
  }

  public ReportContent getReportContent() {
    return reportContent;
  }

  @Override
  public ClipboardPage getInputPage() {
    return inputPage;
  }

  @Override
  public QueryDefinition clone(PRThread thread) {
    return new ReportQueryDefinitionImpl(this.pageToContent, inputPage, thread);
  }

  @Override
  public boolean isSummaryOnReport() {
    return reportContent.getBasicInfo().isSummaryOnReport();
  }

  @Override
  public boolean isSummary() {
    return reportContent.getBasicInfo().isSummary();
  }

  @Override
  public List<ProjectionField> getListFields() {
    return adaptFields(reportContent.getListFields());
  }

  @Override
  public List<ProjectionField> getGroupFields() {
    return adaptFields(reportContent.getGroupFields());
  }

  @Override
  public List<AggregateField> getAggregateFields() {
    return adaptAggregateFields(reportContent.getAggregateFields());
  }

  private List<ProjectionField> adaptFields(List<? extends com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField> fields) {
    // A field with no sort type gets no SortDescription; otherwise its sort order and mapped sort
    // type form one.
    return fields.stream()
        .map(field -> new ProjectionField(field.getName(),
            field.getLabel(),
            field.getSortType() == null ? null : new SortDescription(field.getSortOrder(), toModelSort(field.getSortType()))))
        .collect(Collectors.toList());
  }

  private List<AggregateField> adaptAggregateFields(List<com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField> fields) {
    // Unlike adaptFields, the sort type is mapped without a null check, so an unmapped or absent
    // type gives a null platform sort type.
    return fields.stream()
        .map((com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField field) ->
            new AggregateField(
                field.getName(),
                field.getLabel(),
                field.getSortOrder(),
                toModelSort(field.getSortType()),
                getAggregateType(field.getAggregateType())))
        .collect(Collectors.toList());
  }

  private com.lanritec.platform.datastore.query.model.AggregateType getAggregateType(com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType aggregateType) {
    // Each of the six listed legacy types maps to the platform constant of the same name; any
    // other constant maps to null.
    switch (aggregateType) {
      case MIN:
        return com.lanritec.platform.datastore.query.model.AggregateType.MIN;
      case MAX:
        return com.lanritec.platform.datastore.query.model.AggregateType.MAX;
      case COUNT:
        return com.lanritec.platform.datastore.query.model.AggregateType.COUNT;
      case COUNTDISTINCT:
        return com.lanritec.platform.datastore.query.model.AggregateType.COUNTDISTINCT;
      case AVG:
        return com.lanritec.platform.datastore.query.model.AggregateType.AVG;
      case SUM:
        return com.lanritec.platform.datastore.query.model.AggregateType.SUM;
      default:
        return null;
    }
  }


  @Override
  public List<Filter> getFilters() {
    // Each legacy filter's operands are reduced to their names wrapped in SelectionField; logic,
    // operation type and the three flags are copied unchanged.
    return reportContent.getFilterInfo()
        .getFilters()
        .stream()
        .map(filter ->
            new Filter(new SelectionField(filter.getLeftOperand().getName()),
                new SelectionField(filter.getRightOperand().getName()),
                filter.getLogic(),
                filter.getOperationType(),
                filter.useNullIfEmpty(),
                filter.isCaseInsensitive(),
                filter.isPolicyCondition()))
        .collect(Collectors.toList());
  }

  public List<PageClass> getPagesAndClasses() {
    return reportContent.getPagesAndClasses();
  }

  public FilterInfo getFilterInfo() {
    return reportContent.getFilterInfo();
  }

  @Override
  public boolean hasJoins() {
    return !reportContent.getJoins().isEmpty();
  }

  @Override
  public boolean isUseImplementationClass() {
    return reportContent.getBasicInfo().isUseImplementationClass();
  }

  @Override
  public boolean isIncludeAllDescendantClasses() {
    return reportContent.getBasicInfo().isIncludeAllDescendantClasses();
  }

  @Override
  public boolean isSetQuery() {
    return reportContent.getBasicInfo().isSetQuery();
  }

  @Override
  public String getClassName() {
    return reportContent.getBasicInfo().getClassName();
  }

  @Override
  public String getFiltersLogic() {
    return reportContent.getFilterInfo().getLogic();
  }

  @Override
  public List<String> getPrivileges() {
    return reportContent.getPrivileges();
  }

  @Override
  public boolean getRowKeys() {
    return reportContent.getBasicInfo().getRowKeys();
  }

  @Override
  public String sourceClass() {
    return reportContent.getBasicInfo().getAppliesToClass();
  }

  @Override
  public Collection<String> getFieldNames() {
    // A HashSet merges names across all four sources, so duplicates collapse and order is not
    // kept. For example, list fields a and b, group field a, aggregate field c and a filter on b
    // give the set {a, b, c}.
    Set<String> fields = new HashSet<>();
    fields.addAll(getFieldNames(getListFields()));
    fields.addAll(getFieldNames(getGroupFields()));
    fields.addAll(getFieldNames(getAggregateFields()));
    // Filter left-operand names skip the blank check that getFieldNames(Collection) applies to
    // projection fields.
    fields.addAll(getFilters().stream().map(f -> f.getLeftOperand().getName()).collect(Collectors.toList()));
    return fields;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getLegacyStructure(Class<T> type) {
    // The check passes for ReportContent or any subtype of it, and it is made before the
    // FilterInfo check; any other type, even Object, ends in IllegalArgumentException.
    if(ReportContent.class.isAssignableFrom(type)){
      // The live content object is returned, not a copy, which RDBMSExecutor relies on to update
      // it in place.
      return (T)reportContent;
    } else if(FilterInfo.class.isAssignableFrom(type)){
      return (T)getFilterInfo();
    }
    throw new IllegalArgumentException("No such legacy data structure: " + type.getCanonicalName());
  }
  private Collection<String> getFieldNames(Collection<? extends ProjectionField> projectionFields) {
    // Fields with blank names are dropped before they are added to the caller's set.
    return projectionFields.stream()
        .map(Field::getName)
        .filter(StringUtils::isNotBlank)
        .collect(Collectors.toList());
  }


  @Override
  public boolean isApproximationAllowed() {
    // Approximation is allowed exactly when the report's basic info enables cached distinct
    // values.
    return reportContent.getBasicInfo().isCachedDistinctValues();
  }



  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("reportContent", reportContent)
        .toString();
  }

  private static com.lanritec.platform.datastore.query.model.SortType toModelSort(SortType sortType) {
    // Maps a legacy sort type through SORT_MAPPING; for example, DESC becomes the platform DESC
    // constant.
    return SORT_MAPPING.get(sortType);
  }

}
