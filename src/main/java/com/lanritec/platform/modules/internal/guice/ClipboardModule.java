/*
 * Guice module that wires the clipboard services: the legacy page adapter, page, query builder and
 * tracking feature factories, plus a nested Clipboard implementation that is injected with three
 * of those factories. Clipboard, LegacyPageAdapterFactory, QueryBuilderFactory and
 * TrackingFeatureFactory are singletons, so the Clipboard hands out the same factory objects that
 * other callers receive. Each injected QueryBuilder is a fresh one made by the singleton
 * QueryBuilderFactory.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.lanritec.platform.clipboard.Clipboard;
import com.lanritec.platform.clipboard.adapters.internal.LegacyPageAdapterFactoryImpl;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.factories.internal.TrackingFeatureFactory;
import com.lanritec.platform.clipboard.factories.internal.TrackingFeatureFactoryImpl;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureCombinator;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.query.QueryBuilder;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.internal.QueryBuilderImpl;
import com.lanritec.platform.clipboard.rule.api.Page;
import com.lanritec.platform.clipboard.rule.api.PageImpl;

import javax.inject.Inject;

public class ClipboardModule extends AbstractModule {

    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {

        bind(LegacyPageAdapterFactory.class).to(LegacyPageAdapterFactoryImpl.class).in(Scopes.SINGLETON);

        // No scope is set, so the singleton ClipboardProvider keeps its own PageFactoryImpl for
        // its whole life, unless PageFactoryImpl declares a scope itself.
        bind(PageFactory.class).to(PageFactoryImpl.class);

        // Every FeatureCombinator injection gets the shared FeatureCombinator.INSTANCE object
        // rather than one built by Guice.
        bind(FeatureCombinator.class).toInstance(FeatureCombinator.INSTANCE);
        // Untargeted binding: FeatureFactory is built from its own class through its injectable
        // constructor, and Guice checks the binding when the injector is created.
        bind(FeatureFactory.class);

        // QueryBuilderImpl serves as the factory. As a singleton, it is the same object that
        // getQueryBuilderFactory returns and that the queryBuilder provider method calls.
        bind(QueryBuilderFactory.class).to(QueryBuilderImpl.class).in(Scopes.SINGLETON);

        bind(Clipboard.class).to(ClipboardProvider.class).in(Scopes.SINGLETON);

        bind(TrackingFeatureFactory.class).to(TrackingFeatureFactoryImpl.class).in(Scopes.SINGLETON);
    }

    /**
     * Not scoped, so each QueryBuilder injection calls create again on the singleton factory.
     */
    @Provides
    QueryBuilder queryBuilder(QueryBuilderFactory builderFactory) {
        return builderFactory.create();
    }


    static class ClipboardProvider implements Clipboard {

        private QueryBuilderFactory queryBuilderFactory;
        private LegacyPageAdapterFactory legacyPageAdapterFactory;
        private PageFactory pageFactory;

        @Inject
        protected ClipboardProvider(QueryBuilderFactory queryBuilderFactory, LegacyPageAdapterFactory legacyPageAdapterFactory, PageFactory pageFactory) {
            this.queryBuilderFactory = queryBuilderFactory;
            this.legacyPageAdapterFactory = legacyPageAdapterFactory;
            this.pageFactory = pageFactory;
        }

        @Override
        public QueryBuilderFactory getQueryBuilderFactory() {
            return queryBuilderFactory;
        }

        /**
         * Wraps the given property Page in a new PageImpl on every call. Nothing is cached.
         */
        @Override
        public Page convertPage(com.lanritec.platform.clipboard.property.Page page){
            return new PageImpl(page);
        }

        @Override
        public LegacyPageAdapterFactory getLegacyPageAdapterFactory() {
            return legacyPageAdapterFactory;
        }

        @Override
        public PageFactory getPageFactory() {
            return pageFactory;
        }
    }
}
