/*
 * Turns a Log-Message step into generated Java. It reads the LoggingLevel, Message,
 * GenerateStackTrace and SendToTracer parameters from the step's named-parameter page and converts
 * the message into a Java expression through the assembler. It then appends a logger call to the
 * assembler's code. Debug, info and warn calls are wrapped in an enabled-check block, while error
 * and infoForced calls are emitted without one. An unknown level attaches a message to
 * LoggingLevel and returns before any code is appended. An optional trace block afterwards reports
 * the same message expression.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * "Log-Message" step-method on either kind of activity.
 * 
 */
public class MethodLogMessage implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodLogMessage.java 0 2019-10-10 14:59:02Z - $");

  protected static final LogHelper oLog = new LogHelper(MethodLogMessage.class);

  public MethodLogMessage()
  {
    // nothing to construct, just define the constructor
  }

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;
    // During editing, missing required parameters end the step here with no code emitted; outside
    // editing this check is skipped.
    if ((aContext.mFUA.isEditing()) && (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)))
      return;
    ClipboardProperty loggingLevelRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty("LoggingLevel");
    // Trimming and lower-casing let "Debug" or " WARN " match the comparisons below; because this
    // text becomes the logger method name, "infoforced" is restored to "infoForced" further down.
    String loggingLevelText = loggingLevelRef.getStringValue().trim().toLowerCase();
    ClipboardProperty messageRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
    String messageText = messageRef.getStringValue();
    CodeGenerator messageTextCode = aFUA.getStringForExpression(messageText, messageRef, true, true);
    messageText = ((CodeGenerator) messageTextCode).getTertiary();

    ClipboardProperty generateStackTraceRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty("GenerateStackTrace");
    // The boolean is turned back into the text "true" or "false", which both selects the call form
    // below and is spliced as a literal argument into the trace event call.
    String sGenerateStackTrace = String.valueOf(StringUtils.interpretBoolean(generateStackTraceRef.toString()));

    // If 'LoggingLevel' is blank then 'Info' is implied
    if (loggingLevelText.equals(""))
    {
      loggingLevelText = "info";
    }

    // the Forced and Error levels are logged without an enabled-check block

    boolean closeBraceRequired = false;

    if (loggingLevelText.equals("debug"))
    {
      aFUA.addCode("if( oLog.isDebugEnabled() ){\n");
      closeBraceRequired = true;
    }
    else if (loggingLevelText.equals("info"))
    {
      aFUA.addCode("if( oLog.isInfoEnabled() ){\n");
      closeBraceRequired = true;
    }
    else
    {
      if (loggingLevelText.equals("warn"))
      {
        aFUA.addCode("if( oLog.isWarnEnabled() ){\n");
        closeBraceRequired = true;
      }
      else
      {
        if (loggingLevelText.equals("infoforced"))
        {
          loggingLevelText = "infoForced";
        }
        else if (!loggingLevelText.equals("error"))
        {
          // The message fields are tab-separated; returning here leaves no code at all for this
          // step.
          loggingLevelRef.addMessage("InvalidParameter\tProvide one of the following valid logging levels: Debug, Info, Warn, Error or InfoForced\tLoggingLevel\tLog-Message");
          return;
        }
      }
    }

    if ("true".equals(sGenerateStackTrace))
    {
      // Example: level "warn", message expression "done" and stack trace on emit the guard line,
      // then oLog.warn("done",new Throwable()); then the closing brace, with the Throwable created
      // at the generated call site.
      aFUA.addCode("oLog.").append(loggingLevelText).append("(").append(messageText).append(",new Throwable());" + "\n");
      if (closeBraceRequired)
        aFUA.addCode("}\n");
    }
    else
    {
      aFUA.addCode("oLog.").append(loggingLevelText).append("(").append(messageText).append(");\n");
      if (closeBraceRequired)
        aFUA.addCode("}\n");
    }
    
    //generate code for sending the Logging Message to TraceEvents
    ClipboardProperty sendToTracerRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty("SendToTracer");
    String sSendToTracer = String.valueOf(StringUtils.interpretBoolean(sendToTracerRef.toString()));
    if ("true".equals(sSendToTracer))
    {
      // Emitted after any guard has closed, so tracing does not depend on the log level being
      // enabled; the definition's rule set is embedded as a string literal in both the check and
      // the event.
      aFUA.addCode("\nif (pega.isTraceEnabled(\"Log Messages\",\"").append(aFUA.getDefinition().getString(".pyRuleSet")).append("\")) {\n")
          .append("pega.logTraceEvent(\"Log Messages\",\"Message\",\"\",\"").append(aFUA.getDefinition().getString(".pyRuleSet")).append("\",")
          .append(messageText).append(",\"Log-Message\",").append(sGenerateStackTrace).append(",tools.getPrimaryPage(),tools.getParameterPage(),null);" + "\n}\n");
    }
    return;
  }

} // class MethodLogMessage
