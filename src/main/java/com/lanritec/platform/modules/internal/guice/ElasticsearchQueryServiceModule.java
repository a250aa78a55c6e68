/*
 * Registers the Elasticsearch query executor with the logical query service. It is bound as a
 * singleton under the ElasticSearch annotation and added to the set of all datastore executors.
 * Through the LogicalQueryServiceModule helpers, one resolver is added to both its execution and
 * validation phase maps, and the phase maps are tied to the executor.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.data.external.query.LegacyElasticSearch;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicalqueryservice.DatastoreQueryExecutor;
import com.lanritec.platform.logicalqueryservice.es.inject.ElasticSearch;
import com.lanritec.platform.logicalqueryservice.es.internal.ElasticsearchQueryExecutor;
import com.lanritec.platform.logicalqueryservice.es.internal.resolvers.ESDemoResolver;

public class ElasticsearchQueryServiceModule extends AbstractModule
{

  private static final String VERSION = ModuleVersion.register("$Id:$");


  @Override
  protected void configure()
  {
    bind(DatastoreQueryExecutor.class)
      .annotatedWith(ElasticSearch.class)
      .to(ElasticsearchQueryExecutor.class)
      .in(Singleton.class);

    // ESDemoResolver fills the same key, 11, in both the execution and the validation map for
    // ElasticSearch.
    LogicalQueryServiceModule.newExecutionPhaseBinder(binder(), ElasticSearch.class)
      .addBinding(11)
      .to(ESDemoResolver.class);

    LogicalQueryServiceModule.newValidationPhaseBinder(binder(), ElasticSearch.class)
      .addBinding(11)
      .to(ESDemoResolver.class);

    // These phase maps are looked up by the LegacyElasticSearch annotation, not by the
    // ElasticSearch annotation used by the binders above.
    LogicalQueryServiceModule.bindExecutionPhasesToExecutor(binder(), ElasticsearchQueryExecutor.class, Key.get(LogicalQueryServiceModule.getExecutionPhaseMapType(), LegacyElasticSearch.class));
    LogicalQueryServiceModule.bindValidationPhasesToExecutor(binder(), ElasticsearchQueryExecutor.class, Key.get(LogicalQueryServiceModule.getValidationPhaseMapType(), LegacyElasticSearch.class));
    // Adds the executor to the unannotated set of DatastoreQueryExecutor, next to any executors
    // that other modules contribute.
    Multibinder.newSetBinder(binder(), DatastoreQueryExecutor.class).addBinding().to(ElasticsearchQueryExecutor.class);

  }
}
