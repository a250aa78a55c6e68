/*
 * IL statement for leaving the innermost loop. It has no fields, only dispatches to its visitor
 * and prints a fixed text, so any two instances behave the same.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;

/**
 * Statement that leaves the innermost enclosing loop.
 */
public class ILExitLoop implements ILStatement
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "ILExitLoop[]";
	}
}
