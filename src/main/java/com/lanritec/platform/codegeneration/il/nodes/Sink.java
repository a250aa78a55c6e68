/*
 * An abstract expression base, extended by ILIndexedAccess, that adds a deprecated entry code
 * string which can be set only while it is still null.
 */
package com.lanritec.platform.codegeneration.il.nodes;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.il.types.ILType;

public abstract class Sink extends AbstractExpression
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private String entryCode;

	public Sink(ILType type, CompilerHints... hints)
	{
		super(type, hints);
	}

	@Deprecated
	public void setEntryCode(String entryCode)
	{
		// This is a write-once guard that triggers only after a non-null value has been stored.
		// For example, setEntryCode(null) followed by setEntryCode("x") succeeds, and a third call
		// then throws.
		if (this.entryCode != null)
			throw new UnsupportedOperationException("Mutate entryCode is not allowed.");
		this.entryCode = entryCode;
	}

	@Deprecated
	public String getEntryCode()
	{
		return entryCode;
	}
}
