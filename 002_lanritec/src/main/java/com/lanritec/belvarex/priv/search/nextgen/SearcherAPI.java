package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public interface SearcherAPI {

	String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";	
	String VERSION = ModuleVersion.register("$Id: SearcherAPI.java 0 2019-10-10 14:59:50Z - $");	
	

	/**
	 *  Runs a search with the given search and user parameters.
	 *  
	 * @param searchParams ClipboardPage object that stores search parameters. 
	 * @param userParams ParameterPage object that represents the user specified parameters.
	 * @param thread The current thread.
	 * @return A clipboard page containing the search results.
	 */
	ClipboardPage search(ClipboardPage searchParams, ParameterPage userParams,PRThread thread);

	/**
	 *  Performs a dummy search against the index of the given type.
	 *  
	 * @param type type of index
	 * @param prThread the current thread
	 */
	boolean dummySearch(IndexType type , PRThread prThread);

	/**
	 *  Performs a dummy search against the named index.
	 *  
	 * @param indexName name of the index
	 */
	boolean dummySearch(String indexName);
	
	/**
	 * Returns the input string escaped for use in a query.
	 */
	String escapeQuery(String s);

	
	
}
