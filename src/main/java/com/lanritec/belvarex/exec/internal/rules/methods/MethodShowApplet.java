/*
 * Emits code for a Show-Applet step. It sets the pxHandler header on the requestor's
 * pyHTTPResponseHeaders page to the applet-name expression and binds myStepPage when the step
 * names a page. It then calls showApplet with that page and its name. A Repeat on the step only
 * adds a message, and generation continues. The editing-time required-parameter check applies only
 * when the method name is Show-Applet, ignoring case.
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
  private static final String VERSION = ModuleVersion.register("$Id: MethodShowApplet.java 50199 2013-03-28 21:49:29Z bjones $");

  @Override
  public void executeActivityMethod(final ActivityAssemblerContext aContext)
  {
    ClipboardProperty appletNameRef;
    CodeGenerator appletNameCode;
    final Assembler aFUA = aContext.mFUA;
    // Running with a Repeat is not allowed
    String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
    if ((repeatType!=null)) {
       // Only records a message on the activity-name property; code is still generated below.
       aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage(StringUtils.concat(0, "MethodNotAllowedWithRepeat\t", aContext.mCurrentStepContext.mStepMethodName));
    }

    if (aContext.mFUA.isEditing() && aContext.mCurrentStepContext.mStepMethodName.equalsIgnoreCase("Show-Applet")) {
      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
        return;
      }
    }

    appletNameRef = null;
    String appletname = "";
    // When AppletName is absent, an empty string and a null reference go to the three-argument
    // getStringForExpression.
    if (aContext.mCurrentStepContext.mStepNamedParm.containsKey("AppletName")) {
       appletNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletName");
       appletname = appletNameRef.getStringValue();
    }
    appletNameCode = aFUA.getStringForExpression(appletname, appletNameRef, true);
    appletname = appletNameCode.getTertiary();

    // Build header for pxHandler
    aFUA.addCode("ClipboardPage headers = tools.getThread().getRequestor().getRequestorPage().getPage(\"pyHTTPResponseHeaders\");\n");
    aFUA.addCode("headers.putString(\"pxHandler\", "+appletname+");\n");

    // Ensure we have a step page
    String stepPage = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");
    // With an empty pyStepsObjectName no lookup is emitted, and the call below uses whatever
    // myStepPage already holds and passes an empty name.
    if (stepPage.length()>0) {
      aFUA.addCode("if (myStepPage == null) {\n");
      ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
      aFUA.addCode("}\n");

    }
    // Invoke method with the step page name
    aFUA.addCode("showApplet(myStepPage, \"").append(aFUA.formatAsJavaString(stepPage)).append("\");\n");
  }
}
