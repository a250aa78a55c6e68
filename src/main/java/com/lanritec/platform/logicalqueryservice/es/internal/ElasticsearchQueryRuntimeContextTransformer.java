/*
 * Turns a generic QueryRuntimeContext into the resolution context the Elasticsearch phases work
 * on. It starts a fresh builder that carries only the caller's parameter page. That builder then
 * passes through the injected legacy enhancer and then through the caller's weaver, and the result
 * is built. The enhancer is held as one shared instance and is applied on every transform.
 */
package com.lanritec.platform.logicalqueryservice.es.internal;

import com.lanritec.belvarex.data.external.query.LegacyElasticSearch;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextBuilder;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextTransformer;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.inject.Inject;

class ElasticsearchQueryRuntimeContextTransformer
    implements QueryRuntimeContextTransformer<
        QueryResolutionContext<ResolvedQuery>, ElasticsearchQueryRuntimeContextBuilder<ResolvedQuery>> {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Kept as a raw Consumer because a Consumer<? extends QueryRuntimeContextBuilder> cannot accept
   * any argument; the raw type lets accept take the builder as an unchecked call.
   */
  private final Consumer legacyEnhancer;

  @Inject
  public ElasticsearchQueryRuntimeContextTransformer(
      @LegacyElasticSearch Consumer<? extends QueryRuntimeContextBuilder> legacyEnhancer) {

    this.legacyEnhancer = Objects.requireNonNull(legacyEnhancer);
  }

  @Override
  public QueryResolutionContext<ResolvedQuery> transform(QueryRuntimeContext context,
                                                         UnaryOperator<ElasticsearchQueryRuntimeContextBuilder<ResolvedQuery>> weaver) {

    // Only the parameter page is copied from the incoming context before the merged operator runs;
    // everything else on the builder comes from the enhancer or the weaver.
    return mergeWeaver(context, weaver)
        .apply(new ElasticsearchQueryRuntimeContextBuilder<ResolvedQuery>()
            .withParameterPage(context.getParameterPage()))
        .build();
  }

  private UnaryOperator<ElasticsearchQueryRuntimeContextBuilder<ResolvedQuery>> mergeWeaver(
      QueryRuntimeContext context,
      UnaryOperator<ElasticsearchQueryRuntimeContextBuilder<ResolvedQuery>> weaver) {

    // The enhancer changes the builder in place and the weaver then gets that same builder.
    // Whatever the weaver returns is what build is called on, so a weaver may return a different
    // builder.
    return c -> {
      legacyEnhancer.accept(c);
      return weaver.apply(c);
    };
  }
}
