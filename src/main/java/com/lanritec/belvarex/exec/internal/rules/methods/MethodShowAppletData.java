/*
 * Emits code that stores an applet data stream in the thread page's pyXMLStream. If the step has a
 * Property parameter, that is the stream source. Otherwise AppletName sets the pxHandler response
 * header and AppletStream is the source. The source expression must resolve to the assembler's
 * string Java type and must not be in mode 'J'. Otherwise only a comment line is emitted and a
 * message is placed on the parameter.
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
  private static final String VERSION = ModuleVersion.register("$Id: MethodShowAppletData.java 26276 2012-04-26 14:14:11Z mlee $");

  @Override
  public void executeActivityMethod(final ActivityAssemblerContext aContext)
  {
    ClipboardProperty appletNameRef;
    String appletname;
    String appletstream;
    ClipboardProperty appletStreamRef;
    final Assembler aFUA = aContext.mFUA;

    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
      return;
    }

    appletNameRef = null;
    appletname = null;
    appletstream = null;
    appletStreamRef = null;

    // Property takes precedence, and on this path no pxHandler header is written and AppletName is
    // ignored.
    if (aContext.mCurrentStepContext.mStepNamedParm.containsKey("Property")) {
       appletStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Property");
    }
    else {
      String prm1Val = "";
      CodeGenerator appletCode;

      appletNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletName");
      appletname = appletNameRef.getStringValue();
      appletCode = aFUA.getStringForExpression(appletname, appletNameRef, true);
      prm1Val = appletCode.getTertiary();

      // Build header for pxHandler
      aFUA.addCode("ClipboardPage headers = tools.getThread().getRequestor().getRequestorPage().getPage  (\"pyHTTPResponseHeaders\");\n");
      aFUA.addCode("headers.putString(\"pxHandler\", ").append(prm1Val).append(");\n");

      appletStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AppletStream");
    }

    appletstream = appletStreamRef.getStringValue();


    String prm1Val = "";
    GeneratedCode appletStreamCode;
    // Both branches converge here, so appletStreamRef is whichever parameter was chosen above and
    // is resolved with the four-argument form.
    appletStreamCode = aFUA.getStringForExpression(appletstream, appletStreamRef, true, true);
    // The expression is accepted only when its type code matches the assembler's string type code
    // and its mode is not 'J'; both conditions must hold.
    if (appletStreamCode.getTSJavaType() == aFUA.getJavaTypeCodeString() && appletStreamCode.getMode() != 'J') {
        // We have a string based reference
        prm1Val = appletStreamCode.getTertiary();
        aFUA.addCode("tools.getThread().getThreadPage().putString(\"pyXMLStream\", " + prm1Val + ");\n");
    }
    else {
        // The rejected case emits a comment instead of a statement, so pyXMLStream is left
        // untouched at run time. An InvalidReference message with tab-separated arguments is
        // recorded on the source parameter.
        aFUA.addCode("// ERROR : applet stream / property name must be a String\n");
        appletStreamRef.addMessage("InvalidReference\t" + appletstream + "\t" + "Must be a single-value property");
    }
  }
}
