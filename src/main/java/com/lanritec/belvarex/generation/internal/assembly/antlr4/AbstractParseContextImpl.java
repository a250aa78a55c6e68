/*
 * Supplies a parse context that does nothing by default: it gives out a node factory, discards
 * errors and messages, and reports neither a blocking error nor code-block generation, so
 * subclasses override only what they use.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeFactoryImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class AbstractParseContextImpl implements IAbstractParseContext 
{
	private static final String VERSION = ModuleVersion.register("$Id: AbstractParseContextImpl.java 207693 2016-08-11 23:17:59Z ChrisBrown $");
	
	/**
	 * Each context gets its own factory instance. The field is protected so subclasses can swap
	 * it, and getPRNodeFactory returns whatever it holds at the time of the call.
	 */
	protected PRNodeFactory mNodeFactory = new PRNodeFactoryImpl();
	
	@Override
	public ParsedExpressionResult applySemantics(IPRNodeInfo aNode)
	{
        // Null means no semantic result is produced for any node.
        return null;
    }

	@Override
	public PRNodeFactory getPRNodeFactory()
	{
		return mNodeFactory;
	}

	@Override
	public void addError(String aMessage)
	{
		// Default implementation does nothing with errors
	}

	@Override
	public void addMessage(String aMessage)
	{
		// Default implementation does nothing with messages
	}

	@Override
	public boolean hasErrorPreventingCodeGeneration()
	{
		// Always false here, because setErrorPreventingCodeGeneration stores nothing.
		return false;
	}

	@Override
	public void setErrorPreventingCodeGeneration(boolean aValue)
	{
		// Default implementation does nothing
	}

	@Override
	public boolean getGenerateForCodeBlock()
	{
		return false;
	}
}
