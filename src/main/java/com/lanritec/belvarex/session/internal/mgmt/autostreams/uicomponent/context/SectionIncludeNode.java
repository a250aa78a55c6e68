/*
 * Context node recording one section include: a unique id, a section name, an optional info map,
 * and a section hash filled in after construction.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public class SectionIncludeNode extends AbstractContextNode
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	private String aUniqueId;
	private String sectionName;
	private Map<String, Object> secIncInfo;
	/**
	 * Null until setSectionHash is called; kept separate from the unique id.
	 */
	private String sectionHash;
	
	/**
	 * Leaves the info map null, so getSectionIncludeInfo returns null for nodes built this way.
	 */
	public SectionIncludeNode(String aUniqueId, String sectionName)
	{
		this.aUniqueId = aUniqueId;
		this.sectionName = sectionName;
	}
	
	public SectionIncludeNode(String aUniqueId, String sectionName, Map<String, Object> secIncInfo)
	{
		this.aUniqueId = aUniqueId;
		this.sectionName = sectionName;
		this.secIncInfo = secIncInfo;
	}

	public String getUniqueId()
	{
		return aUniqueId;
	}

	public String getSectionName()
	{
		return sectionName;
	}
	
	public Map<String, Object> getSectionIncludeInfo()
	{
		return secIncInfo;
	}
	
	public void setSectionHash(String sectionHash)
	{
        this.sectionHash=sectionHash;		
	}
	
	public String getSectionHash()
	{
        return sectionHash;	    
	}
}
