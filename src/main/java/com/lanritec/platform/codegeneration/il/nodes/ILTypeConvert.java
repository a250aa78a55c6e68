/*
 * An expression that converts a source expression to a target type, with optional compiler hints
 * passed on to the superclass.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class ILTypeConvert extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILExpression source;

	/**
	 * The target type becomes this node's own type, while the source keeps its own type, which can
	 * be read through getSource().getType().
	 */
	public ILTypeConvert(ILType type, ILExpression source, CompilerHints... hints)
	{
		super(type, hints);
		this.source = source;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	public ILExpression getSource()
	{
		return source;
	}

	@Override
	public String toString()
	{
		return String.format("ILTypeConvert[type=%s, source=%s]", getType(), source);
	}

}
