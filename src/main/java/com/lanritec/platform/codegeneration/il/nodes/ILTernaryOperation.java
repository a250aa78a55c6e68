/*
 * An expression that picks one of two branch expressions according to a condition expression. Its
 * result type is passed in rather than worked out from the branches.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class ILTernaryOperation extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * These fields are not final, though the class never reassigns them after the constructor.
	 */
	private ILExpression condition;
	private ILExpression trueBranch;
	private ILExpression falseBranch;

	/**
	 * Nothing checks that the type matches the branch types or that the condition is boolean, so
	 * the caller decides that the types agree.
	 */
	public ILTernaryOperation(ILExpression condition, ILExpression trueBranch, ILExpression falseBranch, ILType type)
	{
		super(type);
		this.condition = condition;
		this.trueBranch = trueBranch;
		this.falseBranch = falseBranch;

	}

	public ILExpression getCondition()
	{
		return condition;
	}

	public ILExpression getTrueBranch()
	{
		return trueBranch;
	}

	public ILExpression getFalseBranch()
	{
		return falseBranch;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return String.format("ILTernaryOperation[condition=%s, type=%s, trueBranch=%s, falseBranch=%s]", condition, getType(), trueBranch, falseBranch);
	}
}
