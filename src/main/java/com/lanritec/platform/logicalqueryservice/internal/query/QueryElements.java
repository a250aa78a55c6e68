/*
 * Helpers that rebuild a query segment around new parts. mapListElements recurses down the source
 * chain to the terminal, rebuilds each element over its mapped source with withSource, and applies
 * the mapping to list elements on the way back up. BuildOptimizer and the condition-flattening
 * transformer both rely on it.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.SliceElement;
import com.lanritec.platform.datastore.query.model.SourceQueryElement;
import com.lanritec.platform.datastore.query.model.SummaryQueryElement;
import com.lanritec.platform.datastore.query.model.TerminalQueryElement;

import java.util.function.UnaryOperator;

/**
 * Rebuilds the chain of a query segment (the element and its source elements, down to the
 * terminal), the elements being immutable.
 */
public final class QueryElements {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private QueryElements() {
  }

  /**
   * Applies the mapping to every list element of the chain, innermost first, so that each list
   * element is mapped over its already mapped source.
   */
  public static QueryElement mapListElements(QueryElement element, UnaryOperator<ListQueryElement> mapping) {
    // The recursion is as deep as the chain is long; an element without a source ends it and is
    // kept as it is.
    QueryElement source = element.getSourceElement().orElse(null);
    QueryElement rebuilt = source == null ? element : withSource(element, mapListElements(source, mapping));

    // Elements that are not lists are rebuilt but not mapped, so slice, summary and source
    // wrappers keep their own settings.
    return rebuilt instanceof ListQueryElement ? mapping.apply((ListQueryElement) rebuilt) : rebuilt;
  }

  /**
   * The element itself over another source element.
   */
  public static QueryElement withSource(QueryElement element, QueryElement source) {
    // Each kind is rebuilt from its own settings with only the source swapped; an absent list
    // condition is passed on as null.
    if (element instanceof ListQueryElement) {
      ListQueryElement list = (ListQueryElement) element;
      return new ListQueryElement(source, list.getCondition().orElse(null), list.getProjections(), list.getSortFields());
    }
    if (element instanceof SummaryQueryElement) {
      return new SummaryQueryElement(source, ((SummaryQueryElement) element).getAggregates());
    }
    if (element instanceof SliceElement) {
      return new SliceElement(source, (SliceElement) element);
    }
    if (element instanceof SourceQueryElement) {
      return new SourceQueryElement(source);
    }
    // A terminal has no source, so the given source is ignored and the element itself is returned.
    if (element instanceof TerminalQueryElement) {
      return element;
    }
    // Any other element kind stops the rebuild with IllegalArgumentException.
    throw new IllegalArgumentException("Not a query segment element: " + element);
  }
}
