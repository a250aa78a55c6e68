/*
 * Represents the result of a query resolution that did not succeed, holding only the applying
 * class name, the query definition and the alerts that explain the failure. Nothing can be run
 * from it: executable() is empty, slice ignores its arguments and every value and field list is
 * empty, so callers learn what went wrong only through getAlerts().
 */
package com.lanritec.belvarex.data.internal.rd.query;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.datastore.query.model.ProjectionField;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

class FailedResolvedQuery implements ResolvedQuery {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String applyingClass;
  private final QueryDefinition queryDefinition;
  private final Collection<QueryExecutionAlert> queryExecutionAlerts;

  /**
   * Rejects a blank class name and a null definition. The alerts are copied into an immutable
   * list, so a null iterable or a null alert makes construction throw, and later changes to the
   * caller's collection are not seen.
   */
  FailedResolvedQuery(String applyingClass, QueryDefinition queryDefinition, Iterable<QueryExecutionAlert> queryExecutionAlerts) {
    Preconditions.checkArgument(StringUtils.isNotBlank(applyingClass), "Class name can't be empty.");
    Preconditions.checkArgument(queryDefinition != null, "Query definition can't be null.");

    this.queryDefinition = queryDefinition;
    this.applyingClass = applyingClass;
    this.queryExecutionAlerts = ImmutableList.copyOf(queryExecutionAlerts);
  }

  @Override
  public String getApplyingClass() {
    return applyingClass;
  }

  /**
   * Returns the same value as getApplyingClass.
   */
  @Override
  public String getClassName() {
    return applyingClass;
  }

  /**
   * An empty optional tells callers there is no callable that would produce a result page.
   */
  @Override
  public Optional<Callable<ClipboardPage>> executable() {
    return Optional.empty();
  }

  @Override
  public QueryDefinition getQueryDefinition() {
    return queryDefinition;
  }

  @Override
  public void slice(int from, int count) {
    // do nothing
  }

  @Override
  public List<Value> getPreparedValues() {
    return ImmutableList.of();
  }

  @Override
  public List<ProjectionField> getListFields() {
    return ImmutableList.of();
  }

  @Override
  public List<ProjectionField> getAggregateFields() {
    return ImmutableList.of();
  }

  @Override
  public List<ProjectionField> getGroupFields() {
    return ImmutableList.of();
  }

  @Override
  public Iterable<QueryExecutionAlert> getAlerts() {
    return queryExecutionAlerts;
  }

}
