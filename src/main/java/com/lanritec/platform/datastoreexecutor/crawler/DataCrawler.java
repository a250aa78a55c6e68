/*
 * Public contract for starting a crawl from a crawler type name, a class name, a list of instance
 * keys and a resolved date.
 */
package com.lanritec.platform.datastoreexecutor.crawler;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface DataCrawler {

	static final String VERSION = ModuleVersion.register ("$Id:DataCrawler.java$");
	void doCrawl(String crawlerType, String className, String[] insKeyList, String resolvedDate);
}
