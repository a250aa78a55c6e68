/*
 * A placeholder expression that holds an error message and the place the error happened. accept
 * dispatches to the visitor's ASTErrorNode overload, so every visitor that walks a tree containing
 * one must handle it.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

/**
 * Expression node standing in the tree for a part of the source that could not be parsed; it
 * keeps the error's message and where it happened.
 */
public class ASTErrorNode extends AbstractASTNode implements ASTExpression {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String message;

	public ASTErrorNode(final String message, final ValueLocation valueLoc) {
		super(valueLoc);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		// Shows only the message, not the location.
		return String.format("ASTErrorNode[message=%s]", this.message);
	}
}
