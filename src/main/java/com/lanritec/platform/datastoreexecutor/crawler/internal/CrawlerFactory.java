/*
 * Creates crawlers on demand. Each new CaseCrawler receives the injected data provider, search
 * helper, data broker and archiver settings, so those dependencies are shared by every crawler the
 * factory makes.
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.SearchHelper;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

public class CrawlerFactory {

	public static final LogHelper oLog = new LogHelper("datastoreexecutor.crawler.CrawlerFactory");
	private static final String VERSION = ModuleVersion.register("$Id:CrawlerFactory.java $");
	private PRDataProviderForModules dataProvider;

	private SearchHelper searchHelper;
	private DataBroker dataBroker;
	private ArchiverSettings archiverSettings;

	@Inject
	public CrawlerFactory(PRDataProviderForModules dataProvider, SearchHelper searchHelper, DataBroker dataBroker,
			ArchiverSettings archiverSettings) {
		this.dataProvider = dataProvider;
		this.searchHelper = searchHelper;
		this.dataBroker = dataBroker;
		this.archiverSettings = archiverSettings;
	}

	/**
	 * Each call returns a new instance, and nothing is cached. The fallback return also handles
	 * null, which CrawlerType.getCrawlerType yields for an unrecognised string, so this method
	 * never returns null.
	 */
	public Crawler getCrawler(CrawlerType crawlerType) {
		if (crawlerType == CrawlerType.CASE) {
			return new CaseCrawler(dataProvider, searchHelper, dataBroker, archiverSettings);
		}
		return new CaseCrawler(dataProvider, searchHelper, dataBroker, archiverSettings);
	}

}
