/*
 * A base passivator and activator that keeps named state in a shared map. Its default hooks do
 * nothing: shouldPassivate always answers false, and passivate and activate are empty, so
 * subclasses must override them to do real work.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.internal.mgmt.base.handler.AbstractPageHandler;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractPassivatorActivator implements IPassivator, IActivator
{
	private static final String VERSION = ModuleVersion.register("$Id: AbstractPassivatorActivator.java 96379 2014-07-03 10:51:56Z kbrown $"); 

	
	/**
	 * The same map serves addState and getState; a repeated field name replaces the earlier value.
	 */
	protected Map state = new HashMap();
	
	public void addState(String field, Object value)
	{
		state.put(field, value);
	}
	
	public Object getState(String field)
	{
		return state.get(field);
	}
	
	public boolean shouldPassivate(ClipboardPage pageName) { return false; } 

	public void passivate(ClipboardPage page, Map pageMap) { }
	
	public void activate(AbstractPageHandler aHandler, Map pageMap) { }	
}
