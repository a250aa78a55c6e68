/*
 * Base for Elasticsearch resolvers that act as both a validation phase and an execution phase of
 * the query pipeline. A subclass supplies one resolve method, and both phases call it with the
 * same context and definition. Execution turns its boolean into an Optional of the context's
 * resolved query. Validation runs it only for what it records on the context.
 */
package com.lanritec.platform.logicalqueryservice.es.internal.resolvers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;

import java.util.Optional;

abstract class AbstractESResolver<Q extends ResolvedQuery>
    implements QueryValidationPhase<QueryResolutionContext<Q>, QueryDefinition>,
    QueryExecutionPhase<QueryResolutionContext<Q>, QueryDefinition, Q> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  public Optional<Q> execute(
      QueryResolutionContext<Q> queryResolutionContext, QueryDefinition queryDefinition) {

    // When resolve returns true, the context's resolved query must be non-null, because
    // Optional.of throws NullPointerException on null.
    if (resolve(queryResolutionContext, queryDefinition)) {
      return Optional.of(queryResolutionContext.getResolvedQuery());
    }

    return Optional.empty();
  }

  @Override
  public void validate(QueryResolutionContext<Q> queryResolutionContext, QueryDefinition queryDefinition) {
    // The boolean is dropped; validation relies on resolve having recorded any problems through
    // the context.
    resolve(queryResolutionContext, queryDefinition);
  }

  /**
   * True means the context now holds a usable resolved query; false makes execute return an empty
   * Optional.
   */
  protected abstract boolean resolve(QueryResolutionContext<Q> queryResolutionContext, QueryDefinition queryDefinition);
}
