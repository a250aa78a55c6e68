package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.web.StaticContentStats;

/**
 * This class is the API or helper class for using the static
 * content statistics to provide static content statistics
 * information to our MBean interface
 */
public class WebTierStaticContentManagementAPI extends ManagementAPIHelper
{
	/** The copyright statement */
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	/** The version id -- checked out revision */
	public static final String VERSION =
			com.lanritec.belvarex.priv.ModuleVersion.register("$Id: WebTierStaticContentManagementAPI.java,v 1.3 2006/04/26 21:06:22 userthree Exp $");

	/**
	 * Filled in lazily by the logger initializer below.
	 */
	static Class ownClass;

	private static final com.lanritec.belvarex.priv.LogHelper oLog
		= new com.lanritec.belvarex.priv.LogHelper(
			(null!=ownClass?ownClass:(ownClass = loadClass("com.lanritec.belvarex.priv.management.web.WebTierStaticContentManagementAPI"))));

	private static final String STATIC_CONTENT = "StaticContent";
	private static final String REPORT = "Report";
	private static final String TOTAL_REQUESTS = "TotalRequests";
	private static final String FROM_CACHE = "SatisfiedFromCache";
	private static final String PERCENT_SATISFIED = "PercentSatisfiedFromCache";
	private static final String REQUIRED_LOOKUP = "RequiredDBLookup";
	private static final String PERCENT_LOOKUP = "PercentRequiredDBLookup";
	private static final String TOTAL_FILE_SIZE = "TotalFileSize";

	private static final String MIMETYPE_INFO = "MimetypeInfo";
	private static final String MIMETYPE = "Mimetype";
	private static final String MIMETYPE_REQUESTS = "Requests";
	private static final String MIMETYPE_SENT = "Sent";
	private static final String MIMETYPE_SIZE = "Size";

	/**
	 * This static method can be used during diagnostics to report the
	 * static content request counts, cache hit percentages and the
	 * per MIME type statistics.
	 *
	 */
	public static String getStatistics()
	{
		StaticContentStats scs = StaticContentStats.getStaticContentStats();
		String [] mimeTypes = scs.getUsedMIMETypes();

		long requests = scs.getTotalRequests();
		long fromDB = scs.getTotalFilesSent();
		// Every request not counted as a sent file is treated as served from cache. For example
		// 200 requests with 50 sent give 150 from cache.
		long fromCache = requests - fromDB;

		int pFromCache = 0;
		int pFromDB = 0;

		// Guards the division; with no requests both percentages stay 0.
		if( requests > 0 )
		{
			// Each percentage is rounded on its own, so the pair may sum to 99 or 101. For example
			// 1 of 3 gives 33 and 67, while 1 of 8 gives 88 and 13.
			pFromCache = (int) Math.round( fromCache * 100.0 / requests );
			pFromDB = (int) Math.round( fromDB * 100.0 / requests );
		}

		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, STATIC_CONTENT);
		// Counts are narrowed to int for output and wrap once they exceed Integer.MAX_VALUE.
		appendSimpleElement(sb, TOTAL_REQUESTS,(int) requests );
		appendSimpleElement(sb, FROM_CACHE,(int) fromCache );
		appendSimpleElement(sb, PERCENT_SATISFIED, pFromCache );
		appendSimpleElement(sb, REQUIRED_LOOKUP,(int) fromDB );
		appendSimpleElement(sb, PERCENT_LOOKUP, pFromDB );
		appendSimpleElement(sb, TOTAL_FILE_SIZE, scs.getTotalFilesSentSize() );

		appendElementStart(sb,MIMETYPE_INFO);
		// Per type only the sent count and size are written; the Requests name constant is not
		// used here.
		for( int i = 0; i < mimeTypes.length; i++ )
		{
			appendElementWithAtts(sb,MIMETYPE);
			appendAttribute(sb,MIMETYPE,mimeTypes[i]);
			appendAttribute(sb,MIMETYPE_SENT,Long.toString(scs.getSentForMIMEType(mimeTypes[i])));
			appendAttribute(sb,MIMETYPE_SIZE,Long.toString(scs.getSentSizeForMIMEType(mimeTypes[i])));
			appendElementWithAttsEnd(sb);
		}
		appendElementEnd(sb, MIMETYPE_INFO);
		finish(sb,STATIC_CONTENT);
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Loads the named class, converting the ClassNotFoundException (checked)
	 * in to a throwable error (unchecked).
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


}
