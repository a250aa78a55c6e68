package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * Reports connector details and major GC counts for the running application server; the factory
 * picks the implementation from the server info string.
 */
public interface AppServerNodeInfo {

	public static final String VERSION = ModuleVersion.register("$Id: AppServerNodeInfo.java 0 2019-10-10 14:59:42Z - $");
	public static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
	  
	/*
	 * To get the scheme and port 
	 */
	public Map getNodeInfo(String serverInfo);
	/*
	 * Returns the major gc collection count.Returns null on error or if the collection count for particular vendor is not supported
	 */
	public String getMajorGCCount();
}
