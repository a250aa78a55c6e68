/*
 * IL node that pairs an output name of a generic type with the IL type of the output's value. Both
 * are fixed at construction.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

/**
 * Names an output of a parameter constructor and the type its value has.
 */
public class ParameterOutputDescriptor<T> implements ILNode
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final T outputName;
	private final ILType type;

	public ParameterOutputDescriptor(T outputName, ILType type)
	{
		this.outputName = outputName;
		this.type = type;
	}

	public T getOutputName()
	{
		return outputName;
	}

	public ILType getType()
	{
		return type;
	}

	@Override
	public <V> V accept(ILVisitor<V> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return String.format("ParameterOutputDescriptor[outputName=%s, type=%s]", outputName, type);
	}
}
