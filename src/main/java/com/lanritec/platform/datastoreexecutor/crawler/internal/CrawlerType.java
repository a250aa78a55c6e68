/*
 * Names the crawler kinds and maps a text value back to one of them.
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal;

public enum CrawlerType {

	CASE("CASE");
	private final String crawlerType;

	CrawlerType(String crawlerType) {
		this.crawlerType = crawlerType;
	}

	public String asString() {
		return crawlerType;
	}

	/**
	 * Matching ignores case, so "case" resolves to CASE. Unknown or null input returns null, since
	 * equalsIgnoreCase(null) is false.
	 */
	public static CrawlerType getCrawlerType(String crawlerTypeInString) {
		for (CrawlerType crawlerType : CrawlerType.values()) {
			if (crawlerType.asString().equalsIgnoreCase(crawlerTypeInString)) {
				return crawlerType;
			}
		}
		return null;
	}
}
