/*
 * An expression node that refers to a page by name; accept dispatches to the visitor's
 * ASTPageAccess overload.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

/**
 * Expression node for a named page of the rule: "Primary", or a page whose name a parameter of
 * the rule holds.
 */
public class ASTPageAccess extends AbstractASTNode implements ASTExpression {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String name;

	public ASTPageAccess(final String name) {
		// Keeps no source location; null is passed up.
		super(null);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTPageAccess[name=%s]", this.name);
	}
}
