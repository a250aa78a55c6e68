/*
 * Overrides the default handler of DefaultActionNodeVisitor to return the node it was given,
 * unchanged, rather than a new node.
 */
package com.lanritec.platform.codegeneration.il.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;

public class IdentityVisitor extends DefaultActionNodeVisitor<ILNode>
{
	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	@Override
	public ILNode handle( ILNode ilNode )
	{
		return ilNode;
	}
}
