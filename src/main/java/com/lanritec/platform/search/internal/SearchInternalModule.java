/*
 * Wires the search implementation into Guice. Two groups of bindings are made: the core search
 * objects and configuration, and the SRS query side with its filter converters, response builders
 * and postprocessor sets. provideInstance queues the indexer and infrastructure modules, which
 * configure installs after the module's own bindings. provideIsolatedInstance gives the same
 * bindings with no queued modules.
 */
package com.lanritec.platform.search.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.Search;
import com.lanritec.platform.search.index.name.prefix.ESIndexNamePrefixProvider;
import com.lanritec.platform.search.index.name.prefix.IndexNamePrefixProvider;
import com.lanritec.platform.search.indexer.internal.SearchIndexerModule;
import com.lanritec.platform.search.infrastructure.internal.SearchInfrastructureModule;
import com.lanritec.platform.search.infrastructure.srs.JsonNodeQueryResponse;
import com.lanritec.platform.search.infrastructure.srs.QueryResponseBuilder;
import com.lanritec.platform.search.internal.saas.ClassNameNormalizerImpl;
import com.lanritec.platform.search.internal.saas.graphql.QueryResponseBuilderImpl;
import com.lanritec.platform.search.internal.saas.statistics.SAASStatisticsClientImpl;
import com.lanritec.platform.search.internal.saas.statistics.SAASStatisticsResponse;
import com.lanritec.platform.search.preprocessor.QueryPhrasePreprocessor;
import com.lanritec.platform.search.saas.ClassNameNormalizer;
import com.lanritec.platform.search.saas.SaasSearcher;
import com.lanritec.platform.search.saas.packaging.ResultFieldPostprocessor;
import com.lanritec.platform.search.saas.packaging.ResultSetPostprocessor;
import com.lanritec.platform.search.saas.query.FiltersCriteriaConverterAPI;
import com.lanritec.platform.search.saas.statistics.SAASStatisticsClient;
import com.lanritec.platform.search.searcher.internal.query.ESQueryPhrasePreprocessor;
import com.lanritec.platform.search.searcher.saas.internal.SRSSearcherImpl;
import com.lanritec.platform.search.searcher.saas.internal.query.SAASQueryResponseBuilderImpl;
import com.lanritec.platform.search.searcher.saas.internal.query.SAASQueryResponseConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.SAASQueryResponseConverterImpl;
import com.lanritec.platform.search.searcher.saas.internal.query.SAASResponseBuilder;
import com.lanritec.platform.search.searcher.saas.internal.query.SAASResultPackager;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.FiltersCriteriaConverterImpl;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filter.DSLSearchFilterToBooleanExpressionConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filter.DataFindSearchFilterToBooleanExpressionConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filter.EmbedReportFilterToBooleanExpressionConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filter.RuleFindSearchFilterToBooleanExpressionConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filter.SearchFilterConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.converter.filter.V7DataSearchFilterToBooleanExpressionConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.dto.criteria.BooleanExpression;
import com.lanritec.platform.search.searcher.saas.internal.query.packaging.FieldValuePostprocessor;
import com.lanritec.platform.search.searcher.saas.internal.query.packaging.ResponseMetaDataConverter;
import com.lanritec.platform.search.searcher.saas.internal.query.packaging.ScorePostprocessor;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SearchInternalModule extends AbstractModule {
    
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    /**
     * Modules queued by lazyInstall are kept here and only installed when Guice calls configure,
     * not when they are added.
     */
    private List<AbstractModule> dependencies = new ArrayList<>();


    /**
     * The production entry point, which queues the indexer and infrastructure modules for
     * installation alongside this module's bindings.
     */
    public static SearchInternalModule provideInstance() {
        final SearchInternalModule searchInternalModule = new SearchInternalModule();
        searchInternalModule.lazyInstall(
                new SearchIndexerModule(),
                new SearchInfrastructureModule()
        );
        return searchInternalModule;
    }
    


    /**
     * Appends in argument order; nothing is installed yet, since install is only valid inside
     * configure.
     */
    private void lazyInstall(final AbstractModule ...modules) {
        Collections.addAll(dependencies, modules);
    }


    @VisibleForTesting
    public static SearchInternalModule provideIsolatedInstance() {
        return new SearchInternalModule();
    }

    @SuppressWarnings("serial")
    @Override
    protected void configure() {
        bindESSearchConfiguration();
        bindSRSConfiguration();
        // The queued modules are installed last, after this module's own bindings; an isolated
        // instance installs nothing here.
        dependencies.forEach(this::install);
    }
    
    private void bindESSearchConfiguration() {
        // The scope is declared on the concrete class, and Search is linked to it, so every
        // injection of Search yields the one SearchImpl instance; the same pattern makes
        // SearchConfig resolve to one shared SearchConfiguration.
        bind(SearchImpl.class).in(Singleton.class);
        bind(Search.class).to(SearchImpl.class);


        bind(SearchConfiguration.class).in(Singleton.class);
        bind(SearchConfig.class).to(SearchConfiguration.class);

        // ESIndexNameProvider is bound as a singleton in its own right, while
        // IndexNamePrefixProvider is linked to ESIndexNamePrefixProvider with no scope given in
        // this module.
        bind(ESIndexNameProvider.class).in(Singleton.class);
        bind(IndexNamePrefixProvider.class).to(ESIndexNamePrefixProvider.class);

        bind(QueryPhrasePreprocessor.class).to(ESQueryPhrasePreprocessor.class);
    }

    private void bindSRSConfiguration() {
        bind(ClassNameNormalizer.class).to(ClassNameNormalizerImpl.class);

        // Anonymous TypeLiteral subclasses keep the generic argument, so
        // QueryResponseBuilder<JsonNodeQueryResponse> and
        // QueryResponseBuilder<SAASStatisticsResponse> are two distinct keys, both served by
        // QueryResponseBuilderImpl.
        bind(new TypeLiteral<QueryResponseBuilder<JsonNodeQueryResponse>>(){}).to(new TypeLiteral<QueryResponseBuilderImpl<JsonNodeQueryResponse>>(){});
        bind(new TypeLiteral<QueryResponseBuilder<SAASStatisticsResponse>>(){}).to(new TypeLiteral<QueryResponseBuilderImpl<SAASStatisticsResponse>>(){});
        bind(SAASStatisticsClient.class).to(SAASStatisticsClientImpl.class).in(Singleton.class);
        bind(SaasSearcher.class).to(SRSSearcherImpl.class).in(Singleton.class);

        bind(new TypeLiteral<FiltersCriteriaConverterAPI<BooleanExpression>> (){}).to(new TypeLiteral<FiltersCriteriaConverterImpl>(){}).in(Singleton.class);
        // Each addBinding adds one element, so injecting Set<SearchFilterConverter> yields all
        // five converters; a new converter needs another addBinding line here.
        Multibinder<SearchFilterConverter> searchFilterConverters = Multibinder.newSetBinder(binder(), SearchFilterConverter.class);
        searchFilterConverters.addBinding().to(RuleFindSearchFilterToBooleanExpressionConverter.class);
        searchFilterConverters.addBinding().to(DataFindSearchFilterToBooleanExpressionConverter.class);
        searchFilterConverters.addBinding().to(DSLSearchFilterToBooleanExpressionConverter.class);
        searchFilterConverters.addBinding().to(EmbedReportFilterToBooleanExpressionConverter.class);
        searchFilterConverters.addBinding().to(V7DataSearchFilterToBooleanExpressionConverter.class);
        // add other converters here

        bind(SAASResponseBuilder.class).to(SAASQueryResponseBuilderImpl.class).in(Singleton.class);
        bind(SAASQueryResponseConverter.class).to(SAASQueryResponseConverterImpl.class).in(Singleton.class);
        bind(SAASResultPackager.class).in(Singleton.class);
        bind(ResponseMetaDataConverter.class).in(Singleton.class);

        // FieldValuePostprocessor and ScorePostprocessor form the injectable
        // Set<ResultSetPostprocessor>. The ResultFieldPostprocessor set binder below gets no
        // elements, which still lets Set<ResultFieldPostprocessor> be injected as an empty set.
        Multibinder<ResultSetPostprocessor> resultSetPostprocessors = Multibinder.newSetBinder(binder(), ResultSetPostprocessor.class);
        resultSetPostprocessors.addBinding().to(FieldValuePostprocessor.class);
        resultSetPostprocessors.addBinding().to(ScorePostprocessor.class);
        // add other postprocessors here

        Multibinder.newSetBinder(binder(), ResultFieldPostprocessor.class);
    }
    
}
