/*
 * Emits Java source that sends the current step page to the client as XML for an applet. The
 * optional applet name is turned into an expression and written as pxHandler into the requestor's
 * HTTP response headers. The step page is then resolved and checked for existence, and it is
 * serialized into pyXMLStream on the thread page. A step inside a repeat is flagged as an error
 * but is still generated.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodShowApplet implements ExecuteStepMethod {

	public static final String COPYRIGHT     = "Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION       = ModuleVersion.register("$Id: MethodShowApplet.java,v 1.19 2006/04/26 21:10:22 devuser Exp $");

	public void executeActivityMethod (ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

    String	repeatType	= aContext.mCurrentStepContext.mRepeatTypeName;
    
    if (repeatType != null)
    {
    	aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tShow-Applet");
    }

    ClipboardProperty appletNameRef = null;
    String appletname = "";
    // When AppletName is absent, the helper receives an empty string together with a null property
    // reference.
    if (aContext.mCurrentStepContext.mStepNamedParm.containsKey("AppletName")) {
      appletNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletName");
      appletname = appletNameRef.getStringValue();
    }
    
    GeneratedCode appletNameCode = FUAJavaGenerateHelper.getStringForExpression(appletname, appletNameRef, aFUA, true);
    appletname = appletNameCode.getTertiary();
    
    aFUA.addCode("ClipboardPage headers = tools.getThread().getRequestor().getRequestorPage().getPage(\"pyHTTPResponseHeaders\");\n");
    aFUA.addCode("headers.putString(\"pxHandler\", " + appletname + ");\n");
        
    String stepPage = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");
    // Only a named step page is looked up. With no name, the generated code depends on myStepPage
    // already being set, and the exception below then names an empty page.
    if (stepPage.length() > 0) {
      aFUA.addCode("if (myStepPage == null) {\n");
      ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
      aFUA.addCode("}\n");
    }
    aFUA.addCode("if (myStepPage == null) {\n");
    aFUA.addCode ("throw new InvalidReferenceException(\"" + stepPage + "\", \"this step page does not exist and cannot be shown\");\n");
    aFUA.addCode("}\n");
	      
    // Write the xml stream to the clipboard
    aFUA.addCode("String xml = \"\";\n");
    // Inference is turned off while getXML runs. The finally block restores the earlier value even
    // if serialization throws, so the change does not outlast this step.
    aFUA.addCode("boolean oldInferenceEngineActiveValue = pega.setInferenceEngineActive(false);\n");
    aFUA.addCode("try {\n");
    aFUA.addCode("xml = myStepPage.getXML(ClipboardPage.XML_STANDARD, true);\n");
    aFUA.addCode("} finally {\n");
    aFUA.addCode("pega.setInferenceEngineActive(oldInferenceEngineActiveValue);\n");
    aFUA.addCode("}\n");
    aFUA.addCode("tools.getThread().getThreadPage().putString(\"pyXMLStream\", xml);\n");

	}
}
