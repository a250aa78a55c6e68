/*
 * Fluent builder for list queries, started either from a class name or from an earlier query
 * wrapped as a source element, never both. filter, project and order add to the builder's state.
 * build and the aggregate calls each turn that state into a ListQueryElement through
 * toListElement, reading either from a terminal element over the class and its associations or
 * from the earlier query. An aggregate call does not end the list builder: it hands the list
 * element formed so far, together with one aggregate, to a DefaultSummaryQueryDefinitionBuilder.
 */
package com.lanritec.platform.logicalqueryservice.internal.query;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.QueryElement;
import com.lanritec.platform.datastore.query.model.AggregateField;
import com.lanritec.platform.datastore.query.model.AggregateType;
import com.lanritec.platform.datastore.query.model.ListQueryElement;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.datastore.query.model.SourceQueryElement;
import com.lanritec.platform.datastore.query.model.TerminalQueryElement;
import com.lanritec.platform.logicalqueryservice.query.ListQueryDefinitionBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Collects what the fluent calls give - the class (with its associations) or an earlier query to
 * read from, the filters (joined with AND in the order given), the projected properties and the
 * sort properties (in the order given) - and builds the list query element over them. An
 * aggregate call hands the list built so far to a summary builder.
 */
class DefaultListQueryDefinitionBuilder implements ListQueryDefinitionBuilder {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Exactly one of className and sourceQuery is non-null; the constructors set that, and
   * toListElement chooses the source by testing className.
   */
  private final String className;
  private final SourceQueryElement sourceQuery;
  private final List<String> associations = new ArrayList<>();
  private final List<ProjectionField> projections = new ArrayList<>();
  private final List<ProjectionField> sortFields = new ArrayList<>();
  /**
   * This stays null until the first filter call; with no filter the list element has no condition.
   */
  private QueryCondition condition;

  DefaultListQueryDefinitionBuilder(String className) {
    this.className = Objects.requireNonNull(className);
    this.sourceQuery = null;
  }

  DefaultListQueryDefinitionBuilder(SourceQueryElement sourceQuery) {
    this.className = null;
    this.sourceQuery = Objects.requireNonNull(sourceQuery);
  }

  /**
   * Joins the association of that name to the class the query reads.
   */
  DefaultListQueryDefinitionBuilder joinByAssociation(String association) {
    // A builder started from an earlier query has no terminal to carry associations, so the call
    // fails with IllegalStateException.
    Preconditions.checkState(className != null, "Associations join the class a query reads, not an earlier query.");
    associations.add(Objects.requireNonNull(association));
    return this;
  }

  @Override
  public DefaultListQueryDefinitionBuilder filter(QueryCondition aCondition) {
    Objects.requireNonNull(aCondition);
    // Filters chain left to right: filter(a), filter(b), filter(c) gives a.and(b).and(c), and the
    // pre-optimization transformer later flattens such nested ANDs.
    condition = condition == null ? aCondition : condition.and(aCondition);
    return this;
  }

  @Override
  public DefaultListQueryDefinitionBuilder project(String column) {
    // The projected property is read back under its own name, which serves as both name and alias.
    projections.add(new ProjectionField(column, column));
    return this;
  }

  @Override
  public DefaultListQueryDefinitionBuilder order(String column, SortType sortOrder) {
    // Sort positions start at 1 and follow call order: the first order call gets position 1, the
    // second gets 2. A null sort type fails here.
    sortFields.add(new ProjectionField(column, new SortDescription(sortFields.size() + 1, Objects.requireNonNull(sortOrder))));
    return this;
  }

  @Override
  public DefaultSummaryQueryDefinitionBuilder count(String column, String alias) {
    return summarize(column, alias, AggregateType.COUNT);
  }

  /**
   * The count is read back under the property's own name.
   */
  @Override
  public DefaultSummaryQueryDefinitionBuilder count(String column) {
    return summarize(column, column, AggregateType.COUNT);
  }

  @Override
  public DefaultSummaryQueryDefinitionBuilder countDistinct(String column, String alias) {
    return summarize(column, alias, AggregateType.COUNTDISTINCT);
  }

  @Override
  public DefaultSummaryQueryDefinitionBuilder maximum(String column, String alias) {
    return summarize(column, alias, AggregateType.MAX);
  }

  @Override
  public DefaultSummaryQueryDefinitionBuilder minimum(String column, String alias) {
    return summarize(column, alias, AggregateType.MIN);
  }

  @Override
  public DefaultSummaryQueryDefinitionBuilder average(String column, String alias) {
    return summarize(column, alias, AggregateType.AVG);
  }

  @Override
  public DefaultSummaryQueryDefinitionBuilder sum(String column, String alias) {
    return summarize(column, alias, AggregateType.SUM);
  }

  @Override
  public ListQueryDefinition build() {
    // build can be called more than once; each call forms a new list element from the builder's
    // current state.
    return new SegmentedListQueryDefinition(toListElement());
  }

  /**
   * Each aggregate call returns a new summary builder holding exactly one aggregate over the list
   * element formed from the builder's current state.
   */
  private DefaultSummaryQueryDefinitionBuilder summarize(String column, String alias, AggregateType type) {
    // the aggregate itself is not sorted: a sort type of null
    return new DefaultSummaryQueryDefinitionBuilder(toListElement(), new AggregateField(column, alias, 0, null, type));
  }

  private ListQueryElement toListElement() {
    // The terminal gets the association names collected by joinByAssociation; a builder started
    // from an earlier query uses that source as given.
    QueryElement source = className != null ? new TerminalQueryElement(className, associations) : sourceQuery;
    return new ListQueryElement(source, condition, projections, sortFields);
  }
}
