/*
 * Adds to the common runtime context the resolved query that the Elasticsearch phases work on. The
 * builder supplies the starting value, and execution phases replace it through setResolvedQuery as
 * they resolve the query further. Equality and hash include it on top of the base context's own.
 */
package com.lanritec.platform.logicalqueryservice.es.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.DefaultQueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;

import java.util.Objects;

/**
 * The runtime context of a query run through Elasticsearch: the common context (parameters,
 * alert observer, services) and the query as the resolution phases resolved it for the index.
 *
 * @param <T> the kind of resolved query
 */
class ElasticsearchQueryRuntimeContext<T extends ResolvedQuery> extends DefaultQueryRuntimeContext
    implements QueryResolutionContext<T> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Not final because the phases replace it while the query runs.
   */
  private T resolvedQuery;

  ElasticsearchQueryRuntimeContext(ElasticsearchQueryRuntimeContextBuilder<T> builder) {
    super(builder);
    this.resolvedQuery = builder.getResolvedQuery();
  }

  @Override
  public T getResolvedQuery() {
    return resolvedQuery;
  }

  @Override
  public void setResolvedQuery(T resolvedQuery) {
    this.resolvedQuery = resolvedQuery;
  }

  @Override
  public boolean equals(Object o) {
    // The cast runs only after super.equals has returned true, because && stops at the first
    // false.
    return super.equals(o) && Objects.equals(resolvedQuery, ((ElasticsearchQueryRuntimeContext<?>) o).resolvedQuery);
  }

  @Override
  public int hashCode() {
    // resolvedQuery can be replaced, so a context's hash changes when a phase sets a new query. A
    // context kept in a hash set would then no longer be found.
    return Objects.hash(super.hashCode(), resolvedQuery);
  }
}
