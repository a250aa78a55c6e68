/*
 * Wires the search subsystem into a Guice injector. It maps public and internal interfaces to
 * their implementations, mostly as singletons, and fills several Multibinder sets that other
 * classes receive as injected Set collections. Indexing gets one IndexingStrategy per annotated
 * dispatch key (batch, incremental, control and class reindex). Query building gets a transformer
 * set per kind of search content, a set of converters to SRS query content, one converter from
 * PegaSearchContent to an optional QueryContent, and a set of execution strategies. Settings live
 * in one FTSSettings singleton that is exposed through two interfaces. Apart from the Delayer,
 * which configure creates on the spot, every bound object is constructed later by the injector.
 */
package com.lanritec.platform.pegasearch.internal;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FilterValueReferenceResolverAPI;
import com.lanritec.belvarex.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.belvarex.priv.search.nextgen.SettingsAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.search.external.CheckConflicts;
import com.lanritec.platform.pegasearch.PegaSearch;
import com.lanritec.platform.pegasearch.clustermanager.SearchClusterAdmin;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminImpl;
import com.lanritec.platform.pegasearch.clustermanager.internal.SearchClusterAdminInternal;
import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;
import com.lanritec.platform.pegasearch.indexadmin.internal.PegaIndexAdminImpl;
import com.lanritec.platform.pegasearch.indexer.PegaBulkIndexProvider;
import com.lanritec.platform.pegasearch.indexer.PegaIndexManager;
import com.lanritec.platform.pegasearch.indexer.internal.CheckConflictsImpl;
import com.lanritec.platform.pegasearch.indexer.internal.DistributedIndexerAgent;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataModelCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.FTSDataTagRelevantRecordsCacheImpl;
import com.lanritec.platform.pegasearch.indexer.internal.IndexDelegator;
import com.lanritec.platform.pegasearch.indexer.internal.IndexDelegatorInternal;
import com.lanritec.platform.pegasearch.indexer.internal.IndexExecutorDBHelper;
import com.lanritec.platform.pegasearch.indexer.internal.IndexMetadataCache;
import com.lanritec.platform.pegasearch.indexer.internal.IndexProvider;
import com.lanritec.platform.pegasearch.indexer.internal.IndexingPerformanceStatistics;
import com.lanritec.platform.pegasearch.indexer.internal.PegaBulkIndexProviderImpl;
import com.lanritec.platform.pegasearch.indexer.internal.PegaIndexManagerImpl;
import com.lanritec.platform.pegasearch.internal.dispatch.PegaSearchBatchStrategy;
import com.lanritec.platform.pegasearch.internal.dispatch.PegaSearchClassReindexStrategy;
import com.lanritec.platform.pegasearch.internal.dispatch.PegaSearchControlStrategy;
import com.lanritec.platform.pegasearch.internal.dispatch.PegaSearchIncrementalStrategy;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searcher.internal.ExecutionDelegator;
import com.lanritec.platform.pegasearch.searcher.internal.PegaSearchExecutorImpl;
import com.lanritec.platform.pegasearch.searcher.internal.SearchResultPackager;
import com.lanritec.platform.pegasearch.searcher.internal.execution.CaseArchivalExecutionStrategy;
import com.lanritec.platform.pegasearch.searcher.internal.execution.ExecutionStrategy;
import com.lanritec.platform.pegasearch.searcher.internal.execution.LegacyExecutionStrategy;
import com.lanritec.platform.pegasearch.searcher.internal.execution.SRSExecutionStrategy;
import com.lanritec.platform.pegasearch.searcher.internal.facade.PublicToolsFacade;
import com.lanritec.platform.pegasearch.searcher.internal.facade.PublicToolsFacadeImpl;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.AbstractSearchContentToSrsQueryContentConverter;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.DataSearchContentToSrsQueryContentConverter;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.PegaSearchContentToQueryContentConverter;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.RuleSearchContentToSrsQueryContentConverter;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.V6WorkSearchContentToSrsQueryContentConverter;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.V7DataSearchContentToSrsQueryContentConverter;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.WorkSearchContentToSrsQueryContentConverter;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.common.CommonTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.common.FieldsTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.common.QueryPhraseTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.data.DataClassNameTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.data.DataContentTrasformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.data.DataFilterTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule.RuleClassNameTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule.RuleCollapseTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule.RuleContentTrasformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.rule.RuleFilterTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data.V7DataFilterTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.v7data.V7DataSearchContentTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkAttachmentsTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkClassNameTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkContentTrasformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkFieldsTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkFilterTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.WorkQueryPhraseTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch.V6WorkSearchContentTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.model.converter.transformer.work.paramsearch.V6WorkSearchFilterTransformer;
import com.lanritec.platform.pegasearch.searcher.internal.packaging.DateTimeFieldPostprocessor;
import com.lanritec.platform.pegasearch.searcher.internal.resolve.FilterValueReferenceResolver;
import com.lanritec.platform.pegasearch.searcher.internal.resolve.SearchContentResolver;
import com.lanritec.platform.pegasearch.searchmanager.PegaSearchManager;
import com.lanritec.platform.pegasearch.searchmanager.internal.EmptySearchProvider;
import com.lanritec.platform.pegasearch.searchmanager.internal.OOTBIndexCreator;
import com.lanritec.platform.pegasearch.searchmanager.internal.PegaSearchManagerImpl;
import com.lanritec.platform.pegasearch.searchmanager.internal.PegaSearchProvider;
import com.lanritec.platform.pegasearch.searchmanager.internal.PegaSearchProviderImpl;
import com.lanritec.platform.pegasearch.searchmanager.internal.PegaSearchProviderSelector;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatusImpl;
import com.lanritec.platform.pegasearch.upgrade.internal.ESUpgradeTask;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.converter.Converter;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.dispatcher.IndexingStrategy;
import com.lanritec.platform.search.saas.packaging.ResultFieldPostprocessor;
import com.lanritec.platform.search.searcher.QueryContent;
import com.lanritec.platform.search.upgrade.UpgradeTask;

import java.util.Optional;

/**
 * A Guice module: Guice calls configure while it builds the injector, and the method must only
 * declare bindings, not use them.
 */
public class PegaSearchModule extends AbstractModule
{
  /**
   * Runs during class initialization, before configure is ever called.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * A key bound in conflicting ways by two installed modules makes injector creation fail. To
   * change an implementation, edit its existing line here rather than adding a second binding for
   * the same type.
   */
  @Override
  protected void configure()
  {
    bind(PegaSearch.class).to(PegaSearchImpl.class).in(Scopes.SINGLETON);

    // Untargeted binding: injecting the concrete PegaSearchProviderImpl yields one shared
    // instance. Requests for the PegaSearchProvider interface resolve to
    // PegaSearchProviderSelector instead, as bound a few lines below.
    bind(PegaSearchProviderImpl.class).in(Scopes.SINGLETON);
    // Left unscoped, so unless the class declares a scope itself, every injection point gets a
    // fresh EmptySearchProvider.
    bind(EmptySearchProvider.class);
    bind(PegaSearchManager.class).to(PegaSearchManagerImpl.class).in(Scopes.SINGLETON);
    bind(PegaSearchProvider.class).to(PegaSearchProviderSelector.class).in(Scopes.SINGLETON);
    bind(SearchNodeStatus.class).to(SearchNodeStatusImpl.class).in(Scopes.SINGLETON);

    // FTSSettings is the single source for two interfaces. The links below point at this key, so
    // SettingsAPI and ConnectorOptionProvider both resolve to this one singleton instance. The
    // links carry no scope of their own.
    bind(FTSSettings.class).in(Scopes.SINGLETON);
    bind(SettingsAPI.class).to(Key.get(FTSSettings.class));
    bind(ConnectorOptionProvider.class).to(Key.get(FTSSettings.class));
    bind(OOTBIndexCreator.class).in(Scopes.SINGLETON);

    bind(FTSDataModelCacheImpl.class).in(Scopes.SINGLETON);
    bind(FTSDataTagRelevantRecordsCacheImpl.class).in(Scopes.SINGLETON);
    bind(SearchContentResolver.class).in(Scopes.SINGLETON);

    bind(SearchResultPackager.class).in(Scopes.SINGLETON);

    bind(PegaSearcher.class).to(PegaSearchExecutorImpl.class).in(Scopes.SINGLETON);
    bind(FilterValueReferenceResolverAPI.class).to(FilterValueReferenceResolver.class).in(Scopes.SINGLETON);
    bind(PublicToolsFacade.class).to(PublicToolsFacadeImpl.class).in(Scopes.SINGLETON);
    // Unscoped like EmptySearchProvider: a new ExecutionDelegator per injection unless its class
    // is annotated with a scope.
    bind(ExecutionDelegator.class);

    bind(PegaIndexManager.class).to(PegaIndexManagerImpl.class).in(Scopes.SINGLETON);
    bind(IndexExecutorDBHelper.class).in(Scopes.SINGLETON);

    // The only interface binding here without a scope. Each injection of PegaBulkIndexProvider
    // builds a new PegaBulkIndexProviderImpl unless that class declares a scope.
    bind(PegaBulkIndexProvider.class).to(PegaBulkIndexProviderImpl.class);

    bind(IndexProvider.class).in(Scopes.SINGLETON);
    bind(IndexHelperAPI.class).to(IndexHelper.class).in(Scopes.SINGLETON);
    bind(DistributedIndexerAgent.class).in(Scopes.SINGLETON);
    // Two interface keys point at the same class. Each key is scoped separately, so whether both
    // resolve to one SearchClusterAdminImpl object depends on how that class itself is scoped.
    bind(SearchClusterAdmin.class).to(SearchClusterAdminImpl.class).in(Scopes.SINGLETON);
    bind(SearchClusterAdminInternal.class).to(SearchClusterAdminImpl.class).in(Scopes.SINGLETON);
    bind(IndexAdminHelper.class).in(Scopes.SINGLETON);
    bind(PegaIndexAdmin.class).to(PegaIndexAdminImpl.class).in(Scopes.SINGLETON);
    bind(CheckConflicts.class).to(CheckConflictsImpl.class).in(Scopes.SINGLETON);
    bind(IndexMetadataCache.class).in(Scopes.SINGLETON);
    bind(IndexDelegatorInternal.class).to(IndexDelegator.class).in(Scopes.SINGLETON);

    bind(IndexingPerformanceStatistics.class).in(Scopes.SINGLETON);

    // Consumers inject Set<IndexingStrategy<ClipboardPage>> qualified with @Indexing.Batch. The
    // anonymous TypeLiteral subclass keeps the generic type argument that erasure would otherwise
    // drop from the key.
    Multibinder<IndexingStrategy<ClipboardPage>> idxStrategyBinder = Multibinder.newSetBinder(binder(),
        Key.get(new TypeLiteral<IndexingStrategy<ClipboardPage>>()
        {
        }, Indexing.Batch.class));
    idxStrategyBinder.addBinding().to(PegaSearchBatchStrategy.class);

    // The variable is reused, but each newSetBinder call names a different annotation, so the four
    // strategy sets stay separate and each gets one strategy from this module. Another module
    // calling newSetBinder with the same key would add to the same set rather than replace it.
    idxStrategyBinder = Multibinder.newSetBinder(binder(),
        Key.get(new TypeLiteral<IndexingStrategy<ClipboardPage>>()
        {
        }, Indexing.Incremental.class));
    idxStrategyBinder.addBinding().to(PegaSearchIncrementalStrategy.class);

    idxStrategyBinder = Multibinder.newSetBinder(binder(),
            Key.get(new TypeLiteral<IndexingStrategy<ClipboardPage>>()
            {
            }, Indexing.Control.class));
    idxStrategyBinder.addBinding().to(PegaSearchControlStrategy.class);

    idxStrategyBinder = Multibinder.newSetBinder(binder(),
            Key.get(new TypeLiteral<IndexingStrategy<ClipboardPage>>()
            {
            }, Indexing.ClassReindex.class));
    idxStrategyBinder.addBinding().to(PegaSearchClassReindexStrategy.class);

    // Transformers for work search content. The injected set iterates in the order of these
    // addBinding calls, so reordering the lines changes the order consumers see.
    Multibinder<WorkContentTrasformer> workContentTrasformerMultibinder = Multibinder.newSetBinder(binder(),
        WorkContentTrasformer.class);
    workContentTrasformerMultibinder.addBinding().to(WorkClassNameTransformer.class);
    workContentTrasformerMultibinder.addBinding().to(WorkQueryPhraseTransformer.class);
    workContentTrasformerMultibinder.addBinding().to(WorkFilterTransformer.class);
    workContentTrasformerMultibinder.addBinding().to(WorkFieldsTransformer.class);
    workContentTrasformerMultibinder.addBinding().to(WorkAttachmentsTransformer.class);
    workContentTrasformerMultibinder.addBinding().to(CommonTransformer.class);

    // Reuses the work transformers except for the filter step, which is V7DataFilterTransformer.
    // Because addBinding().to only accepts subtypes, WorkClassNameTransformer,
    // WorkQueryPhraseTransformer, WorkFieldsTransformer, WorkAttachmentsTransformer and
    // CommonTransformer must also implement V7DataSearchContentTransformer.
    Multibinder<V7DataSearchContentTransformer> v7DataSearchContentTransformers =
        Multibinder.newSetBinder(binder(), V7DataSearchContentTransformer.class);
    v7DataSearchContentTransformers.addBinding().to(WorkClassNameTransformer.class);
    v7DataSearchContentTransformers.addBinding().to(WorkQueryPhraseTransformer.class);
    v7DataSearchContentTransformers.addBinding().to(V7DataFilterTransformer.class);
    v7DataSearchContentTransformers.addBinding().to(WorkFieldsTransformer.class);
    v7DataSearchContentTransformers.addBinding().to(WorkAttachmentsTransformer.class);
    v7DataSearchContentTransformers.addBinding().to(CommonTransformer.class);

    // Rule content uses the common QueryPhraseTransformer and FieldsTransformer rather than the
    // work variants. CommonTransformer comes fifth here, not last, and RuleCollapseTransformer,
    // which appears in no other set, closes the sequence.
    Multibinder<RuleContentTrasformer> ruleContentTrasformerMultibinder = Multibinder.newSetBinder(binder(),
        RuleContentTrasformer.class);
    ruleContentTrasformerMultibinder.addBinding().to(RuleClassNameTransformer.class);
    ruleContentTrasformerMultibinder.addBinding().to(QueryPhraseTransformer.class);
    ruleContentTrasformerMultibinder.addBinding().to(RuleFilterTransformer.class);
    ruleContentTrasformerMultibinder.addBinding().to(FieldsTransformer.class);
    ruleContentTrasformerMultibinder.addBinding().to(CommonTransformer.class);
    ruleContentTrasformerMultibinder.addBinding().to(RuleCollapseTransformer.class);


    // Data content has no attachment step, and CommonTransformer is bound before
    // FieldsTransformer, the reverse of the rule set's order.
    Multibinder<DataContentTrasformer> dataContentTrasformerMultibinder = Multibinder.newSetBinder(binder(),
        DataContentTrasformer.class);
    dataContentTrasformerMultibinder.addBinding().to(DataClassNameTransformer.class);
    dataContentTrasformerMultibinder.addBinding().to(QueryPhraseTransformer.class);
    dataContentTrasformerMultibinder.addBinding().to(DataFilterTransformer.class);
    dataContentTrasformerMultibinder.addBinding().to(CommonTransformer.class);
    dataContentTrasformerMultibinder.addBinding().to(FieldsTransformer.class);

    // Same sequence as the work set, with V6WorkSearchFilterTransformer replacing
    // WorkFilterTransformer as the filter step.
    Multibinder<V6WorkSearchContentTransformer> searchParamWorkContentTransformerMultibinder =
        Multibinder.newSetBinder(binder(), V6WorkSearchContentTransformer.class);
    searchParamWorkContentTransformerMultibinder.addBinding().to(WorkClassNameTransformer.class);
    searchParamWorkContentTransformerMultibinder.addBinding().to(WorkQueryPhraseTransformer.class);
    searchParamWorkContentTransformerMultibinder.addBinding().to(V6WorkSearchFilterTransformer.class);
    searchParamWorkContentTransformerMultibinder.addBinding().to(WorkFieldsTransformer.class);
    searchParamWorkContentTransformerMultibinder.addBinding().to(WorkAttachmentsTransformer.class);
    searchParamWorkContentTransformerMultibinder.addBinding().to(CommonTransformer.class);

    // One converter per kind of search content, collected into a single set of the shared abstract
    // type, so consumers receive all five together.
    Multibinder<AbstractSearchContentToSrsQueryContentConverter> searchContentToSrsQueryContentConverters =
        Multibinder.newSetBinder(binder(), AbstractSearchContentToSrsQueryContentConverter.class);
    searchContentToSrsQueryContentConverters.addBinding().to(RuleSearchContentToSrsQueryContentConverter.class);
    searchContentToSrsQueryContentConverters.addBinding().to(DataSearchContentToSrsQueryContentConverter.class);
    searchContentToSrsQueryContentConverters.addBinding().to(V6WorkSearchContentToSrsQueryContentConverter.class);
    searchContentToSrsQueryContentConverters.addBinding().to(WorkSearchContentToSrsQueryContentConverter.class);
    searchContentToSrsQueryContentConverters.addBinding().to(V7DataSearchContentToSrsQueryContentConverter.class);

    // A generic key needs a TypeLiteral. Consumers must ask for exactly
    // Converter<PegaSearchContent, Optional<QueryContent>>; a raw Converter or other type
    // arguments would not match this binding.
    bind(new TypeLiteral<Converter<PegaSearchContent, Optional<QueryContent>>>() {})
        .to(PegaSearchContentToQueryContentConverter.class).in(Scopes.SINGLETON);

    // Three execution strategies, iterated in this binding order: case archival, then SRS, then
    // legacy.
    Multibinder<ExecutionStrategy> executionStrategies =
        Multibinder.newSetBinder(binder(), ExecutionStrategy.class);
    executionStrategies.addBinding().to(CaseArchivalExecutionStrategy.class);
    executionStrategies.addBinding().to(SRSExecutionStrategy.class);
    executionStrategies.addBinding().to(LegacyExecutionStrategy.class);

    // Untargeted binding so DateTimeFieldPostprocessor can be injected directly. The set element
    // below links to this same key, so both go through one binding.
    bind(DateTimeFieldPostprocessor.class);
    Multibinder.newSetBinder(binder(), ResultFieldPostprocessor.class)
    	.addBinding().to(Key.get(DateTimeFieldPostprocessor.class));

    // An instance binding. The single Delayer built here during configure is handed to every
    // injection point, and the injector injects its members when it is created.
    bind(Delayer.class).toInstance(Delayer.createActive());
    
    // Contributes ESUpgradeTask to the UpgradeTask set; other modules can add to the same set.
    Multibinder.newSetBinder(binder(), UpgradeTask.class).addBinding().to(ESUpgradeTask.class);
  }



}
