/*
 * Generates the statement that adds an entry to the activity status for a step. The Severity
 * parameter is mapped to a number, and the Message is validated while editing and turned into a
 * string expression. Both are emitted as a call to tools.getActivityStatus().add, with the step
 * page class as a prefix on the message.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodActivitySetStatus implements ExecuteStepMethod
{
	public static final String	COPYRIGHT	= "Copyright (c) 2003  Pegasystems Inc.";
	public static final String	VERSION		= ModuleVersion.register("$Id: MethodActivitySetStatus.java 0 2019-10-10 14:59:02Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		// convenience references
		Assembler					aFUA				 		= aContext.mFUA;
		int							actualSeverity				= 0;

		// validate required parameters.  If one or more are missing, there is no need to continue.
		if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
		{
			return;
		}

		// SEVERITY
		ClipboardProperty	severityRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Severity");
		String				severityText = severityRef.getStringValue();

		// validate the severity level entered
		if (severityText.equalsIgnoreCase("GOOD"))
		{
			actualSeverity = -1;
		}
		else if (severityText.equalsIgnoreCase("INFO"))
		{
			actualSeverity = 10;
		}
		else if (severityText.equalsIgnoreCase("WARN"))
		{
			actualSeverity = 20;
		}
		else if (severityText.equalsIgnoreCase("FAIL"))
		{
			actualSeverity = 30;
		}
		else
		{
			// Any other severity leaves a message on the parameter and emits no code for the step.
			severityRef.addMessage("InvalidParameter\tProvide one of the following valid status levels: Good, Info, Warn, or Fail\tSeverity\tActivity-Set-Status");

			return;
		}

		// MESSAGE
		ClipboardProperty messageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
		String messagetext	 = messageRef.getStringValue();

		// Only a non-empty message is checked against message rules, and only while editing.
		if (aContext.mFUA.isEditing() && messagetext.length() > 0)
		{
			ActivityUtilityMethods.validateRuleMessage(aContext, messagetext, messageRef, null);
		}

		CodeGenerator messagetextValue	 	= aFUA.getStringForExpression(messagetext, messageRef, true, true);
		messagetext	 						= messagetextValue.getTertiary();

		String sClassName = aContext.mCurrentStepContext.mStepPageClass;

		StringBuilder sb = StringBuilderFactory.acquire(128);
		// The prefix is the class in parentheses, or '(@baseclass)' when the step page class is
		// blank. With class 'Data-X', severity WARN and message tertiary '"Done"', the line
		// becomes tools.getActivityStatus().add(20,"(Data-X)" + "Done", null);
		sb.append('\"').append('(').append(StringUtils.isBlank(sClassName) ? ("@baseclass") : sClassName).append(')').append('\"').append(" + ");
		sb.append(messagetext);
		aFUA.addCode(StringUtils.concat(0, "tools.getActivityStatus().add(", actualSeverity, ",", StringBuilderFactory.exchangeForString(sb), ", null", ");\n"));
	}
}
