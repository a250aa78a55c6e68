/*
 * Runs index management operations against the engine's rule indexer and reports each outcome as
 * an IndexManagement XML document. Local builds start only when the indexer reports the indexing
 * type "NONE"; otherwise the status names the indexing already under way. The Remote variants only
 * queue a build of the same kind for the indexing node. All but IndexerNodeName catch exceptions
 * and turn them into a "Failed: message" status, so a failure still yields a well-formed document.
 * Every document is built in a buffer from StringBufferFactory, and exchangeForString produces the
 * returned text.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.search.IndexerAPI;
import com.lanritec.belvarex.search.external.IRuleIndexer;

public class IndexManagementAPI extends ManagementAPIHelper  
{
	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";

	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: IndexManagementAPI.java,v 1.4 2006/11/21 22:35:12 alibj Exp $");

	static Class indexManagementAPIClass;

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper( indexManagementAPIClass == null ? (indexManagementAPIClass = loadClass("com.lanritec.belvarex.management.internal.IndexManagementAPI")) : indexManagementAPIClass );

	private static final String INDEX_MANAGEMENT                     = "IndexManagement";
	
	private static final String BUILD_INDEX_MANAGEMENT                     = "BuildBelvaRexIndex";
	private static final String BUILD_WORK_INDEX                     = "BuildWorkIndex";
	private static final String BUILD_DATA_INDEX                     = "BuildDataIndex";
	private static final String OPTIMIZE_INDEX_MANAGEMENT                     = "OptimizeBelvaRexIndex";

	private static String buildIndex(int aIndexType)
	{
		// Stays "Failed" only if neither branch nor the catch assigns it; the catch always
		// replaces it with the message.
		String status = "Failed";
	    try {
	    	// A null indexing type makes equals throw, which the catch reports as "Failed: " plus
	    	// the exception message.
	    	if (indexer().getIndexingType().equals("NONE")) {
	    		indexer().buildIndex(aIndexType);
	    		status = "True";
	    	} else {
	    		// The indexing type is read a second time here; for a type of X the status is
	    		// "Indexing currently processing: X".
	    		status = "Indexing currently processing: " + indexer().getIndexingType(); 
	    	}
	    } catch(Exception e) {
	    	status = "Failed: "+e.getMessage();
	    }
	    return(status);
	}
		

	/**
	 * Builds index kind 1 and wraps the status text in an IndexManagement document as the Status
	 * attribute of a BuildBelvaRexIndex element.
	 */
	public static String BuildBelvaRexIndex()
	{
		String status = buildIndex(1);

		// 3000 is the initial buffer capacity; the buffer grows if the document is larger.
		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, INDEX_MANAGEMENT);
		appendElementWithAtts(sb, BUILD_INDEX_MANAGEMENT);
		// The Status attribute has to come between appendElementWithAtts and
		// appendElementWithAttsEnd to land on the operation's element.
		appendAttribute(sb, "Status", status);
		appendElementWithAttsEnd(sb);
		finish(sb, INDEX_MANAGEMENT);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	public static String BuildWorkIndex()
	{
		// Kind 2 is the work index.
		String status = buildIndex(2);

		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, INDEX_MANAGEMENT);
		appendElementWithAtts(sb, BUILD_WORK_INDEX);
		appendAttribute(sb, "Status", status);
		appendElementWithAttsEnd(sb);
		finish(sb, INDEX_MANAGEMENT);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	public static String BuildDataIndex()
	{
		// Kind 3 is the data index.
		String status = buildIndex(3);

		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, INDEX_MANAGEMENT);
		appendElementWithAtts(sb, BUILD_DATA_INDEX);
		appendAttribute(sb, "Status", status);
		appendElementWithAttsEnd(sb);
		finish(sb, INDEX_MANAGEMENT);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	public static String OptimizeBelvaRexIndex()
	{
		
		String status = "Failed";
	    try {
	    	// Unlike buildIndex, no check for running indexing is made before optimizing.
	    	indexer().optimizeIndices();
	    	status = "True";
	    } catch(Exception e) {
	    	status = "Failed: "+e.getMessage();
	    }
	    

		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, INDEX_MANAGEMENT);
		appendElementWithAtts(sb, OPTIMIZE_INDEX_MANAGEMENT);
		appendAttribute(sb, "Status", status);
		appendElementWithAttsEnd(sb);
		finish(sb, INDEX_MANAGEMENT);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	public static String indexingProgress() 
	{
		String status = "";
	    int totalRules = 0;
	    int indexedRules = 0;
	    
	    try {
	    		// If this count succeeds but getIndexingStatus throws, IndexedRules keeps the
	    		// count while Status reports the failure.
	    		indexedRules = indexer().getIndexedRulesCount();
	    		// Boolean.toString gives "true" or "false".
	    		status = Boolean.toString(indexer().getIndexingStatus());
	    } catch(Exception e) {
	    	status = "Failed: "+e.getMessage();
	    }

		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, INDEX_MANAGEMENT);
		appendSimpleElement(sb, "TotalRules", totalRules );
	    appendSimpleElement(sb, "IndexedRules", indexedRules );
		appendSimpleElement(sb, "Status", status );
		finish(sb, INDEX_MANAGEMENT);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}
		

	/**
	 * The engine's rule indexer, which builds each index kind (1 rules, 2 work, 3 data).
	 */
	private static IRuleIndexer indexer()
	{
		// Looked up on every call rather than cached, so it follows whatever indexer the engine
		// currently provides.
		return PREngineProvider.getSearch().getRuleIndexer();
	}

	/**
	 * Queues a build of one index kind for the node that does the indexing, and reports the
	 * outcome under the operation's element.
	 */
	private static String queueIndex(int aIndexType, String aElement)
	{
		String status = "Failed";
	    try {
	    	// Queuing skips the "NONE" check that buildIndex makes, so it succeeds even while
	    	// indexing runs.
	    	indexer().addQueuedIndex(aIndexType);
	    	status = "True";
	    } catch(Exception e) {
	    	status = "Failed: "+e.getMessage();
	    }

		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, INDEX_MANAGEMENT);
		appendElementWithAtts(sb, aElement);
		appendAttribute(sb, "Status", status);
		appendElementWithAttsEnd(sb);
		finish(sb, INDEX_MANAGEMENT);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	public static String BuildBelvaRexIndexRemote()
	{
		// The element name gains a "Remote" suffix, for example BuildBelvaRexIndexRemote, so
		// replies differ from the local build's.
		return queueIndex(IndexerAPI.TYPE_RULE, BUILD_INDEX_MANAGEMENT + "Remote");
	}

	public static String BuildWorkIndexRemote()
	{
		return queueIndex(IndexerAPI.TYPE_WORK, BUILD_WORK_INDEX + "Remote");
	}

	public static String BuildDataIndexRemote()
	{
		return queueIndex(IndexerAPI.TYPE_DATA, BUILD_DATA_INDEX + "Remote");
	}

	/**
	 * The name of the node that does the indexing, as the rule indexer reports it.
	 */
	public static String IndexerNodeName()
	{
		StringBuffer sb = com.lanritec.belvarex.priv.factory.StringBufferFactory.acquire(3000);
		initialize(sb, INDEX_MANAGEMENT);
		// Not wrapped in try/catch, so an exception from the indexer reaches the caller instead of
		// becoming a status.
		appendSimpleElement(sb, "IndexerNodeName", indexer().getIndexerNodeName());
		finish(sb, INDEX_MANAGEMENT);
		return com.lanritec.belvarex.priv.factory.StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError so the static logger initializer can
	 * call it without a throws clause.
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
