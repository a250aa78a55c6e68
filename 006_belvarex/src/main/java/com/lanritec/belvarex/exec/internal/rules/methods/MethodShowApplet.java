/*
 * Emits the Java source for a Show-Applet step. It records a message when the step carries a
 * repeat type, and validates required parameters while editing. It turns AppletName into a string
 * expression and appends code that stores it as the pxHandler header of pyHTTPResponseHeaders,
 * then calls showApplet. The emitted lines use tools and myStepPage without declaring them.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodShowApplet implements ExecuteStepMethod
{

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	static public final String VERSION = ModuleVersion.register("$Id: MethodShowApplet.java 0 2019-10-10 14:59:03Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{

		Assembler aFUA = aContext.mFUA;        // Ease of use...

		// Is this method allowed to have a Repeat-On property?
		String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
		// The message is only attached to pyStepsActivityName, and generation carries on, so a
		// repeated step still gets its code.
		if (repeatType != null)
		{
			aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage(
							StringUtils.concat(0,
							"MethodNotAllowedWithRepeat\t",
							aContext.mCurrentStepContext.mStepMethodName)
						);
		}

		// verify method parameters (only for "Show-Applet" itself)
		if (aContext.mFUA.isEditing() && aContext.mCurrentStepContext.mStepMethodName.equalsIgnoreCase("Show-Applet"))
		  if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
			 return;

		ClipboardProperty appletNameRef = null;
		String appletname = "";
		// When AppletName is absent, an empty name and a null reference still go to
		// getStringForExpression, so the header line is emitted either way.
		if (aContext.mCurrentStepContext.mStepNamedParm.containsKey("AppletName"))
		{
			appletNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletName");
			appletname = appletNameRef.getStringValue();
		}
		CodeGenerator appletNameCode = aFUA.getStringForExpression(appletname, appletNameRef, true);
		// The tertiary form is the expression text spliced as-is into the putString call below.
		appletname = appletNameCode.getTertiary();

		// Put handler in header

		aFUA.addCode("ClipboardPage headers = tools.getThread().getRequestor().getRequestorPage().getPage(\"pyHTTPResponseHeaders\");\n");
		aFUA.addCode("headers.putString(\"pxHandler\", " + appletname + ");\n");

		String stepPage=aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");
		// With an empty step page name no lookup is generated, and showApplet gets myStepPage as
		// it stands plus an empty quoted name.
		if(stepPage.length()>0)
		{
			aFUA.addCode("if (myStepPage == null) {\n");
			ActivityUtilityMethods.generateStepPageReference(aContext,"myStepPage",false);
			aFUA.addCode("}\n");
		}

		// generate call to showApplet
		aFUA.addCode("showApplet(myStepPage, \"").append(aFUA.formatAsJavaString(stepPage)).append("\");\n");

	}
}
