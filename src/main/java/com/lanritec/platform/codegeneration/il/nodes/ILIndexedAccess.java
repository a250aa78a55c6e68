package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.types.ILCollectionType;

/**
 * IL node for indexed page list access.
 */
public class ILIndexedAccess extends Sink
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/** The Page List */
	private final ILExpression collection;

	/** The Selector */
	private final ILExpression selector;

	/**
	 * Constructs an indexed access node.
	 *
	 * @param collection the collection expression
	 * @param selector the selector expression
	 * @param hints optional compiler hints
	 */
	public ILIndexedAccess(ILExpression collection, ILExpression selector, CompilerHints ... hints)
	{
		// The node's type is the collection's value type, so the collection expression must have
		// an ILCollectionType or construction fails with a ClassCastException.
		super(((ILCollectionType) collection.getType()).getValueType(), hints);
		this.collection = collection;
		this.selector = selector;
	}

	/**
	 * Same as the constructor above, without compiler hints.
	 */
	public ILIndexedAccess(ILExpression collection, ILExpression selector)
	{
		super(((ILCollectionType) collection.getType()).getValueType());
		this.collection = collection;
		this.selector = selector;
	}

	/** Getters */
	public ILExpression getCollection()
	{
		return collection;
	}
	public ILExpression getSelector()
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
		return String.format("ILIndexedAccess[collection=%s, selector=%s]", collection, selector);
	}
}
