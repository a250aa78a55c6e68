/*
 * Statement node that holds a target expression, a condition, a binding and a body block, plus a
 * srcCtxEnabled flag. All of these are set at construction and read by visitors through getters.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;

public class ASTLoop extends AbstractASTNode implements ASTStatement {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ASTExpression target;
	private final ASTExpression condition;
	private final ASTBinding binding;
	private final ASTBlock body;
	/**
	 * Cannot be final, because the five-argument constructor never assigns it and so leaves it at
	 * the default false.
	 */
	private boolean srcCtxEnabled;

	/**
	 * Leaves srcCtxEnabled false. Use the six-argument form to set it.
	 */
	public ASTLoop(final ValueLocation valueLocation, final ASTExpression target, final ASTExpression condition, final ASTBinding binding, final ASTBlock body) {
		super(valueLocation);
		this.target = target;
		this.condition = condition;
		this.binding = binding;
		this.body = body;
	}

	public ASTLoop(final ValueLocation valueLocation, final ASTExpression target, final ASTExpression condition, final ASTBinding binding, final ASTBlock body,
			final boolean srcCtxEnabled) {
		super(valueLocation);
		this.target = target;
		this.condition = condition;
		this.binding = binding;
		this.body = body;
		this.srcCtxEnabled = srcCtxEnabled;
	}

	public ASTExpression getTarget() {
		return target;
	}

	public ASTExpression getCondition() {
		return condition;
	}

	public ASTBinding getBinding() {
		return binding;
	}

	public ASTBlock getBody() {
		return body;
	}

	/**
	 * Named after the field rather than isSrcCtxEnabled, so bean-style introspection does not see
	 * it as a property.
	 */
	public boolean srcCtxEnabled() {
		return this.srcCtxEnabled;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		// Unlike ASTAssignment's string, this one includes the loop's flag.
		return String.format("ASTLoop[target=%s, condition=%s, binding=%s, srcCtxEnabled=%s, body=%s]", this.target, this.condition, this.binding, this.srcCtxEnabled, this.body);
	}

}
