/*
 * Registers Guice map bindings that let callers look up a BulkIndexProvider or a DataPurger by
 * ExternalStorageService key. The BI and search-service keys both get bulk index providers, while
 * only the search-service key gets a data purger.
 */
package com.lanritec.platform.search.indexer.internal;

import com.google.common.collect.ImmutableMap;
import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.multibindings.MapBinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.internal.purge.SAASDataPurger;
import com.lanritec.platform.search.indexer.purge.DataPurger;

import java.util.Map;

/**
 * Guice module that provides search indexer related bindings.
 */
public final class SearchIndexerModule extends AbstractModule {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	protected void configure() {
		// Injecting Map<ExternalStorageService, BulkIndexProvider> yields one provider for each
		// key listed here.
		createMapBinder(
				binder(),
				BulkIndexProvider.class,
				ImmutableMap.of(
						ExternalStorageServiceImpl.PEGA_BI, PegaBIBulkIndexProvider.class,
						ExternalStorageServiceImpl.SEARCH_SERVICE, SRSBulkIndexProvider.class
				)
		);
		createMapBinder(
				binder(),
				DataPurger.class,
				ImmutableMap.of(
						ExternalStorageServiceImpl.SEARCH_SERVICE, SAASDataPurger.class
				)
		);
	}

	private static <T> void createMapBinder(
			Binder binder,
			Class<T> interfaceType,
			Map<ExternalStorageService, Class<? extends T>> implementations) {
		// Each implementation class is bound under its key; a key without an entry is absent from
		// the injected map.
		MapBinder<ExternalStorageService, T> mapBinder = MapBinder
				.newMapBinder(binder, ExternalStorageService.class, interfaceType);
		implementations
				.forEach((externalStorageService, implementation) ->
						mapBinder.addBinding(externalStorageService).to(implementation)
				);
	}
}
