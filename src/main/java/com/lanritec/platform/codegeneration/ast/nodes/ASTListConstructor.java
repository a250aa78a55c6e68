/*
 * An expression node that builds a list. accept dispatches to the visitor's ASTListConstructor
 * overload, which must check each value's class, because constants and sub-expressions share one
 * list.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

import java.util.List;

/**
 * Expression node that builds a list of the given element type. Each value is a String,
 * Integer, Double or Boolean (a constant) or an ASTExpression.
 */
public class ASTListConstructor extends AbstractASTNode implements ASTExpression {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * The elements' kinds are mixed, so the wildcard type makes callers test each element with
	 * instanceof.
	 */
	private final List<?> values;
	private final ASTTypeName type;

	public ASTListConstructor(final List<?> values, final ASTTypeName type) {
		// Keeps no source location; null is passed up.
		super(null);
		this.values = values;
		this.type = type;
	}

	public List<?> getValues() {
		return values;
	}

	/** The type of the list's elements. */
	public ASTTypeName getType() {
		return type;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTListConstructor[values=%s, type=%s]", this.values, this.type);
	}
}
