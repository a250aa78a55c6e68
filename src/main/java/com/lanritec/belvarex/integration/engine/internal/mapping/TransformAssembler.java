/*
 * Generates the Java source of a transform activity. methodHeader opens a perform() method,
 * methodBody fills it with placeholder locals and the rule's pyJavaSource, and methodFinish closes
 * it and appends the init and destroy code. methodCall and methodAccess emit a call to
 * tools.doActivity, passing a StringMap of keys built by addStringMap. Assemblers created from
 * another TransformAssembler share its Context.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.parsing.InferHelper;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;

import java.util.Iterator;

public class TransformAssembler extends Assembler implements JavaGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: TransformAssembler.java 40574 2012-11-30 18:39:25Z bjones $");
	
  private Context mContext = null;

	/**
	 * The context that the assemblers of one transform share; it is made by the assembler that
	 * starts the chain.
	 */
	protected static class Context
	{
		protected final TransformAssembler mAssembler;

		protected Context(TransformAssembler aAssembler)
		{
			mAssembler = aAssembler;
		}
	}

	/**
	 * Shares the context of another TransformAssembler, or creates a new one when none is given.
	 */
	public TransformAssembler(FirstUseAssembler aFromFUA)
	{
		// The cast throws ClassCastException if a non-null argument is not an Assembler. A
		// FirstUseAssembler of another kind leaves mContext null, since neither branch below
		// applies to it.
		super((Assembler) aFromFUA);
		if (aFromFUA instanceof TransformAssembler)
		{
			mContext = ((TransformAssembler)aFromFUA).mContext;
		}
		else if (aFromFUA == null)
		{
			mContext = new Context(this);
		}
	}

	public String getDefinedPrimaryPageClass()    { return null; }
	public String getInterfaceName()              { return "com.lanritec.belvarex.pub.runtime.Activity, FUASupport"; }
	public String getPagesAndClassesName()        { return null; }
	public String getParametersName()             { return null; }
    public String getLocalParametersName()        { return null; }
	public String getConstructorBody()            { return null; }

	public void methodCall(String aMethodName, ExpressionMap aKeys)
	{
		// A null name emits a keyed doActivity call with the step and parameter pages. Any other
		// name emits just "name()" with no semicolon, so the caller must end the statement.
		if (aMethodName == null)
		{
			String keys = getUniqueID("keys");
			String keyString = addStringMap(keys, aKeys);
			// Emits the trailing text that addStringMap returns: the closing of the last
			// putString, or the whole declaration when aKeys is empty.
			addCode(keyString);
			addCode("tools.doActivity(").append(keys).append(", ");
      addCode("tools.getStepPage(), tools.getParameterPage());");			
		}
		else addCode(aMethodName).append("()");
	}

	public void methodCallVersion(String aVersion)               { throw new UnsupportedOperationException(); }
	public String methodVersionHeader(int aVersion)              { throw new UnsupportedOperationException(); }
	public void methodVersionFinish(int aVersion)                { throw new UnsupportedOperationException(); }

	public void methodHeader()
	{
		// The check fails before any code is emitted, so no partial header is written.
		if (!InferHelper.isFreeTextAvailable())
			throw new UnresolvedAssemblyError("Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1");
		addCode("\npublic void perform() {\n");
	}

	public byte methodAccess(ExpressionMap aKeys)
	{
		methodCall(null, aKeys);
		return 0;
	}

	public void methodBody(int aCircumstanceCount)
	{
		// Placeholder declarations for variables the rule's Java source may reference
		addCode("String aPatternName = \"bogus\";\n");
		addCode("String aSource = \"bogus\";\n");
		addCode("String aMatch = \"bogus\";\n");
		addCode("int aMatchStart = -1;\n");
		addCode("int aMatchEnd = -1;\n");
		addCode("String aMatchGroups[] = {\"bogus\"};\n");
		addCode("String sReturn = aMatch;\n");

		// The rule source is inserted verbatim inside perform() after the placeholders. It must
		// therefore be valid method-body statements, and it may read or assign those locals, such
		// as sReturn.
		addCode(getDefinition().getString("pyJavaSource"));
	}

	public void methodInit()                                     { throw new UnsupportedOperationException(); }
	public void methodClose()                                    { throw new UnsupportedOperationException(); }

	public void methodAbsent(String aMsgDescr)
	{
		addCode("throw new UnresolvedAssemblyError(");
		newStringExpression(aMsgDescr, true).addExpression(true, false);
		addCode(");\n");

    // The import lets the emitted throw statement compile.
    addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
	}

	public void methodFinish()
	{
	  // The brace must close perform() before generateInit and generateDestroy emit their code, so
	  // that code is not nested inside perform().
	  addCode("\n}\n");
	// init and close
    generateInit();

    generateDestroy();
	}

	public String addStringMap(String aName, ExpressionMap aValues)
	{
		// Trace for keys a and b. The declaration plus 'aName.putString("a", ' is emitted, then
		// a's expression. Next ');' with 'aName.putString("b", ' is emitted, then b's expression.
		// The final ');' is left in the buffer and returned.
		StringBuilder keyBuffer = StringBuilderFactory.acquire(256);
	    keyBuffer.append("StringMap ").append(aName).append(" = new HashStringMap();\n");
	    Iterator iter = aValues.keySet().iterator();
	    while (iter.hasNext())
	    {
	    	String keyName = (String) iter.next();
	    	keyBuffer.append(aName)
	    	  .append(".putString(\"").append(keyName).append("\", ");
	    	  // The text before each value expression is emitted ahead of the code that the
	    	  // expression writes; the caller emits the returned rest.
	    	  addCode(keyBuffer.toString());
	    	  keyBuffer.setLength(0);
	    	  aValues.getExpression(keyName).addExpression(true, false);
	    	  keyBuffer.append(");\n");
	    }

	    String value = StringBuilderFactory.exchangeForString(keyBuffer);
	    return value;
	}
}
