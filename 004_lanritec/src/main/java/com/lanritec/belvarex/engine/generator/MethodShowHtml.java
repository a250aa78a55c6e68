/*
 * Generates Java source for a step that renders an HTML stream rule and leaves the result on the
 * thread page. It resolves the HTMLStream and HTMLFrame parameters into expressions and, at edit
 * time, checks that a literal stream name matches an existing Rule-Obj-HTML rule. The emitted code
 * skips rendering when the requestor suppresses show methods. Otherwise it builds lookup keys and
 * calls tools.getStream against myStepPage between openHTMLDoc and closeHTMLDoc, then stores the
 * frame and output as pyHTMLFrame and pxHTMLStream.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodShowHtml implements ExecuteStepMethod {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = 
    ModuleVersion.register("$Id: MethodShowHtml.java,v 1.16 2007/05/03 15:55:03 builduser Exp $");

	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;
		//check required edit validations
		if (aContext.mFUA.isEditing()) {
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
				return;
			}
		}
		//required parameters
		ClipboardProperty htmlStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("HTMLStream");
		String htmlStream = htmlStreamRef.getStringValue();
		GeneratedCode streamCode = FUAJavaGenerateHelper.getStringForExpression(htmlStream, htmlStreamRef, aFUA, true);
		htmlStream = streamCode.getTertiary();
		ClipboardProperty htmlFrameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("HTMLFrame");
		String htmlframe = htmlFrameRef.getStringValue();
		GeneratedCode frameCode = FUAJavaGenerateHelper.getStringForExpression(htmlframe, htmlFrameRef, aFUA, true);
		htmlframe = frameCode.getTertiary();
		if (aFUA.isEditing()) {
			// The resolved expression is passed here, so only a name that resolved to a quoted
			// literal can be checked.
			verifyStreamRuleExists(aContext, htmlStreamRef, htmlStream);
		}

        aFUA.addCode("boolean suppressShowMethod = tools.getThread().getRequestor().getSuppressShowMethod();\n");
        aFUA.addCode("if (oLog.isDebugEnabled()) {\n");
        aFUA.addCode("\tif (suppressShowMethod) {\n");
        aFUA.addCode("\t\toLog.debug(\"Show method output is SUPPRESSED.\");\n");
        aFUA.addCode("\t} else {\n");
        aFUA.addCode("\t\toLog.debug(\"Show method output is NOT suppressed.\");\n");
        aFUA.addCode("\t}\n");
        aFUA.addCode("}\n");
        // This opening brace is closed by the last emitted line, so everything from the key map to
        // closeHTMLDoc is skipped when output is suppressed.
        aFUA.addCode("if (!suppressShowMethod) {\n");
		aFUA.addCode("StringMap  keys = new HashStringMap();\n")
			.append("keys.putString(\"pxObjClass\", \"Rule-Obj-HTML\");\n")
			.append("keys.putString(\"pyStreamName\", ").append(htmlStream).append(");\n");
		ClipboardProperty isReadOnly = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReadOnly");
		// ReadOnly is read with false as the fallback passed to toBoolean, and when it is true,
		// pzInput is set to StreamBuilder.sNoInput in the lookup keys.
		if (isReadOnly.toBoolean(false)) {
			aFUA.addCode("keys.putString(\"pzInput\", StreamBuilder.sNoInput);\n");
		}
		aFUA.addCode("tools.openHTMLDoc();");
		aFUA.addCode("try {");
		aFUA.addCode("\tClipboardPage  threadPage = tools.getThread().getThreadPage();\n")
			.append("\tthreadPage.putString(\"pyHTMLFrame\", ").append(htmlframe).append(");\n")
			.append("\tString  stream = tools.getStream(keys, myStepPage);\n")
			.append("\tthreadPage.putString(\"pxHTMLStream\", stream);\n");
		// closeHTMLDoc sits in a finally block, so the document opened above is closed even if
		// getStream throws.
		aFUA.addCode("} finally {");
        aFUA.addCode("\ttools.closeHTMLDoc();");
		aFUA.addCode("}");
        aFUA.addCode("}\n");
	}

	/**
	 * Only a name wrapped in double quotes is checked, and any other expression is skipped. For a
	 * resolved value "Main" including its quotes, the stripped name Main is looked up under the
	 * step page class used for validation.
	 */
	private void verifyStreamRuleExists(
		ActivityAssemblerContext aActivityAssemblerContext,
		ClipboardProperty aStreamNameProperty,
		String aStreamName) {

		//only literal stream name can be validated
		if (aStreamName.startsWith("\"") && aStreamName.endsWith("\"")) {
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Obj-HTML");
			keys.putString("pyClassName", aActivityAssemblerContext.mCurrentStepContext.getStepPageClassForValidation());

			keys.putString("pyStreamName", aStreamName.substring(1, aStreamName.length() - 1));
			try {
				// A null result from openRule means no matching rule. The message built below
				// names the step page class and the stripped stream name.
				if (aActivityAssemblerContext.mFUA.openRule(keys, false) == null) {
					aStreamNameProperty.addMessage(
						StringUtils.concat(
							0,
							"FUAInstance-RuleNotFound\tRule-Obj-HTML\t",
							aActivityAssemblerContext.mCurrentStepContext.mStepPageClass,
							".",
							aStreamName.substring(1, aStreamName.length() - 1)));
				}
			} catch (DatabaseException ex) {
				// Database failures during the lookup are rethrown unchecked, which ends
				// generation instead of being reported as a message.
				throw new PRRuntimeException(ex);
			}
		}
	}
}
