/*
 * Creates a new summary report on the class the summary reads, with one aggregate field per
 * aggregate. It reuses the list converter only to copy the filters of a list source. The class
 * comes from scanning the summary's elements, and a summary with no terminal fails before any
 * content is built.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores.utils;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.SummaryQueryElement;
import com.lanritec.platform.datastore.query.model.TerminalQueryElement;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

import java.util.function.BiFunction;

/**
 * Report content of a summary query element: a summary report on the class its rows come from,
 * with one aggregate field per aggregate over the rows the summarized list query's filters select.
 * The rows themselves (the summarized list query) become its report source when the definition
 * converter closes the element.
 */
class LegacySummaryQueryElementConverter implements BiFunction<QueryElement, QueryRuntimeContext, ReportContent> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public ReportContent apply(QueryElement element, QueryRuntimeContext queryRuntimeContext) {
    Preconditions.checkArgument(element instanceof SummaryQueryElement, "Not a summary query element.");
    SummaryQueryElement summary = (SummaryQueryElement) element;

    String className = null;
    // The summary is walked as a collection of elements; if several terminals appear, the last one
    // met gives the class.
    for (QueryElement source : summary) {
      if (source instanceof TerminalQueryElement) {
        className = ((TerminalQueryElement) source).getClassName();
      }
    }
    // With no terminal anywhere the call fails with an IllegalArgumentException.
    Preconditions.checkArgument(className != null, "Summary query without the class it reads.");

    ReportContent content = new ReportContent();
    content.getBasicInfo().setClassName(className);
    content.getBasicInfo().setAppliesToClass(className);
    content.getBasicInfo().setSummary(true);
    summary.getAggregates().forEach(aggregate -> content.getAggregateFields().add(
        new AggregateField(aggregate.getName(), aggregate.getAlias(), AggregateType.valueOf(aggregate.getAggregateType().name()))));
    // Only a list source contributes filters; with any other source, or none, the report has no
    // filters.
    summary.getSourceElement().filter(ListQueryElement.class::isInstance).ifPresent(rows -> {
      // The list is converted in full, including its terminal check, but only the filter logic and
      // filters are kept; its list fields are discarded.
      ReportContent selected = new LegacyListQueryElementConverter().apply(rows, queryRuntimeContext);
      content.getFilterInfo().setLogic(selected.getFilterInfo().getLogic());
      content.getFilterInfo().getFilters().addAll(selected.getFilterInfo().getFilters());
    });

    return content;
  }
}
