/*
 * Contract for a crawler that processes one class using a batch of instance keys and a date.
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal;

import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CrawlerBatch;

public interface Crawler {
	void crawl(String className, CrawlerBatch crawlerBatch);
}
