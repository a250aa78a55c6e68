/*
 * An expression that refers to something through an ILReferenceResolver. The node's type is taken
 * from the resolver once, when the node is built, and the resolver is kept for visitors.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.ILVisitor;
import com.lanritec.platform.codegeneration.il.nodes.references.ILReferenceResolver;

public class ILReference extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final ILReferenceResolver resolver;

	/**
	 * Builds a reference intermediate representation node.
	 */
	public ILReference(ILReferenceResolver resolver)
	{
		// The type is read here only once, so a later change in what the resolver reports does not
		// update the node. A null resolver fails at this call.
		super(resolver.getType());
		this.resolver = resolver;
	}

	@Override
	public <T> T accept(ILVisitor<T> visitor)
	{
		return visitor.visit(this);
	}

	@Override
	public String toString()
	{
		// The resolver's own toString serves as the name.
		return String.format("ILReference[name=%s, type=%s]", resolver.toString(), getType());
	}

	public ILReferenceResolver getResolver()
	{
		return resolver;
	}

}
