package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Generates code that names the applet handler and stores the step page as XML in pyXMLStream.
 */
public class MethodShowApplet implements ExecuteStepMethod {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION =
		ModuleVersion.register("$Id: MethodShowApplet.java,v 1.22 2006/12/14 23:47:12 devuser Exp $");

	/**
	 * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.engine.generator.ActivityAssemblerContext)
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

		String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;

		// can't have both Show-Applet and a Repeat attribute
		if (repeatType != null) {
			// The repeat message is added, but generation still continues.
			aContext
				.mCurrentStepContext
				.mStepDefinition
				.getProperty("pyStepsActivityName")
				.addMessage(StringUtils.concat(0, "MethodNotAllowedWithRepeat\t", aContext.mCurrentStepContext.mStepMethodName));
		}
		
		if (aContext.mFUA.isEditing()){
		//check required edit validations
			if (aContext.mCurrentStepContext.mStepMethodName.equalsIgnoreCase("Show-Applet")){		
				if(!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)){
					return;
				}
			}
		}
		

		// AppletName is used only when the parameter is present
		ClipboardProperty appletNameRef = null;
		String appletname = "";
		if (aContext.mCurrentStepContext.mStepNamedParm.containsKey("AppletName")) {
			appletNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletName");
			appletname = appletNameRef.getStringValue();
		}
		// With no AppletName parameter this receives an empty string and a null property
		// reference.
		GeneratedCode appletNameCode = FUAJavaGenerateHelper.getStringForExpression(appletname, appletNameRef, aFUA, true);
		appletname = appletNameCode.getTertiary();

		aFUA.addCode(
			"ClipboardPage headers = tools.getThread().getRequestor().getRequestorPage().getPage(\"pyHTTPResponseHeaders\");\n");
		aFUA.addCode("headers.putString(\"pxHandler\", " + appletname + ");\n");

		String stepPage = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");

		// If it is possible for the myStepPage variable to not be initialized, then we must initialize it here.
		if (stepPage.length() > 0) {
			aFUA.addCode("if (myStepPage == null) {\n");
			ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
			aFUA.addCode("}\n");
		}

		// If the myStepPage variable is still not initialized now, then we know it definitely does not exist -- so throw an InvalidReferenceException.
		aFUA.addCode("if (myStepPage == null) {\n");
		// The step page name is escaped because it is embedded inside a Java string literal in the
		// generated code.
		aFUA.addCode("throw new InvalidReferenceException(\"" + FUAJavaGenerateHelper.formatAsJavaString(stepPage)
			+ "\", \"this step page does not exist and cannot be shown\");\n");
		aFUA.addCode("}\n");

		// turn the inference engine off while generating the XML, then restore its previous setting
		aFUA.addCode("String xml = \"\";\n");
		// The old setting is returned and restored in finally, so an XML failure cannot leave the
		// engine disabled.
		aFUA.addCode("boolean oldInferenceEngineActiveValue = pega.setInferenceEngineActive(false);\n");
		aFUA.addCode("try {\n");
		aFUA.addCode("xml = myStepPage.getXML(ClipboardPage.XML_STANDARD, true);\n");
		aFUA.addCode("} finally {\n");
		aFUA.addCode("pega.setInferenceEngineActive(oldInferenceEngineActiveValue);\n");
		aFUA.addCode("}\n");

		aFUA.addCode("tools.getThread().getThreadPage().putString(\"pyXMLStream\", xml);\n");

	}

}
