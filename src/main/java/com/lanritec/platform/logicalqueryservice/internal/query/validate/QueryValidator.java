/*
 * Validation step of the normalizer: validate walks the segment from the outer element through
 * each source element, and check adds each element's failures to one list. A single
 * IllegalArgumentException reports them all joined with "; ", so the caller sees every problem at
 * once. Source and slice elements add no checks.
 */
package com.lanritec.platform.logicalqueryservice.internal.query.validate;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.model.AggregateField;
import com.lanritec.platform.datastore.query.model.Field;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.SummaryQueryElement;
import com.lanritec.platform.datastore.query.model.TerminalQueryElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks a query segment, element by element down to the class it reads: the class and
 * association names, the projected and sorted properties and the aggregates must be named, a
 * property is sorted once per query and an aggregate alias is used once. The collect-failures
 * validator goes through the whole segment and reports every failure found in one
 * IllegalArgumentException.
 */
public class QueryValidator {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private QueryValidator() {
  }

  public static QueryValidator collectFailuresValidator() {
    return new QueryValidator();
  }

  public void validate(QueryElement segment) {
    List<String> failures = new ArrayList<>();
    // Elements are checked outer first, and the failures appear in that order in the message.
    for (QueryElement element = segment; element != null; element = element.getSourceElement().orElse(null)) {
      check(element, failures);
    }
    if (!failures.isEmpty()) {
      throw new IllegalArgumentException("Invalid query: " + String.join("; ", failures));
    }
  }

  private static void check(QueryElement element, List<String> failures) {
    if (element instanceof TerminalQueryElement) {
      TerminalQueryElement terminal = (TerminalQueryElement) element;
      // isBlank treats null, empty and whitespace-only names as missing.
      if (StringUtils.isBlank(terminal.getClassName())) {
        failures.add("no class name");
      }
      if (terminal.getAssociations().stream().anyMatch(StringUtils::isBlank)) {
        failures.add("blank association name");
      }
    } else if (element instanceof ListQueryElement) {
      ListQueryElement list = (ListQueryElement) element;
      if (list.getProjections().stream().map(Field::getName).anyMatch(StringUtils::isBlank)) {
        failures.add("blank projected property");
      }
      // Duplicate sorts are counted per list element: a property sorted in both an outer and an
      // inner list is not flagged, because each list is checked on its own before the
      // BuildOptimizer merges them.
      Set<String> sorted = new HashSet<>();
      for (ProjectionField field : list.getSortFields()) {
        if (StringUtils.isBlank(field.getName())) {
          failures.add("blank sort property");
        } else if (!sorted.add(field.getName())) {
          failures.add("property " + field.getName() + " sorted more than once");
        }
      }
    } else if (element instanceof SummaryQueryElement) {
      Set<String> aliases = new HashSet<>();
      for (AggregateField aggregate : ((SummaryQueryElement) element).getAggregates()) {
        // An aggregate without a property or an alias is reported once and is not added to the
        // alias set.
        if (StringUtils.isBlank(aggregate.getName()) || StringUtils.isBlank(aggregate.getAlias())) {
          failures.add("aggregate " + aggregate.getAggregateType() + " without property or alias");
        } else if (!aliases.add(aggregate.getAlias())) {
          failures.add("aggregate alias " + aggregate.getAlias() + " used more than once");
        }
      }
    }
  }
}
