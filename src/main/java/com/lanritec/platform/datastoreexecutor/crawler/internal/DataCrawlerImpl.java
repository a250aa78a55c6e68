/*
 * Implements the public crawl entry point. It resolves the type string to a CrawlerType, gets a
 * crawler from the factory, wraps the keys and date in a CrawlerBatch, and runs the crawler for
 * the given class.
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastoreexecutor.crawler.DataCrawler;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;

public class DataCrawlerImpl implements DataCrawler {

	private static final String VERSION = ModuleVersion.register("$Id:DataCrawlerImpl.java$");
	private CrawlerFactory crawlerFactory;

	@Inject
	public DataCrawlerImpl(CrawlerFactory crawlerFactory) {
		this.crawlerFactory = crawlerFactory;
	}

	@Override
	public void doCrawl(String crawlerType, String className, String[] insKeyList, String resolvedDate) {
		// An unknown type string resolves to null, which the factory still answers with a case
		// crawler, so no null check is needed before crawl.
		Crawler crawler = crawlerFactory.getCrawler(CrawlerType.getCrawlerType(crawlerType));
		CrawlerBatch batch = new CrawlerBatch(insKeyList,resolvedDate);
		crawler.crawl(className, batch);
	}
}
