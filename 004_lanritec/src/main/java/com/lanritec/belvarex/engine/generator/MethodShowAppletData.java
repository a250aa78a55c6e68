/*
 * Generates Java source that puts applet data on the thread page as pyXMLStream. The step takes
 * either a Property parameter or an AppletName and AppletStream pair. With the pair, the emitted
 * code also sets the pxHandler response header from AppletName before the stream is stored. The
 * stream expression is accepted only when it resolves to a String in a mode other than 'J';
 * otherwise an error comment is emitted and a message is added to the parameter.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodShowAppletData implements ExecuteStepMethod {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodShowAppletData.java,v 1.19 2006/12/14 23:47:14 devuser Exp $");

	/**
	 * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.engine.generator.ActivityAssemblerContext)
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext) {

		FirstUseAssembler aFUA = aContext.mFUA;
		//check required edit validations
		if (aContext.mFUA.isEditing()) {
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
				return;
			}
		}
		ClipboardProperty appletNameRef = null;
		String appletname = null;
		String appletstream = null;
		//Either specify both AppletName and AppletStream, or Property.   Hence, only 2 parm possibility:
		ClipboardProperty appletStreamRef = null;
		// When Property is present, AppletName is ignored and no pxHandler header is written.
		if (aContext.mCurrentStepContext.mStepNamedParm.containsKey("Property")) {
			appletStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Property");
		} else {
			//AppletName
			String prm1Val = "";
			appletNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletName");
			appletname = appletNameRef.getStringValue();
			// The reference passed here is appletNameRef, which holds the AppletName expression.
			GeneratedCode appletCode = FUAJavaGenerateHelper.getStringForExpression(appletname, appletNameRef, aFUA, true);
			prm1Val = appletCode.getTertiary();
			aFUA.addCode(
				"ClipboardPage headers = tools.getThread().getRequestor().getRequestorPage().getPage  (\"pyHTTPResponseHeaders\");\n");
			aFUA.addCode("headers.putString(\"pxHandler\", ").append(prm1Val).append(");\n");
			// AppletStream is looked up only on this branch, and both branches assign
			// appletStreamRef before the shared code below uses it.
			appletStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletStream");
		}
		appletstream = appletStreamRef.getStringValue();
		String prm1Val = "";
		GeneratedCode appletStreamCode = FUAJavaGenerateHelper.getStringForExpression(appletstream, appletStreamRef, aFUA, true);
		if ((appletStreamCode.getTSJavaType() == TypeCodesJava.STRING) && (appletStreamCode.getMode() != 'J')) {
			prm1Val = appletStreamCode.getTertiary();
			aFUA.addCode("tools.getThread().getThreadPage().putString(\"pyXMLStream\", " + prm1Val + ");\n");
		} else {
			// The emitted line is only a comment, so the generated step writes nothing to
			// pyXMLStream, and the problem is reported through the message on the parameter.
			aFUA.addCode("// ERROR : applet stream / property name must be a String\n");
			appletStreamRef.addMessage("InvalidReference\t" + appletstream + "\tMust be a single-value property");
		}

	}

}
