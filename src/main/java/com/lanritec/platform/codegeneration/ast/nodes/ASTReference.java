/*
 * Refers to a value by its name alone, with no location. Nothing here resolves the name, so any
 * lookup is up to visitors.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

public class ASTReference extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String name;

	public ASTReference(final String name) {
		super(null);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		// Dispatches to the ASTReference overload of visit.
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTReference[name=%s]", this.name);
	}

}
