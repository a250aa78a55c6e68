/*
 * An expression for the page directory, typed by an ILPageDirectoryRecordType that the caller
 * supplies. It implements ILExpression directly rather than extending AbstractExpression, so it
 * supplies getType, hasHint and getHints itself.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.records.ILPageDirectoryRecordType;

public class ILPageDirectory implements ILExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Deprecated
	public static final String PRIMARY_PAGE_HACK_IDENTIFIER = "PrImArYpAgE";

	private final ILPageDirectoryRecordType type;

	public ILPageDirectory(ILPageDirectoryRecordType type)
	{
		this.type = type;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}


	@Override
	public ILPageDirectoryRecordType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return String.format("ILPageDirectory[type=%s]", type);
	}

	/**
	 * The node stores no hints, so every query answers false.
	 */
	@Override
	public boolean hasHint(CompilerHints hint)
	{
		return false;
	}

	/**
	 * Each call builds a fresh empty array, so callers cannot change anything shared through the
	 * array they get back.
	 */
	@Override
	public CompilerHints[] getHints()
	{
		return new CompilerHints[0];
	}
}
