/*
 * An IL statement that pairs a list of bindings keyed by String with a block of logic. The node
 * only stores the two parts and hands itself to the visitor. The getters return the stored list
 * and block themselves, not copies.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

import java.util.List;

public class ILLet implements ILStatement
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Stored as passed in, with no copy or check, so later changes the caller makes to the list
	 * show through getBindings.
	 */
	private final List<ILBinding<String>> bindings;
	private final ILBlock logic;

	public ILLet(List<ILBinding<String>> bindings, ILBlock logic)
	{
		this.bindings = bindings;
		this.logic = logic;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	public List<ILBinding<String>> getBindings()
	{
		return bindings;
	}

	public ILBlock getLogic()
	{
		return logic;
	}

	@Override
	public String toString()
	{
		return String.format("ILLet[bindings=%s, logic=%s]", bindings, logic);
	}
}
