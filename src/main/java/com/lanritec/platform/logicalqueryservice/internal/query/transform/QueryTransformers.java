/*
 * Factories for the transformer steps the optimized builders run before and after the
 * BuildOptimizer. Both defaults are built with combine over flattenConditions. flattenConditions
 * maps each list element's condition through flatten, which works from the leaves upward.
 */
package com.lanritec.platform.logicalqueryservice.internal.query.transform;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.CompositeQueryCondition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.condition.AndQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.OrQueryCondition;
import com.lanritec.platform.logicalqueryservice.internal.query.QueryElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The transformers the query builders run before and after the build optimizer. Both flatten the
 * conditions of the list queries: an AND inside an AND (an OR inside an OR) gives its
 * sub-conditions to the outer one. Before the optimizer this evens out what the condition factory
 * nested; after it, what folding the conditions of nested queries together nested.
 */
public final class QueryTransformers {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private QueryTransformers() {
  }

  public static QueryTransformer getDefaultPreOptimizationCombinedTransformer() {
    return combine(QueryTransformers::flattenConditions);
  }

  public static QueryTransformer getDefaultPostOptimizationCombinedTransformer() {
    return combine(QueryTransformers::flattenConditions);
  }

  /**
   * Runs the transformers one after the other, in the order given.
   */
  public static QueryTransformer combine(QueryTransformer... transformers) {
    // The array is cloned, so later changes to the caller's array do not alter the returned
    // transformer.
    List<QueryTransformer> steps = Arrays.asList(transformers.clone());
    return segment -> {
      // With no transformers the segment is returned unchanged.
      QueryElement result = segment;
      for (QueryTransformer step : steps) {
        result = step.apply(result);
      }
      return result;
    };
  }

  private static QueryElement flattenConditions(QueryElement segment) {
    // A list element without a condition is kept as it is; otherwise it is rebuilt with the
    // flattened condition and the same source, projections and sorts.
    return QueryElements.mapListElements(segment, list -> list.getCondition()
        .map(condition -> new ListQueryElement(list.getSourceElement().orElse(null), flatten(condition),
            list.getProjections(), list.getSortFields()))
        .orElse(list));
  }

  private static QueryCondition flatten(QueryCondition condition) {
    // Only AND and OR are restructured; leaf conditions and other composites are returned
    // unchanged, without looking inside them.
    if (!(condition instanceof AndQueryCondition) && !(condition instanceof OrQueryCondition)) {
      return condition;
    }
    Class<?> kind = condition.getClass();
    List<QueryCondition> subConditions = new ArrayList<>();
    // Children are flattened first, so deep chains collapse in one pass: AND(a, AND(b, OR(c,
    // OR(d)))) becomes AND(a, b, OR(c, d)).
    for (QueryCondition sub : ((CompositeQueryCondition) condition).getSubConditions().map(QueryTransformers::flatten)
        .collect(Collectors.toList())) {
      // The exact class is compared, so only an AND inside an AND or an OR inside an OR is spliced
      // in; an OR child of an AND stays a child.
      if (sub.getClass() == kind) {
        ((CompositeQueryCondition) sub).getSubConditions().forEach(subConditions::add);
      } else {
        subConditions.add(sub);
      }
    }
    // The condition's own source element carries over to the rebuilt condition.
    QueryElement source = condition.getSourceElement().orElse(null);
    return condition instanceof AndQueryCondition
        ? new AndQueryCondition(source, subConditions)
        : new OrQueryCondition(source, subConditions);
  }
}
