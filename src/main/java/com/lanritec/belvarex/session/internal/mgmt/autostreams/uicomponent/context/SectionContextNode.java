/*
 * Context node for one section, keyed by its name and a unique hash, with a read-only flag and an
 * optional link to the ISectionNode rendered for it.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.ISectionNode;

public class SectionContextNode extends AbstractContextNode
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	private String sectionName;
	private String uniqueSectionHash;
	private ISectionNode sectionNode;	
	/**
	 * Defaults to false, so a section is editable unless setReadOnly(true) is called.
	 */
	private boolean isReadOnly = false;

	private String advParamDefaults;
	private String advParamClass;
	
    /**
     * @return the isReadOnly
     */
    public boolean isReadOnly()
    {
        return isReadOnly;
    }

    /**
     * @param isReadOnly the isReadOnly to set
     */
    public void setReadOnly(boolean isReadOnly)
    {
        this.isReadOnly = isReadOnly;
    }

	/**
	 * Package-private; the hash given here can later be replaced through setUniqueSectionHash.
	 */
	SectionContextNode(String sectionName, String uniqueSectionHash)
	{
		this.sectionName = sectionName;
		this.uniqueSectionHash = uniqueSectionHash;
	}

	public String getSectionName()
	{
		return sectionName;
	}

	public String getUniqueSectionHash()
	{
		return uniqueSectionHash;
	}
	
	public void setUniqueSectionHash(String uniqueSectionHash)
	{
		this.uniqueSectionHash = uniqueSectionHash;
	}

	/**
	 * Null until setSectionNode is called.
	 */
	public ISectionNode getSectionNode()
	{
		return this.sectionNode;
	}

	public void setSectionNode(ISectionNode sectionNode)
	{
		this.sectionNode = sectionNode;
	}
}
