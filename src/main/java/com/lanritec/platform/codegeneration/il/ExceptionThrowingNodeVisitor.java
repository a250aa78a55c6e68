package com.lanritec.platform.codegeneration.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;

/**
 * Default action node visitor that throws an UnexpectedNodeException when an IL node visit is encountered.
 */
public abstract class ExceptionThrowingNodeVisitor<V> extends DefaultActionNodeVisitor<V> {
	/**
	 * Held only so the registration call runs when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Any node kind a subclass does not override fails with UnexpectedNodeException, so missing
	 * cases surface at once.
	 */
	@Override
	protected V handle(ILNode node) {
		throw new UnexpectedNodeException(node);
	}
}
