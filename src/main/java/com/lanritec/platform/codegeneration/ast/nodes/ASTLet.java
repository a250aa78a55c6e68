/*
 * Holds a list of named bindings followed by the block they precede. Both are stored as given, and
 * the list order is the order visitors read them in.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

import java.util.List;

public class ASTLet extends AbstractASTNode implements ASTStatement {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final List<ASTBinding> bindings;
	private final ASTBlock logic;

	public ASTLet(final List<ASTBinding> bindings, final ASTBlock logic) {
		super(null);
		this.bindings = bindings;
		this.logic = logic;
	}

	public List<ASTBinding> getBindings() {
		return bindings;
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
		// Calls bindings.toString() directly, so bindings must be non-null here. A null logic, by
		// contrast, is simply printed as "null" by String.format.
		return String.format("ASTLet[bindings=%s, logic=%s]", this.bindings.toString(), this.logic);
	}

}
