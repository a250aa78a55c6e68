/*
 * Declares a searcher contract, extending SearcherAPI, that creates requests, resolves them with a
 * parameter page and thread, and executes them with an observer into a clipboard page. It also
 * looks up per-class metadata, key properties and index categories, and runs a search over named
 * indices that reports one boolean per entry.
 */
package com.lanritec.platform.pegasearch.searcher;

import com.lanritec.belvarex.priv.search.nextgen.IndexCategory;
import com.lanritec.belvarex.priv.search.nextgen.SearcherAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.Map;

/**
 * PegaSearcher interface.
 */
public interface PegaSearcher extends SearcherAPI
{
	String VERSION = "$Id:$";

	/**
	 * Returns the same request type that executeResolved accepts, so a resolved request can be
	 * passed straight on for execution.
	 */
	PegaSearcherRequest resolve(PegaSearcherRequest request, ParameterPage params, PRThread thread);

	ClipboardPage executeResolved(PegaSearcherRequest request, Searcher.QueryExecutionObserver observer, ParameterPage params,
							   PRThread thread);

	PegaSearcherRequest searcherRequest();

	StringMap getMetaInfoDocument(String className);

	StringMap getKeyPropertyInfo(String className);

	IndexCategory getIndexCategory(String className);

	Map<String, Boolean> dummySearch(String... indexNames);
}
