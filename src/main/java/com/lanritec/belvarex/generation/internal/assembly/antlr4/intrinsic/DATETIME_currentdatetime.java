/*
 * Turns a function call from the "pega-rules" ruleset into an inline expression that formats the
 * current system time. implementedAsIntrinsic accepts a node only when its ruleset matches that
 * name, ignoring case, and marks the node as DATETIME. emitCode then writes the whole expression
 * for the node. Standard type promotion is turned off for it.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4.intrinsic;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeBufferManager;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DATETIME_currentdatetime implements IIntrinsicFunction
{
	private static final String VERSION = ModuleVersion.register("$Id: DATETIME_currentdatetime.java 43647 2013-01-14 20:35:05Z AlexMorgan $");
	private static final LogHelper oLog = new LogHelper(DATETIME_currentdatetime.class);

	@Override
	public boolean implementedAsIntrinsic(final AssemblyContext aContext, final PRFunctionNodeInfo aNode)
	{
		// Only the pega-rules version of this function is handled as an intrinsic.
		if ("pega-rules".equalsIgnoreCase(aNode.getRuleSet()))
		{
			// The node is given the DATETIME Pega type before it is accepted.
			aNode.setPegaType(TypeCodesPegaImpl.DATETIME);
			return true;
		}
		return false;
	}

	@Override
	public boolean hasCustomCodeEmitter()
	{
		return true;
	}

	@Override
	public void emitCode(final CodeBufferManager aCode, final PRFunctionNodeInfo aNode, final int aLevel)
	{
		// The emitted text ignores the node's parameters and aLevel, and the clock is read when
		// the generated code runs, not during assembly.
		aCode.append("PRDateFormat.formatIDT(System.currentTimeMillis())");
	}

	@Override
	public boolean useStandardTypePromotion()
	{
		return false;
	}

}
