/*
 * Declares what a parsed query exposes, as returned by PhysicalQueryExecutor.resolve: class names,
 * the source definition, an optional executable plan, slicing, and aggregate, list and group
 * projection fields. Prepared values and alerts come from the two parent interfaces.
 */
package com.lanritec.platform.datastore.query.def;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.alert.QueryAlertSource;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.model.ProjectionField;

import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * A carrier interface representing the intermediate result of a query definition being parsed.
 */
public interface ResolvedQuery extends PreparedValuesContainer, QueryAlertSource {

    String getClassName();

    String getApplyingClass();

    Optional<Callable<ClipboardPage>> executable();

    QueryDefinition getQueryDefinition();

    void slice(int from, int count);

    Iterable<ProjectionField> getAggregateFields();

    Iterable<ProjectionField> getListFields();

    Iterable<ProjectionField> getGroupFields();
}
