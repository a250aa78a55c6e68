/*
 * Tracks whether rendering is inside a hidden element by counting nested begin and end calls,
 * which callers must pair.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;

public class VisibilityHandler
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	private int stack = 0;

	private IUIComponentRuntime uiComponentRuntime;

	private boolean bVisibility = true;

	private SectionIncludeNode lastVisibleFalseSection = null;
    
	private String lastVisibleSectionUniqueHash;

	public VisibilityHandler(IUIComponentRuntime uiComponentRuntime)
	{
		this.uiComponentRuntime = uiComponentRuntime;
	}

	/**
	 * The first hidden element resets the depth to 1, and later begins while already hidden only
	 * deepen it; e.g. begin(false), begin(true), end(), end() goes 1, 2, 1, 0, and visibility
	 * returns to true at 0.
	 */
	public void begin(boolean visibility)
	{
		stack++;
		if(bVisibility && !visibility) // first visible == false detected.
		{
			bVisibility = visibility;
			stack = 1;
		}
	}

	public void end()
	{
		stack--;
		if(stack == 0) // back to the first "visible==false" element.
		{         
			bVisibility = true;
		}
	}

	public boolean isComponentVisible()
	{
		return bVisibility;
	}
    
	public String getVisibleSectionUniqueHash(){
	    return lastVisibleSectionUniqueHash;
	}
}
