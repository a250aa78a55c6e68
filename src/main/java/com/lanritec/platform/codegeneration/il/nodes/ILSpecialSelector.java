/*
 * A deprecated expression that pairs one of the Selector constants with an optional offset
 * expression and a type that the caller supplies. The constructor makes sure that only INSERT can
 * carry an offset.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILType;

@Deprecated
public class ILSpecialSelector extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Enumerates the selector values supported.
	 */
	public static enum Selector {EMPTY, APPEND, PREPEND, LAST, CURRENT, INSERT};

	private final ILExpression offset;
	private final Selector selector;

	/**
	 * Builds a special selector.
	 */
	public ILSpecialSelector(ILType type, Selector selector, ILExpression offset)
	{
		super(type);
		// For example, (APPEND, expr) throws IllegalArgumentException, while (INSERT, expr),
		// (INSERT, null) and (LAST, null) are accepted. So offset is null for every selector other
		// than INSERT.
		if (offset != null && selector != Selector.INSERT)
			throw new IllegalArgumentException("Only the INSERT selector supports an offest expression");
		this.selector = selector;
		this.offset = offset;
	}

	/** Getters */
	public ILExpression getOffset()
	{
		return offset;
	}
	public Selector getSelector()
	{
		return selector;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		// A null offset is left out of the text, so only INSERT nodes can print an offset.
		if (offset != null)
			return String.format("ILSpecialSelector[selector=%s, offset=%s]", selector, offset.toString());
		else
			return String.format("ILSpecialSelector[selector=%s]", selector);

	}
}
