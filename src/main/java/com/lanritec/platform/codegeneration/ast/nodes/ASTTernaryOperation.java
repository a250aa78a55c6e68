/*
 * Models a conditional expression that picks one of two branch expressions based on a condition.
 * It carries its result type explicitly rather than working it out from the branches, and it
 * cannot change once built because it has no setters.
 */
package com.lanritec.platform.codegeneration.ast.nodes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ast.ValueLocation;
import com.lanritec.platform.codegeneration.ast.nodes.visitors.DefaultActionASTNodeVisitor;
import com.lanritec.platform.codegeneration.ast.types.ASTTypeName;

public class ASTTernaryOperation extends AbstractASTNode implements ASTExpression {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private ASTExpression condition;
	private ASTExpression trueBranch;
	private ASTExpression falseBranch;
	private ASTTypeName type;

	/**
	 * Takes the location as the first argument, unlike ASTReturn and ASTRuleCall. No argument is
	 * checked, so a null condition, branch or type is stored as given.
	 */
	public ASTTernaryOperation(@JsonProperty(value = "valuelocation") ValueLocation valuelocation,
			@JsonProperty(value = "condition") ASTExpression condition,
			@JsonProperty(value = "trueBranch") ASTExpression trueBranch,
			@JsonProperty(value = "falseBranch") ASTExpression falseBranch,
			@JsonProperty(value = "type") ASTTypeName type)
	{
		super(valuelocation);
		this.condition = condition;
		this.trueBranch = trueBranch;
		this.falseBranch = falseBranch;
		this.type = type;
	}
	
	public ASTExpression getCondition()
	{
		return this.condition;
	}
	
	public ASTExpression getTrueBranch()
	{
		return this.trueBranch;
	}
	
	public ASTExpression getFalseBranch()
	{
		return this.falseBranch;
	}
	
	public ASTTypeName getType()
	{
		return this.type;
	}

	@Override
	public <V> V accept(DefaultActionASTNodeVisitor<V> visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public String toString()
	{
		// Prints every field except the location.
		return String.format( "ASTTernaryOperation[condition=%s, trueBranch=%s, falseBranch=%s, type=%s]", condition, trueBranch, falseBranch, type );
	}

}
