/*
 * NavigationGadget whose two operations both throw UnsupportedOperationException on every call, so
 * no children are loaded and no node details are returned.
 */
package com.lanritec.belvarex.session.internal.navigationgadget;

import com.lanritec.belvarex.priv.navigationgadget.NavigationGadget;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The navigation tree of the expression builder. The node kinds of the tree (the
 * NavigationGadgetNode implementations) are not among the shipped classes, so the tree has no
 * nodes to load: both operations refuse with an exception that says so.
 */
public class ExpressionBuilderNavigationGadget implements NavigationGadget
{
	@Override
	public void loadChildren(PublicAPI thePublicAPI)
	{
		throw new UnsupportedOperationException("The expression builder navigation nodes are not part of this build");
	}

	@Override
	public ClipboardPage getNodeDetails(String nodeId, PublicAPI thePublicAPI)
	{
		// The requested nodeId is put into the message so the failing lookup can be identified in
		// logs.
		throw new UnsupportedOperationException("The expression builder navigation node " + nodeId + " is not part of this build");
	}
}
