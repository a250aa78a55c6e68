/*
 * Emits Java that hands an applet data stream to the response. Two parameter shapes are accepted:
 * a single Property parameter naming the stream, or AppletName plus AppletStream. In the second
 * shape the name is also written as the pxHandler header of pyHTTPResponseHeaders. Either way the
 * stream expression must translate to a single String value, which the generated code stores as
 * pyXMLStream on the thread page. Otherwise an error comment is emitted and a message is attached
 * to the stream parameter.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

public class MethodShowAppletData implements ExecuteStepMethod
{

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	static public final String VERSION = ModuleVersion.register("$Id: MethodShowAppletData.java 0 2019-10-10 14:59:03Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{

		Assembler aFUA = aContext.mFUA;        // Ease of use...

		// verify minimum method parameters
		if (aContext.mFUA.isEditing())
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
				return;

		// retrieve Step method parameters from LOCAL context object
		ClipboardProperty appletNameRef = null;
		String appletname = null;
		String appletstream = null;
		ClipboardProperty appletStreamRef = null;


		// Property takes precedence: when present, AppletName and AppletStream are ignored and no
		// pxHandler header is generated.
		if (aContext.mCurrentStepContext.mStepNamedParm.containsKey("Property"))
		{
			appletStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Property");
		}
		else
		{
			// otherwise -- AppletName and AppletStream are required; pxHandler is set from AppletName

			String prm1Val = "";

			appletNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletName");
			appletname = appletNameRef.getStringValue();

			CodeGenerator appletCode = aFUA.getStringForExpression(appletname, appletNameRef, true);
			prm1Val = appletCode.getTertiary();
			aFUA.addCode("ClipboardPage headers = tools.getThread().getRequestor().getRequestorPage().getPage  (\"pyHTTPResponseHeaders\");\n");
			aFUA.addCode("headers.putString(\"pxHandler\", ").append(prm1Val).append(");\n");

			appletStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletStream");
		}

		appletstream = appletStreamRef.getStringValue();

		String prm1Val = "";
		GeneratedCode appletStreamCode = aFUA.getStringForExpression(appletstream, appletStreamRef, true, true);
		// Mode 'J', or a Java type other than the assembler's String type code, rejects the
		// expression, so the step produces no pyXMLStream assignment.
		if (appletStreamCode.getTSJavaType() != aFUA.getJavaTypeCodeString() || appletStreamCode.getMode() == 'J')
		{
			aFUA.addCode("// ERROR : applet stream / property name must be a String\n");
			// The tab-separated message fields carry the raw parameter text, not the translated
			// expression.
			appletStreamRef.addMessage("InvalidReference\t" + appletstream + "\tMust be a single-value property");
		}
		else
		{
			prm1Val = appletStreamCode.getTertiary();
			aFUA.addCode("tools.getThread().getThreadPage().putString(\"pyXMLStream\", " + prm1Val + ");\n");
		}


	}
}
