/*
 * Generates Java source for an Obj-Save step. The WriteNow, WithErrors and OnlyIfNew parameters
 * are each reduced to a true or false literal at generation time and pasted into a database call
 * on myStepPage. WriteNow chooses between an immediate save and a deferred one, and either call is
 * wrapped in a generated try that logs failures.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Execute the code for the Obj-Save step method.
 */
public class MethodObjSave implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/** Version of this class. */
	public static final String VERSION = ModuleVersion.register(
		"$Id: MethodObjSave.java,v 1.12 2006/06/21 22:28:40 devuser2 Exp $"
	);

	public MethodObjSave()
	{
		super();
	}

	/**
	 * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(ActivityAssemblerContext)
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		FirstUseAssembler aFUA = aContext.mFUA;

		// add a line of code to add the step page name
		aFUA.addCode("String myPageName = myStepPage.getName();\n");
		String writenow;
		String witherrors;
		String overwrite;

		// WriteNow
		final ClipboardProperty writeNowRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WriteNow");
		writenow = writeNowRef.getStringValue();
		// Boolean.toString yields only true or false, so the generated call always gets a Java
		// boolean literal, never an expression, whatever the parameter text is.
		writenow = new Boolean(StringUtils.interpretBoolean(writenow)).toString();

		// WithErrors
		final ClipboardProperty withErrorsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WithErrors");
		witherrors = withErrorsRef.getStringValue();
		witherrors = new Boolean(StringUtils.interpretBoolean(witherrors)).toString();

		// OnlyIfNew
		final ClipboardProperty onlyIfNewRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OnlyIfNew");
		overwrite = onlyIfNewRef.getStringValue();
		// This holds the OnlyIfNew flag, which becomes the second argument of save or
		// saveDeferred.
		overwrite = new Boolean(StringUtils.interpretBoolean(overwrite)).toString();

		// Deal with the exception
		aFUA.addCode("try {\n");

		// Example: WriteNow text read as true emits save(myStepPage, ...); any other value emits
		// saveDeferred with the same arguments.
		if ("true".equalsIgnoreCase(writenow))
		{ // Deferred or immediate save
			aFUA
					.addCode("tools.getDatabase().save(myStepPage, " + overwrite + ", true, " + witherrors + ");\n");
		}
		else
		{
			aFUA.addCode("tools.getDatabase().saveDeferred(myStepPage, " + overwrite + ", true, " + witherrors + ");\n");
		}
		aFUA.addCode("} catch (BadInputException bie) {\n");
		// Bad-input failures are logged only when debug is enabled, while other PRException
		// failures are logged as errors; neither is rethrown by the generated code.
		aFUA.addCode("if (oLog.isDebugEnabled()) oLog.debug(\"obj-save failed due to an invalid page.\", bie);\n");
		aFUA.addCode("} catch (PRException pre) {\n");
		aFUA.addCode("oLog.error(\"obj-save failed.\", pre);\n");
		aFUA.addCode("}\n");

	}
}
