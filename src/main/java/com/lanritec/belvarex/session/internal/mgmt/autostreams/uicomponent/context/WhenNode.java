/*
 * Read-only record of a compiled when condition and its id, optionally tied to a section id with
 * an expand-on-load flag.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

public class WhenNode
{
	private static final String VERSION = ModuleVersion.register("$Id$");
    
	private String whenId;
	private String compiledWhen;
	private String sectionId;
	private boolean expandOnLoad;
	
	/**
	 * Takes the compiled when first and the id second; the short form leaves sectionId null and
	 * expandOnLoad false.
	 */
	WhenNode(String compiledWhen, String whenId)
	{
		this.whenId = whenId;
		this.compiledWhen = compiledWhen;
	}
    
	WhenNode(String compiledWhen, String whenId, String sectionId, boolean expandOnLoad)
	{
	    this(compiledWhen,whenId);
		this.sectionId = sectionId;
		this.expandOnLoad = expandOnLoad;
	}

	public String getWhenId()
	{
		return whenId;
	}

	public String getCompiledWhen()
	{
		return compiledWhen;
	}

	public String getSectionId()
	{
		return sectionId;
	}

	public boolean isExpandOnLoad()
	{
		return expandOnLoad;
	}
}
