/*
 * Mutable ISectionNode implementation describing one rendered section: its name, include info,
 * context hash, unique hash, using page, step page and read-only status. Only the context hash,
 * name and info map come from the constructor. Every other value keeps its field default until a
 * setter changes it. A fresh node therefore has atomic update on, is not marked non-auto, and has
 * a null unique hash, using page and step page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.ISectionNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public class SectionNode implements ISectionNode
{
	private static final String VERSION = ModuleVersion.register("$Id$");
    
	private String uniqueHash;
	private String sectionName;
	private Map<String, Object> secIncInfo;
	private String contextHash;
	private boolean isAtomicUpdateEnable = true;
	/**
	 * One-way: markSectionNonAuto sets it and nothing here clears it.
	 */
	private boolean sectionNonAuto = false;
	private String usingPage;
	/**
	 * Stored as given, not copied.
	 */
	private ClipboardPage stepPage;
	/**
	 * A new node reports 2 from getReadOnlyStatus and 3 from getOriginalReadOnlyStatus; each has
	 * its own setter, so changing one never updates the other.
	 */
	private int readOnlyStatus = 2;
	private int originalReadOnlyStatus = 3;

	@Override
	public int getOriginalReadOnlyStatus()
	{
		return originalReadOnlyStatus;
	}

	@Override
	public void setOriginalReadOnlyStatus(int originalReadOnlyStatus)
	{
		this.originalReadOnlyStatus = originalReadOnlyStatus;
	}

	public SectionNode(String contextHash, String sectionName, Map<String, Object> secIncInfo)
	{
		this.contextHash = contextHash;
		this.sectionName = sectionName;
		this.secIncInfo = secIncInfo;
	}

	@Override
	public String getSectionName()
	{
		return sectionName;
	}

	@Override
	public String getUniqueHash()
	{
		return uniqueHash;
	}
	
	@Override
	public void setUniqueHash(String uniqueId)
	{
		this.uniqueHash = uniqueId;
	}
	
	@Override
	public void setAtomicUpdate(boolean status)
	{
		this.isAtomicUpdateEnable = status;
	}
	
	@Override
	public boolean isAtomicUpdateEnabled()
	{
		return isAtomicUpdateEnable;
	}

	@Override
	public Map<String, Object> getSectionIncludeInfo()
	{
		return secIncInfo;
	}

	@Override
	public String getContextHash()
	{
		return this.contextHash;
	}

	@Override
	public void setContextHash(String hash)
	{
		this.contextHash = hash;
	}

    @Override
    public void setUsingPage(String usingPage)
    {
        this.usingPage = usingPage;
    }

    @Override
    public String getUsingPage()
    {
        return usingPage;
    }

    @Override
    public void setStepPage(ClipboardPage stepPage)
    {
        this.stepPage = stepPage;
    }

    @Override
    public ClipboardPage getStepPage()
    {
        return stepPage;
    }

	@Override
	public void setReadOnlyStatus(int readOnlyStatus)
	{
		this.readOnlyStatus = readOnlyStatus;
	}

	@Override
	public int getReadOnlyStatus()
	{
		return this.readOnlyStatus;
	}
	
	@Override
	public void markSectionNonAuto()
	{
		sectionNonAuto = true;
	}
	
	@Override
	public boolean isSectionNonAuto()
	{
		return sectionNonAuto;
	}
}
