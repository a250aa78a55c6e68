/*
 * A statement node that carries nothing but its location. accept dispatches to the visitor's
 * ASTExitLoop overload, which does the translation.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

/**
 * Statement node that leaves the innermost enclosing loop (translated to ILExitLoop).
 */
public class ASTExitLoop extends AbstractASTNode implements ASTStatement {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public ASTExitLoop(final ValueLocation valueLocation) {
		super(valueLocation);
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		// Fixed text, because the node holds no data worth printing.
		return "ASTExitLoop[]";
	}
}
