package com.lanritec.platform.codegeneration.ast;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ILRuntimeException;
import com.lanritec.platform.codegeneration.ast.nodes.ASTNode;

/**
 *
 * This exception is thrown when a visitor code discovers an unexpected AST node.
 *
 */
public class UnexpectedNodeException extends ILRuntimeException {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;
	
	public UnexpectedNodeException(ASTNode node) {
		// The message names the runtime class of the node, so a null node fails here with a
		// NullPointerException.
		super("Unexpected AST node type " + node.getClass());
	}
}
