/*
 * Declares a context tree node. Nodes hold children, properties and page children, track whether
 * they were added to the tree, and execute against the public API into a JSON object.
 */
package com.lanritec.belvarex.priv.runtime;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * Interface representing the node that will be added to the context tree.
 * 
 */
public interface IContextNode {

	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: IContextNode.java 0 2019-10-10 14:59:49Z - $");

	public void addChild(IContextNode aChildNode);

	public List<IContextNode> getChildren();
	
	public boolean isChild(String aName);

	public void addProperty(String aContextTaragetProperty);
	
	public void recordProperty(String aPageName, String aTarget);
	
	public void execute(PublicAPI aAPI, JsonObject aObj, int aCtxCount);

	/**
	 * Looks up a child by page name, while isChild only reports by name whether one exists.
	 */
	public IContextNode getPageChild(String aPageName);
	
	public boolean isAddedToTree();
	
	public void setAddedToTree(boolean aValue);
}
