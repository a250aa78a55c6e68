/*
 * Declares the option-key names used by crawler options, plus the discovery contract: a component
 * store, the traversal report, a context map, and processAll, which takes crawler options as a
 * string map and returns a component store.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import java.util.Map;

public interface IAppDiscovery 
{
	String ACCESSGROUPNAME = "accessgroupName";

	String PORTALNAME = "portalName";
	String PORTALKEY = "portalKey";

	String CASETYPEKEY = "casetypeKey";
	String CASETYPENAME = "casetypeName";
	
	String SURVEYKEY = "surveyKey";
	
	String FLOWINSNAME = "flowInsName";
	String FLOWKEY = "flowKey";

	String HARNESSINSNAME = "harnessInsName";
	String HARNESSKEY = "harnessKey";
	
	String NAVRULEINSNAME = "navruleInsName";
	String NAVRULEKEY = "navruleKey";
	
	String FLOWACTIONINSNAME = "flowactionInsName";
	String FLOWACTIONKEY = "flowactionKey";

	String SECTIONINSNAME = "sectionInsName";
	String SECTIONKEY = "sectionKey";

	String UICOMPONENTINSNAME = "uicomponentInsName";
	String CLASSASROOTNAME = "ClassAsRootName";
	String WORKCLASS = "workClass";

	/**
	 * Same text as the key CrawlerOptions uses for rules marked to skip.
	 */
	String BLACKLIST = "doNotCrawl";
	
	IComponentStore getStore();
	ITraversalReport getPathReport();
	Map<String,Object> getContext();
	public IComponentStore getStoreAndTraversalIntersectionReport();
	public IComponentStore processAll(Map<String, String> crawlerOptions);
}
