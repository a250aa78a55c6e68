package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Method for the Show action in an activity, which wants to reuse an existing html stream obj
 */
public class MethodShowHtml implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: MethodShowHtml.java,v 1.12 2006/04/26 21:10:18 devuser Exp $");

  /**
   *    Show the stated html stream object -- standard activity method signature
   */

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler   aFUA = aContext.mFUA;

    // translate the hardcoded HTML stream
    ClipboardProperty   htmlStreamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("HTMLStream");
    String              htmlstream = htmlStreamRef.getStringValue();

    // The tertiary form is a Java expression, not the raw text, so it is spliced into the
    // generated code unquoted.
    GeneratedCode         streamCode = FUAJavaGenerateHelper.getStringForExpression(htmlstream, htmlStreamRef, aFUA, true);
    htmlstream = streamCode.getTertiary();

    // translate the hardcoded frame page name
    ClipboardProperty   htmlFrameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("HTMLFrame");
    String              htmlframe = htmlFrameRef.getStringValue();

    GeneratedCode         frameCode = FUAJavaGenerateHelper.getStringForExpression(htmlframe, htmlFrameRef, aFUA, true);
    htmlframe = frameCode.getTertiary();

    // check if we are suppressing output in which case do not do anything
    aFUA.addCode("boolean suppressShowMethod = tools.getThread().getRequestor().getSuppressShowMethod();\n");
    aFUA.addCode("if (oLog.isDebugEnabled()) {\n");
    aFUA.addCode("\tif (suppressShowMethod) {\n");
    aFUA.addCode("\t\toLog.debug(\"Show method output is SUPPRESSED.\");\n");
    aFUA.addCode("\t} else {\n");
    aFUA.addCode("\t\toLog.debug(\"Show method output is NOT suppressed.\");\n");
    aFUA.addCode("\t}\n");
    aFUA.addCode("}\n");
    // Everything emitted up to the closing brace below runs only when output is not suppressed;
    // the two addCode calls must stay paired.
    aFUA.addCode("if (!suppressShowMethod) {\n");
    // create a map of keys for the stream(s)
    aFUA.addCode("StringMap  keys = new HashStringMap();\n")
      .append("keys.putString(\"pxObjClass\", \"Rule-Obj-HTML\");\n")
      .append("keys.putString(\"pyStreamName\", ").append(htmlstream).append(");\n");

    // mark the stream as having no input if ReadOnly is selected
    ClipboardProperty   isReadOnly = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReadOnly");
    // A missing or non-boolean ReadOnly value counts as false, so pzInput is left out of the keys.
    if (isReadOnly.toBoolean(false)) {
      aFUA.addCode("keys.putString(\"pzInput\", StreamBuilder.sNoInput);\n");
    }

    // get the stream and add to the thread page
    aFUA.addCode("ClipboardPage  threadPage = tools.getThread().getThreadPage();\n")
      .append("threadPage.putString(\"pyHTMLFrame\", ").append(htmlframe).append(");\n")
      .append("String  stream = tools.getStream(keys, myStepPage);\n")
      .append("threadPage.putString(\"pxHTMLStream\", stream);\n");
    // Closes the if opened above; dropping it leaves the generated method unbalanced.
    aFUA.addCode("}\n");

  }

} // class MethodShowHtml
