/*
 * Holds a caching timeout for one MIME type, with a link to the client whose settings define it.
 */
package com.lanritec.belvarex.web.staticcontent;

/**
 * The caching timeout set for one MIME type of static content, overriding the default timeout of
 * the client that read it from the settings.
 */
class CacheOverrideSetting
{
	/** The client whose settings hold this override. */
	final StaticContentClient mClient;

	/** Seconds the browser may cache content of this MIME type. */
	int mCachingTimeout;

	CacheOverrideSetting(StaticContentClient aClient)
	{
		// The timeout starts at 0 until it is set.
		mClient = aClient;
	}
}
