/*
 * Represents a query whose resolution failed. It holds the applying class, the query definition
 * and the alerts explaining the failure. It offers no executable, ignores slicing, and returns
 * empty lists for prepared values and for every field kind, so callers can handle it like any
 * resolved query without running anything.
 */
package com.lanritec.belvarex.data.internal.rd.query;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import org.apache.commons.lang.StringUtils;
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
    private final QueryDefinition queryDefinition;
    private final String applyingClass;
    private final Collection<QueryExecutionAlert> queryExecutionAlerts;

    FailedResolvedQuery(String applyingClass, QueryDefinition queryDefinition, Iterable<QueryExecutionAlert> queryExecutionAlerts) {
        // A blank class name or a null definition fails fast with IllegalArgumentException. The
        // alerts are copied into an ImmutableList, which rejects null elements.
        Preconditions.checkArgument(StringUtils.isNotBlank(applyingClass), "Class name can't be empty.");
        Preconditions.checkArgument(queryDefinition != null, "Query definition can't be null.");
        this.queryDefinition = queryDefinition;
        this.applyingClass = applyingClass;
        this.queryExecutionAlerts = ImmutableList.copyOf(queryExecutionAlerts);
    }

    /**
     * Returns the same value as getClassName.
     */
    public String getApplyingClass() {
        return applyingClass;
    }

    @Override
    public String getClassName() {
        return applyingClass;
    }

    /**
     * Always empty: a failed resolution has nothing to run.
     */
    public Optional<Callable<ClipboardPage>> executable() {
        return Optional.empty();
    }

    @Override
    public QueryDefinition getQueryDefinition() {
        return queryDefinition;
    }

    /**
     * Does nothing, since there are no rows to page through.
     */
    public void slice(int skip, int fetch) {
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

    /**
     * Returns the alerts given at construction, in their original order.
     */
    @Override
    public Iterable<QueryExecutionAlert> getAlerts() {
        return queryExecutionAlerts;
    }

}
