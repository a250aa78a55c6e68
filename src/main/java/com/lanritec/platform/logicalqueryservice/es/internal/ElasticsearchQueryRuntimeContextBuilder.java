/*
 * Builds the Elasticsearch runtime context. Alongside what the shared base builder collects, it
 * holds one resolved query of type T, and build hands the builder itself to the context's
 * constructor.
 */
package com.lanritec.platform.logicalqueryservice.es.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.AbstractQueryRuntimeContextBuilder;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContextBuilder;

class ElasticsearchQueryRuntimeContextBuilder<T extends ResolvedQuery>
    extends AbstractQueryRuntimeContextBuilder<
        ElasticsearchQueryRuntimeContext,
        ElasticsearchQueryRuntimeContextBuilder<T>>
    implements QueryResolutionContextBuilder<T, ElasticsearchQueryRuntimeContextBuilder<T>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Stays null until withResolvedQuery is called, and getResolvedQuery returns null in that case.
   */
  private T resolvedQuery;

  ElasticsearchQueryRuntimeContextBuilder() {
    super(0);
  }

  @Override
  public ElasticsearchQueryRuntimeContext<T> build() {
    return new ElasticsearchQueryRuntimeContext<>(this);
  }

  T getResolvedQuery() {
    return resolvedQuery;
  }

  @Override
  public ElasticsearchQueryRuntimeContextBuilder<T> withResolvedQuery(T resolvedQuery) {
    // A later call replaces the earlier query, and returning this lets the call chain with the
    // base builder's fluent setters.
    this.resolvedQuery = resolvedQuery;
    return this;
  }
}
