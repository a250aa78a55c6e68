/*
 * Emits Java source that stores an applet's XML stream in pyXMLStream on the thread page. If a
 * Property parameter exists, it names the stream source directly. Otherwise AppletName sets
 * pxHandler in the HTTP response headers and AppletStream supplies the stream. The chosen
 * parameter is accepted only when the translator types it as a String with a mode other than 'J'.
 * Anything else emits an error comment into the generated code and attaches an invalid-reference
 * message to the parameter.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodShowAppletData implements ExecuteStepMethod {

	public static final String COPYRIGHT     = "Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION       = ModuleVersion.register("$Id: MethodShowAppletData.java,v 1.16 2006/04/26 21:10:18 devuser Exp $");


	public void executeActivityMethod (ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

    ClipboardProperty appletNameRef = null;
    String appletname = null;
    String prm1Val = "";
    String appletstream = null;
    ClipboardProperty appletStreamRef = null; 
		// Property takes precedence: when it is present, AppletName and AppletStream are never
		// read and no response header is written.
		if (aContext.mCurrentStepContext.mStepNamedParm.containsKey("Property")) {
			appletStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Property");
		} else {
  		appletNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletName");
      appletname = appletNameRef.getStringValue();
		
      GeneratedCode appletCode = FUAJavaGenerateHelper.getStringForExpression(appletname, appletStreamRef, aFUA, true);
      prm1Val = appletCode.getTertiary();
  
      aFUA.addCode("ClipboardPage headers = tools.getThread().getRequestor().getRequestorPage().getPage  (\"pyHTTPResponseHeaders\");\n");
      aFUA.addCode("headers.putString(\"pxHandler\", ").append(prm1Val).append(");\n");
  
      appletStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletStream");
		}
      
    appletstream = appletStreamRef.getStringValue();
    
    prm1Val = "";
    GeneratedCode appletStreamCode = FUAJavaGenerateHelper.getStringForExpression(appletstream, appletStreamRef, aFUA, true);

    // Verify that we got a String
    if ((appletStreamCode.getTSJavaType() == TypeCodesJava.STRING) && (appletStreamCode.getMode() != 'J'))  {

      prm1Val = appletStreamCode.getTertiary();
      
      aFUA.addCode("tools.getThread().getThreadPage().putString(\"pyXMLStream\", " + prm1Val + ");\n");
    } else  {
      aFUA.addCode("// ERROR : applet stream / property name must be a String\n");
      // The message is tab-separated: a message key, the raw parameter text, and a reason, the
      // same shape the repeat checks in the other steps use.
      appletStreamRef.addMessage("InvalidReference\t" + appletstream + "\tMust be a single-value property");
    }
	}
}
