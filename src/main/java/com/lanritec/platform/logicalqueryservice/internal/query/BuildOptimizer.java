/*
 * Optimizer step of the normalizer: it merges each list query that reads a nested list query into
 * a single list element. apply walks the segment through QueryElements.mapListElements, which
 * folds innermost first, so a chain of three list queries collapses step by step into one over the
 * innermost class.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.datastore.query.model.SourceQueryElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Folds a list query that reads another list query (as {@code from(listQuery)} builds it) into one
 * list query over the inner query's class: the inner condition AND the outer condition, the outer
 * projections (or the inner ones when the outer query projects nothing), and the outer sort
 * properties ahead of the inner ones.
 */
class BuildOptimizer implements UnaryOperator<QueryElement> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public QueryElement apply(QueryElement segment) {
    // Inner list elements are already folded when the outer one is mapped, so one pass is enough
    // for any depth.
    return QueryElements.mapListElements(segment, BuildOptimizer::fold);
  }

  private static ListQueryElement fold(ListQueryElement outer) {
    QueryElement source = outer.getSourceElement().orElse(null);
    // Only the chain list, then source, then list is folded; a list that reads a terminal or any
    // other element is returned unchanged.
    if (!(source instanceof SourceQueryElement)) {
      return outer;
    }
    QueryElement innerSegment = source.getSourceElement().orElse(null);
    if (!(innerSegment instanceof ListQueryElement)) {
      return outer;
    }
    ListQueryElement inner = (ListQueryElement) innerSegment;

    // The inner condition comes first: with both present the result is inner.and(outer); with only
    // one, that one; with neither, null.
    QueryCondition condition = inner.getCondition()
        .map(innerCondition -> outer.getCondition().<QueryCondition>map(innerCondition::and).orElse(innerCondition))
        .orElse(outer.getCondition().orElse(null));

    List<ProjectionField> projections = outer.getProjections().isEmpty() ? inner.getProjections() : outer.getProjections();

    // Sort positions are renumbered from 1 in the merged order: outer sorts [a] and inner sorts
    // [b, c] give a=1, b=2, c=3, and each field keeps its sort type.
    List<ProjectionField> sortFields = new ArrayList<>();
    List<ProjectionField> ordered = new ArrayList<>(outer.getSortFields());
    ordered.addAll(inner.getSortFields());
    for (ProjectionField field : ordered) {
      // Every sort field must carry a sort description; a field without one throws
      // IllegalStateException.
      SortDescription sort = field.getSortDescription().orElseThrow(IllegalStateException::new);
      sortFields.add(new ProjectionField(field.getName(), field.getAlias(),
          new SortDescription(sortFields.size() + 1, sort.getSortType())));
    }

    // The merged element reads the inner query's own source, dropping both the source wrapper and
    // the inner list element.
    return new ListQueryElement(inner.getSourceElement().orElse(null), condition, projections, sortFields);
  }
}
