/*
 * An IL statement built from a condition expression, a binding and a body block. The node only
 * stores these three parts and passes itself to the visitor, which decides what code the loop
 * becomes.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

public class ILLoop implements ILStatement
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILExpression condition;
	/**
	 * The binding uses the raw ILBinding type, so its value type is not fixed here, unlike the
	 * String and ILReference bindings of the let nodes.
	 */
	private final ILBinding binding;
	private final ILBlock body;

	public ILLoop(ILExpression condition, ILBinding binding, ILBlock body)
	{
		this.condition = condition;
		this.binding = binding;
		this.body = body;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	public ILExpression getCondition()
	{
		return condition;
	}

	public ILBinding getBinding()
	{
		return binding;
	}

	public ILBlock getBody()
	{
		return body;
	}

	@Override
	public String toString()
	{
		return String.format("ILLoop[condition=%s, binding=%s, body=%s]", condition, binding, body);
	}
}
