/*
 * Context node whose processing is gated by a compiled when condition held as a string.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;

public class VisibleWhenContextNode extends AbstractContextNode
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	private String compiledWhen;

    IUIComponentRuntime uiComponentRuntime;
    
	VisibleWhenContextNode(String compiledWhen, IUIComponentRuntime uiComponentRuntime)
	{
		this.compiledWhen = compiledWhen;
        this.uiComponentRuntime = uiComponentRuntime;
	}
    
    /**
     * Evaluated through the runtime on every call with no caching, so the answer can change
     * between calls.
     */
    @Override
    public boolean canProcess()
    {
        return uiComponentRuntime.getAutoRuntime().evaluateCompiledWhen(compiledWhen);
    }
}
