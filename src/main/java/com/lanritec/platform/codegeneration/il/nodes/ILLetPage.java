/*
 * An IL statement that binds a page, given as an ILBinding whose value is an ILReference, and
 * holds a block of logic. It also keeps a context variable name, marked deprecated, that only its
 * getter and toString read.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

public class ILLetPage implements ILStatement
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILBinding<ILReference> page;
	private final ILBlock logic;
	/**
	 * Null is accepted here because the constructor does not check it, and toString then prints
	 * "null" for this part.
	 */
	@Deprecated
	private final String contextVariable;

	public ILLetPage(String contextVariable, ILBinding<ILReference> page, ILBlock logic)
	{
		this.contextVariable = contextVariable;
		this.page = page;
		this.logic = logic;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	public ILBinding<ILReference> getPage()
	{
		return page;
	}

	public ILBlock getLogic()
	{
		return logic;
	}

	@Deprecated
	public String getContextVariable() {return contextVariable;}

	@Override
	public String toString()
	{
		return String.format("ILLetPage[page=%s, logic=%s, contextVariable=%s]", page, logic, contextVariable);
	}
}
