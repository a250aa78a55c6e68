/*
 * Resolver that reports success for every definition without reading or changing the context.
 * Execute therefore returns whatever resolved query the context already holds, and that must be
 * non-null.
 */
package com.lanritec.platform.logicalqueryservice.es.internal.resolvers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.logicalqueryservice.es.query.def.ESResolvedQuery;

public class ESDemoResolver extends AbstractESResolver<ESResolvedQuery> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override
  protected boolean resolve(QueryResolutionContext<ESResolvedQuery> context, QueryDefinition queryDefinition) {
    return true;
  }
}
