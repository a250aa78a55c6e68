package com.lanritec.belvarex.priv.runtime;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * I represent the scope where microapps context is built while record WHEN expression
 * 
 */
public interface IContextTree {

	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IContextTree.java 0 2019-10-10 14:59:49Z - $");
	
	/**
	 * beginWhen and beginPage must be balanced by endWhen and endPage, in nested order.
	 */
	public void beginWhen(IContextNode aNode);
	public void endWhen();
	public void beginPage(IContextNode aNode);
	public void endPage();
	public IContextNode getRoot();
	public IContextNode getContextNode();
	public IContextNode createPageNode(String aPageRef, boolean aRootContext);
	public String getRepeatingComponentCTProps();
	public JsonObject getRootJsonObj();
}
