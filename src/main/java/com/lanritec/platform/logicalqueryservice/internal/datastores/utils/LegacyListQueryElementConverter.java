/*
 * Starts from the terminal's report content and adds list fields and filters for one list query
 * element over a terminal. Fields are gathered in a map keyed by property name, with projections
 * first and sort fields merged into them. The condition tree is walked once by a FilterCollector,
 * which builds the logic string while collecting the filters in label order. Lists over other
 * lists, unknown condition types and sort fields without a sort description fail with exceptions.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores.utils;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.platform.datastore.query.BinaryFilterCondition;
import com.lanritec.platform.datastore.query.CompositeQueryCondition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.UnaryFilterCondition;
import com.lanritec.platform.datastore.query.Value;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.datastore.query.model.TerminalQueryElement;
import com.lanritec.platform.datastore.query.model.condition.AndQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.CaseInsensitiveFilter;
import com.lanritec.platform.datastore.query.model.condition.ContainsFilter;
import com.lanritec.platform.datastore.query.model.condition.EndsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.EqualsFilter;
import com.lanritec.platform.datastore.query.model.condition.GreaterOrEqualFilter;
import com.lanritec.platform.datastore.query.model.condition.GreaterThanFilter;
import com.lanritec.platform.datastore.query.model.condition.IsFalseFilter;
import com.lanritec.platform.datastore.query.model.condition.IsNotNullFilter;
import com.lanritec.platform.datastore.query.model.condition.IsNullFilter;
import com.lanritec.platform.datastore.query.model.condition.IsTrueFilter;
import com.lanritec.platform.datastore.query.model.condition.LessOrEqualFilter;
import com.lanritec.platform.datastore.query.model.condition.LessThanFilter;
import com.lanritec.platform.datastore.query.model.condition.NotContainsFilter;
import com.lanritec.platform.datastore.query.model.condition.NotEndsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.NotEqualsFilter;
import com.lanritec.platform.datastore.query.model.condition.NotQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.NotStartsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.OrQueryCondition;
import com.lanritec.platform.datastore.query.model.condition.StartsWithFilter;
import com.lanritec.platform.datastore.query.model.condition.UseNullIfEmptyFilter;
import com.lanritec.platform.datastore.query.model.value.MultiValue;
import com.lanritec.platform.datastore.query.model.value.ScalarValue;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Report content of a list query element over the class it reads: the terminal's content, with
 * one list field per projected property (a sorted property carries its sort position and
 * direction; one only sorted is an order-by field) and the condition as report filters, each
 * filter labelled F1, F2... in the order met and the filter logic combining the labels with AND,
 * OR and NOT as the condition does.
 */
class LegacyListQueryElementConverter implements BiFunction<QueryElement, QueryRuntimeContext, ReportContent> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Labels are this prefix plus the filter's 1-based position, as in F1, F2, F3.
   */
  private static final String LABEL_PREFIX = "F";

  /**
   * Builds the basic content of the terminal; this converter then appends fields and filters to
   * that content.
   */
  private final BiFunction<QueryElement, QueryRuntimeContext, ReportContent> terminalConverter;

  LegacyListQueryElementConverter() {
    this(new LegacyTerminalQueryElementConverter());
  }

  /**
   * Lets another terminal converter be supplied; a null one fails at once.
   */
  LegacyListQueryElementConverter(BiFunction<QueryElement, QueryRuntimeContext, ReportContent> terminalConverter) {
    this.terminalConverter = Objects.requireNonNull(terminalConverter);
  }

  @Override
  public ReportContent apply(QueryElement element, QueryRuntimeContext queryRuntimeContext) {
    // A wrong element type fails with an IllegalArgumentException before any work is done.
    Preconditions.checkArgument(element instanceof ListQueryElement, "Not a list query element.");
    ListQueryElement list = (ListQueryElement) element;

    // A list with no source becomes null, which fails the next check because null is not an
    // instance of anything.
    QueryElement source = list.getSourceElement().orElse(null);
    Preconditions.checkArgument(source instanceof TerminalQueryElement,
        "A list query over another query is not supported: %s", source);

    ReportContent content = terminalConverter.apply(source, queryRuntimeContext);

    // LinkedHashMap keeps the projection order, with sort-only fields after them. A repeated
    // projection name replaces the earlier field but keeps its position.
    Map<String, ListField> fields = new LinkedHashMap<>();
    for (ProjectionField projection : list.getProjections()) {
      fields.put(projection.getName(), new ListField(projection.getName(), projection.getAlias()));
    }
    for (ProjectionField sortField : list.getSortFields()) {
      // Every sort field must carry a sort description; one without it throws
      // IllegalStateException.
      SortDescription sort = sortField.getSortDescription().orElseThrow(IllegalStateException::new);
      // Mapped by constant name, so a sort type with no SortType constant of the same name throws
      // IllegalArgumentException.
      SortType sortType = SortType.valueOf(sort.getSortType().name());
      ListField projected = fields.get(sortField.getName());
      // For example, with projections a and b and sorts on b and c, b gains its sort order and
      // type, while c is added as a new field created with the extra true flag.
      if (projected != null) {
        projected.setSortOrder(sort.getSortOrder());
        projected.setSortType(sortType);
      } else {
        fields.put(sortField.getName(),
            new ListField(sortField.getName(), sortField.getAlias(), sort.getSortOrder(), sortType, true));
      }
    }
    // Added only after the map is complete, so each property appears once.
    content.getListFields().addAll(fields.values());

    // Without a condition the filter info of the terminal's content is left as it is.
    list.getCondition().ifPresent(condition -> {
      FilterCollector collector = new FilterCollector();
      // The logic is built first because building it is what fills collector.filters; both flags
      // start off.
      content.getFilterInfo().setLogic(collector.logicOf(condition, false, false));
      content.getFilterInfo().getFilters().addAll(collector.filters);
    });

    return content;
  }

  /**
   * Turns a condition into report filters and the logic over their labels.
   */
  private static final class FilterCollector {

    /**
     * Filters in label order: Fn sits at index n-1.
     */
    private final List<Filter> filters = new ArrayList<>();

    /**
     * Recursive walk: And and Or become parenthesised joins, Not adds a prefix, and wrappers only
     * set flags. For example, And(Eq a, Not(Or(Gt b, IsNull c))) gives "(F1 AND NOT (F2 OR F3))".
     * A single leaf gives a bare "F1", and an And with one child gives "(F1)".
     */
    String logicOf(QueryCondition condition, boolean caseInsensitive, boolean nullIfEmpty) {
      if (condition instanceof AndQueryCondition || condition instanceof OrQueryCondition) {
        String operator = condition instanceof AndQueryCondition ? " AND " : " OR ";
        return ((CompositeQueryCondition) condition).getSubConditions()
            .map(sub -> logicOf(sub, caseInsensitive, nullIfEmpty))
            .collect(Collectors.joining(operator, "(", ")"));
      }
      if (condition instanceof NotQueryCondition) {
        return "NOT " + logicOf(single((CompositeQueryCondition) condition), caseInsensitive, nullIfEmpty);
      }
      // The case-insensitive and null-if-empty wrappers get no label of their own; their flag is
      // passed down to every filter beneath them, including those under nested And, Or and Not.
      if (condition instanceof CaseInsensitiveFilter) {
        return logicOf(single((CompositeQueryCondition) condition), true, nullIfEmpty);
      }
      if (condition instanceof UseNullIfEmptyFilter) {
        return logicOf(single((CompositeQueryCondition) condition), caseInsensitive, true);
      }
      // Any other condition is taken as a leaf; a condition that is not a UnaryFilterCondition
      // throws ClassCastException.
      return addFilter((UnaryFilterCondition) condition, caseInsensitive, nullIfEmpty);
    }

    /**
     * Only the wrapper's first sub-condition is used; a wrapper without one throws
     * IllegalStateException.
     */
    private static QueryCondition single(CompositeQueryCondition condition) {
      return condition.getSubConditions().findFirst().orElseThrow(IllegalStateException::new);
    }

    private String addFilter(UnaryFilterCondition condition, boolean caseInsensitive, boolean nullIfEmpty) {
      // The label is taken before the add, so the third filter gets size 2 + 1, which is F3.
      String label = LABEL_PREFIX + (filters.size() + 1);

      Filter filter = new Filter();
      filter.getLeftOperand().setName(condition.getLeftOperand().getName());
      // Filters with no right-hand value, such as is-null or is-true, leave the right operand
      // unset.
      if (condition instanceof BinaryFilterCondition) {
        filter.getRightOperand().setName(operandOf(((BinaryFilterCondition) condition).getRightOperand()));
      }
      // An unsupported condition throws here, before the add, so the filter list is left
      // unchanged.
      filter.setOperationType(operationOf(condition));
      filter.setLogic(label);
      filter.setCaseInsensitive(caseInsensitive);
      filter.setNullIfEmpty(nullIfEmpty);
      filters.add(filter);

      return label;
    }

    /**
     * A constant is written in double quotes; a parameter or page property stays a reference.
     * Several values are separated by commas.
     */
    private static String operandOf(Value value) {
      // Multi-values recurse into their members; for example, scalars 1 and 2 give "1","2" with
      // each member quoted.
      if (value instanceof MultiValue) {
        return ((MultiValue) value).getValues().stream().map(FilterCollector::operandOf).collect(Collectors.joining(","));
      }
      if (value instanceof ScalarValue) {
        return "\"" + value.getValue() + "\"";
      }
      return value.getValue();
    }

    /**
     * The checks run in order and the first match wins; a new filter class needs its own line
     * here, or it throws IllegalArgumentException.
     */
    private static OperationType operationOf(QueryCondition condition) {
      if (condition instanceof EqualsFilter) return OperationType.EQ;
      if (condition instanceof NotEqualsFilter) return OperationType.NEQ;
      if (condition instanceof GreaterThanFilter) return OperationType.GT;
      if (condition instanceof GreaterOrEqualFilter) return OperationType.GTE;
      if (condition instanceof LessThanFilter) return OperationType.LT;
      if (condition instanceof LessOrEqualFilter) return OperationType.LTE;
      if (condition instanceof ContainsFilter) return OperationType.CONTAINS;
      if (condition instanceof NotContainsFilter) return OperationType.NOTCONTAINS;
      if (condition instanceof StartsWithFilter) return OperationType.STARTSWITH;
      if (condition instanceof NotStartsWithFilter) return OperationType.NOTSTARTSWITH;
      if (condition instanceof EndsWithFilter) return OperationType.ENDSWITH;
      if (condition instanceof NotEndsWithFilter) return OperationType.NOTENDSWITH;
      if (condition instanceof IsNullFilter) return OperationType.ISNULL;
      if (condition instanceof IsNotNullFilter) return OperationType.ISNOTNULL;
      if (condition instanceof IsTrueFilter) return OperationType.ISTRUE;
      if (condition instanceof IsFalseFilter) return OperationType.ISFALSE;
      throw new IllegalArgumentException("Not supported condition: " + condition);
    }
  }
}
