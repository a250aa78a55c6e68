/*
 * Emits Java for a Show-HTML step. HTMLStream and HTMLFrame are translated into expressions and
 * ReadOnly into a boolean, then one showHtml call is appended that passes myStepPage, oLog, the
 * stream, the flag and the frame. While editing, required parameters are validated first.
 * verifyStreamRuleExists then looks up the named Rule-Obj-HTML rule, so a missing one is reported
 * on the HTMLStream property. The check follows translation because it inspects the translated
 * stream expression.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodShowHtml implements ExecuteStepMethod
{

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	static public final String VERSION = ModuleVersion.register("$Id: MethodShowHtml.java 0 2019-10-10 14:59:03Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{

		Assembler aFUA = aContext.mFUA;        // Ease of use...

		// verify method parameters
		if (aContext.mFUA.isEditing())
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
				return;

		// retrieve Step method parameters from LOCAL context object
		ClipboardProperty htmlStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("HTMLStream");
		String htmlStream = htmlStreamRef.getStringValue();
		CodeGenerator streamCode = aFUA.getStringForExpression(htmlStream, htmlStreamRef, true, true);
		// htmlStream now holds the translated expression, so a literal name such as Summary
		// arrives wrapped in double quotes, which is what the existence check keys on.
		htmlStream = streamCode.getTertiary();

		ClipboardProperty htmlFrameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("HTMLFrame");
		String htmlframe = htmlFrameRef.getStringValue();
		CodeGenerator frameCode = aFUA.getStringForExpression(htmlframe, htmlFrameRef, true, true);
		htmlframe = frameCode.getTertiary();

		// if editing verify HTML stream rule name parameter
		if (aFUA.isEditing())
		{
			verifyStreamRuleExists(aContext, htmlStreamRef, htmlStream);
		}

		// ReadOnly falls back to false through toBoolean(false), and is written into the generated
		// call as the literal true or false.
		boolean isReadOnly = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReadOnly").toBoolean(false);

		// generate call to showHtml
		aFUA.addCode("showHtml(myStepPage, oLog, ").append(htmlStream).append(", ").append(isReadOnly).append(", ").append(htmlframe).append(");\n");

	}

	//This method is used to display an error message if the html rule does not exist
	private void verifyStreamRuleExists(ActivityAssemblerContext aActivityAssemblerContext,
										ClipboardProperty aStreamNameProperty,
										String aStreamName)
	{
		// Only a quoted literal can be looked up at assembly time; any other expression is a
		// run-time value and goes unchecked. For the quoted literal Summary the quotes are
		// stripped to give the key Summary.
		if (aStreamName.startsWith("\"") && aStreamName.endsWith("\""))
		{
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Obj-HTML");
			// The lookup key uses the step page's validation class. The not-found message instead
			// reports mStepPageClass, e.g. a class Data-X gives the final field Data-X.Summary.
			keys.putString("pyClassName", aActivityAssemblerContext.mCurrentStepContext.getStepPageClassForValidation());
			keys.putString("pyStreamName", aStreamName.substring(1, aStreamName.length() - 1));


			try
			{
				if (aActivityAssemblerContext.mFUA.openRule(keys, false) == null)
				{
					aStreamNameProperty.addMessage(StringUtils.concat(0,
										   "FUAInstance-RuleNotFound\tRule-Obj-HTML\t",
										   aActivityAssemblerContext.mCurrentStepContext.mStepPageClass,
										   ".",
										   aStreamName.substring(1, aStreamName.length() - 1)));
				}
			}
			catch (DatabaseException ex)
			{
				// A database failure during the lookup is rethrown unchecked, ending assembly of
				// the step instead of recording a message.
				throw new PRRuntimeException(ex);
			}
		}
	}
}
