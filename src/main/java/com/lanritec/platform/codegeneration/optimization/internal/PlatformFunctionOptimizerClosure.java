/*
 * Strips type conversions off an IL node. A conversion node is replaced by the result of visiting
 * its source with this same visitor, and a node that reaches handle is passed to the outer
 * PlatformFunctionOptimizer, whose result is returned.
 */
package com.lanritec.platform.codegeneration.optimization.internal;

import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;

/**
 * Gives the list argument of a page-list "when" utility as the list itself: the conversion of the
 * list to the utility's parameter type is dropped, and the list is rewritten by the optimizer
 * first, so nested calls in it are optimized too.
 */
class PlatformFunctionOptimizerClosure extends DefaultActionNodeVisitor<ILNode> {

	private final PlatformFunctionOptimizer outer;

	PlatformFunctionOptimizerClosure(PlatformFunctionOptimizer outer) {
		this.outer = outer;
	}

	@Override
	public ILNode visit(ILTypeConvert typeConvert) {
		// Visiting the source with this visitor, not with outer, peels off stacked conversions
		// too: a conversion of a conversion of a list yields the list as the optimizer rewrites
		// it.
		return typeConvert.getSource().accept(this);
	}

	@Override
	protected ILNode handle(ILNode node) {
		return node.accept(outer);
	}
}
