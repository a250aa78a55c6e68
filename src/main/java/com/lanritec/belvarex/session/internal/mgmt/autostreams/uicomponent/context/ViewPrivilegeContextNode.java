/*
 * Gates a context node on an operator privilege. canProcess takes the tools from the runtime and
 * asks their authorization handle whether the named privilege is held, passing an empty second
 * argument and the primary page, and returns that answer unchanged.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Context node that is processed only when the operator holds the named privilege, checked
 * against the primary page as beginViewPrivilege does outside templating.
 */
public class ViewPrivilegeContextNode extends AbstractContextNode
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	private String privilegeName;

	/**
	 * Package-private and not final, so code in this package can replace the runtime whose tools
	 * are consulted.
	 */
	IUIComponentRuntime uiComponentRuntime;

	ViewPrivilegeContextNode(String privilegeName, IUIComponentRuntime uiComponentRuntime)
	{
		this.privilegeName = privilegeName;
		this.uiComponentRuntime = uiComponentRuntime;
	}

	@Override
	public boolean canProcess()
	{
		// Checked again on every call, so a privilege granted or revoked meanwhile is seen.
		PublicAPI tools = uiComponentRuntime.getTools();
		return tools.getAuthorizationHandle().havePrivilege(tools, privilegeName, "", tools.getPrimaryPage());
	}
}
