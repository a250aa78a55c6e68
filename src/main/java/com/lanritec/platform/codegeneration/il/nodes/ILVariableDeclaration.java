/*
 * An IL node that declares a variable by name and IL type. ILUnit keeps its parameters as a list
 * of these.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

public class ILVariableDeclaration implements ILNode
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * These fields are protected so subclasses can read them directly. Both are set once in the
	 * constructor and are not checked for null.
	 */
	protected final ILType type;
	protected final String name;

	public ILVariableDeclaration(String name, ILType type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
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
		return String.format("ILVariableDeclaration[name=%s, type=%s]", name, type);
	}
}
