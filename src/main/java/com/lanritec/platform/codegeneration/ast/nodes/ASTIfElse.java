/*
 * Holds a chain of conditional branches as an ordered list of ASTIf nodes. No separate else block
 * is stored, so every branch, including a last one, comes with its own condition.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

import java.util.List;

public class ASTIfElse extends AbstractASTNode implements ASTStatement {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final List<ASTIf> branches;

	public ASTIfElse(List<ASTIf> branches) {
		super(null);
		// The list is kept as passed; its order is the branch order that visitors see.
		this.branches = branches;
	}

	public List<ASTIf> getBranches() {
		return branches;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTIFElse[branches=%s]", this.branches);
	}

}
