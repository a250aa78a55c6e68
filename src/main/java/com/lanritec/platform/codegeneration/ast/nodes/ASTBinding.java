/*
 * Pairs a name with a value expression. Such pairs form the binding lists of ASTLet and
 * ASTParamPageConstructor and the single binding of ASTLoop, and visitors read them through the
 * name and value getters.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

public class ASTBinding extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String name;
	private final ASTExpression value;

	public ASTBinding(final String name, final ASTExpression value) {
		// Passes a null location, so a binding built with this constructor has none.
		super((ValueLocation)null);
		this.name = name;
		this.value = value;
	}

	public ASTBinding(final String name, final ASTExpression value, final ValueLocation valueLoc) {
		// Use this constructor when the binding's location is known.
		super(valueLoc);
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public ASTExpression getValue() {
		return value;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTBinding[name=%s, value=%s]", this.name, this.value);
	}

}
