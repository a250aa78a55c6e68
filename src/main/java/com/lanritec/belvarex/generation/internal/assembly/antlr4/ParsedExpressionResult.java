/*
 * Bundles the outcome of parsing one expression: the parsed tree, plus an IL tree, a flag saying
 * whether that IL was optimized, and any exception raised while producing the IL.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;

public class ParsedExpressionResult {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private IPRNodeInfo elTree = null;
	private ILNode ilTree = null;
	private boolean isOptimizedIL = false;
	private Exception ilException = null;

	/**
	 * Leaves the IL tree and the exception null and the optimized flag false, so callers get only
	 * the parsed tree.
	 */
	public ParsedExpressionResult(IPRNodeInfo elTree) {
		this.elTree = elTree;
	}

	public ParsedExpressionResult(IPRNodeInfo elTree, ILNode ilTree, boolean isOptimizedIL, Exception ilException) {
		this.elTree = elTree;
		this.ilTree = ilTree;
		this.isOptimizedIL = isOptimizedIL;
		this.ilException = ilException;
	}

	public IPRNodeInfo getELTree() {
		return this.elTree;
	}
	
	public void setELTree(IPRNodeInfo aELTree) {
		this.elTree = aELTree;
	}

	public ILNode getILTree() {
		return this.ilTree;
	}

	public Exception getILException() {
		return this.ilException;
	}

	public boolean isOptimizedIL() {
		return this.isOptimizedIL;
	}

}
