/*
 * Represents one conditional branch: a condition expression and the block it guards. ASTIfElse
 * keeps these branches in an ordered list, so the same node serves both as a standalone if
 * statement and as one branch of a chain.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

public class ASTIf extends AbstractASTNode implements ASTStatement {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ASTExpression condition;
	/**
	 * Typed as ASTBlock, so a single guarded statement must be wrapped in a block.
	 */
	private final ASTBlock logic;

	public ASTIf(final ValueLocation valueLocation, final ASTExpression condition, final ASTBlock logic) {
		super(valueLocation);
		this.condition = condition;
		this.logic = logic;
	}

	public ASTExpression getCondition() {
		return condition;
	}

	public ASTBlock getLogic() {
		return logic;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		// The label here is "ASTIF", not the class name.
		return String.format("ASTIF[condition=%s, logic=%s]", this.condition, this.logic);
	}

}
