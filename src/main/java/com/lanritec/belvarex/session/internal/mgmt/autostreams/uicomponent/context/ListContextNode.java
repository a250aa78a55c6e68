/*
 * Context node for a range of entries on a list page. It holds the page reference, start and end
 * indexes and an extra info map, and it reports itself as a list node so callers can tell it from
 * other context nodes.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListContextNode extends AbstractContextNode
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	private String contextPage;
	private int startIndex = -1;
	private int endIndex = 1;
	private Map<String,Object> listInfo;
    /** A list of section context nodes in each clipboard context */
	private List<SectionContextNode> sections =  new ArrayList<SectionContextNode>();

	/**
	 * Package-private, so only classes in this package create list contexts; the info map is kept
	 * by reference.
	 */
	ListContextNode(String contextPageList, int startIndex, int endIndex , Map<String,Object> listInfo)
	{
		this.contextPage = contextPageList;
		this.startIndex = startIndex;  
		this.endIndex = endIndex;
		this.listInfo = listInfo;
	}

	public String getContextPage()
	{
		return contextPage;
	}

	@Override
	public boolean isListNode()
	{
		return true;
	}
	
	public Map<String,Object> getListInfo()
	{
		return listInfo;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}
}
