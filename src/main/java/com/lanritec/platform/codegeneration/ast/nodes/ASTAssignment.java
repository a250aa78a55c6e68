/*
 * Represents a statement that assigns the value of one expression to a target expression, and
 * carries a checked flag for visitors to act on. All fields are set once in the constructor and
 * are read through getters after a visitor is passed to accept.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

public class ASTAssignment extends AbstractASTNode implements ASTStatement {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ASTExpression target;
	private final ASTExpression source;
	/**
	 * Stored as given and never interpreted here; toString leaves it out, so two assignments that
	 * differ only in this flag print alike.
	 */
	private final boolean checked;

	public ASTAssignment(final ValueLocation valueLocation, final ASTExpression target, final ASTExpression source, final boolean checked) {
		super(valueLocation);
		this.target = target;
		this.source = source;
		this.checked = checked;
	}

	public ASTExpression getTarget() {
		return target;
	}

	public ASTExpression getSource() {
		return source;
	}

	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		// The compiler picks the visit overload for ASTAssignment from the static type of this, so
		// each node class needs its own accept.
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTAssignment[target=%s, source=%s]", this.target, this.source);
	}

}
