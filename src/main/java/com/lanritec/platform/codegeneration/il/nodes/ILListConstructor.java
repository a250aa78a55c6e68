/*
 * IL expression node that holds the element expressions of a list literal and the list's own type,
 * which it passes to AbstractExpression. Visitors read the elements through getValues.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

import java.util.List;

/**
 * Expression that builds a list from the given values, in their order.
 */
public class ILListConstructor extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final List<ILExpression> values;

	/**
	 * @param values the elements of the list
	 * @param type the type of the list
	 */
	public ILListConstructor(List<ILExpression> values, ILType type)
	{
		super(type);
		// The list is kept as given, not copied, so later changes to it show in the node.
		this.values = values;
	}

	public List<ILExpression> getValues()
	{
		return values;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return String.format("ILListConstructor[type=%s, values=%s]", getType(), values);
	}
}
