/*
 * An expression node that carries a reference to a rule rather than a call to it. It holds the
 * rule's keys and the aspect it should run for, and accept dispatches to the visitor's
 * ASTRuleReference overload.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.executionengine.runtime.Aspect;

/**
 * Expression node whose value is a rule (not its result): the rule named by its keys
 * (pxObjClass, pyRuleName, pyClassName), run for the given aspect by whoever receives it.
 */
public class ASTRuleReference extends AbstractASTNode implements ASTExpression {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * The map passed in is stored without copying, so later changes to it show in the node.
	 */
	private final StringMap ruleKeys;
	private final Aspect aspect;

	public ASTRuleReference(final StringMap ruleKeys, final Aspect aspect) {
		// Leaves the location null.
		this(ruleKeys, aspect, null);
	}

	public ASTRuleReference(final StringMap ruleKeys, final Aspect aspect, final ValueLocation valueLoc) {
		super(valueLoc);
		this.ruleKeys = ruleKeys;
		this.aspect = aspect;
	}

	public StringMap getRuleKeys() {
		return ruleKeys;
	}

	public Aspect getAspect() {
		return aspect;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.format("ASTRuleReference[ruleKeys=%s, aspect=%s]", this.ruleKeys, this.aspect);
	}
}
