/*
 * Turns a Log-Message activity step into Java source. executeActivityMethod reads the step's
 * LoggingLevel, Message, GenerateStackTrace and SendToTracer parameters from the named-parameter
 * page. It appends a level-guarded logger call, and optionally a tracer event, to the code held by
 * the context's FirstUseAssembler. A failed required-parameter check or an unrecognised level
 * makes it return before any code is added. The static class$ helper resolves a class by name and
 * turns a missing class into a NoClassDefFoundError.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * 
 * This class implements Log-Message.
 */
public class MethodLogMessage implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodLogMessage.java,v 1.3 2006/12/14 23:47:13 devuser1 Exp $");

    protected final static LogHelper oLog = new LogHelper(MethodLogMessage.class);

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.engine.generator.ActivityAssemblerContext)
     */
    /**
     * Generates the activity method implementation code.
     * 
     * @param aContext Context of the activity assembler.
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        // Required-parameter validation runs only while the rule is being edited. At other times
        // generation goes straight on to reading the parameters.
        if (aContext.mFUA.isEditing())
        {
            if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
                                    aContext.mCurrentStepContext.mStepMethodName))
            return;
        }

        ClipboardProperty loggingLevelRef = aContext.mCurrentStepContext.mStepNamedParm
                .getProperty("LoggingLevel");
        // Level matching ignores case and surrounding whitespace, so " Debug " becomes "debug"
        // before the comparisons below.
        String loggingLevelText = loggingLevelRef.getStringValue().trim().toLowerCase();
        //  Default logging level is info
        if (loggingLevelText.equals(""))
        {
            // A blank level is rewritten before the branch tests, so it takes the info branch and
            // gets the isInfoEnabled guard.
            loggingLevelText = "info";
        }
        //  Check for the correct method of the logger based on Logging Level value        
        if (loggingLevelText.equals("debug"))
        {
            // The guard is emitted without braces, so it governs only the single log statement
            // appended after it. For debug, info and warn, the generated call is skipped at run
            // time when that level is disabled.
            aFUA.addCode("if( oLog.isDebugEnabled() )\n");
        }
        else if (loggingLevelText.equals("info"))
        {
             aFUA.addCode("if( oLog.isInfoEnabled() )\n");
        }
        else if (loggingLevelText.equals("warn"))
        {
            aFUA.addCode("if( oLog.isWarnEnabled() )\n");
        }
        else if (loggingLevelText.equals("infoforced"))
        {
            // infoforced and error get no enabled-check, so their log call is emitted unguarded.
            // The text becomes camel-case infoForced because the level string is used directly as
            // the logger method name in the emitted call.
            loggingLevelText = "infoForced";
        }
        else if (!loggingLevelText.equals("error"))
        {
            // Any other level, for example "trace", puts an InvalidParameter message
            // (tab-separated fields) on the LoggingLevel property and emits no code at all.
            loggingLevelRef
                    .addMessage("InvalidParameter\tProvide one of the following valid logging levels: Debug, Info, Warn, Error or InfoForced\tLoggingLevel\tLog-Message");

            return;
        }

        ClipboardProperty messageRef = aContext.mCurrentStepContext.mStepNamedParm
                .getProperty("Message");

        String messageText = messageRef.getStringValue();

        // Get the code for the value of the message property and
        // include any necessary statements to get the embedded properties.
        GeneratedCode messageTextCode = FUAJavaGenerateHelper.getStringForExpression(messageText, messageRef,
                aFUA, true);

        // The getTertiary form of the translated message is what is spliced into the emitted call
        // as its argument, so it must be a ready Java expression.
        messageText = messageTextCode.getTertiary();

        //Check whether generating stacktrace for Log-Message
        ClipboardProperty generateStackTraceRef = aContext.mCurrentStepContext.mStepNamedParm
                .getProperty("GenerateStackTrace");
        // The flag is normalised through interpretBoolean and back to the text "true" or "false".
        // That text is compared here and also pasted into the tracer call below as a Java boolean
        // literal.
        String sGenerateStackTrace = String.valueOf(StringUtils.interpretBoolean(generateStackTraceRef.toString()));

        if ("true".equals(sGenerateStackTrace))
        {
            // A fresh Throwable is passed as a second argument so the logger receives a stack
            // trace taken at the generated call site.
            aFUA.addCode("oLog.").append(loggingLevelText).append("(")
                    .append(messageText).append(",new Throwable());\n");
        }
        else
        {
           
        aFUA.addCode("oLog.").append(loggingLevelText).append("(")
                .append(messageText).append(");\n");
        }
        
        //send log to tracer
        ClipboardProperty sendToTracerRef = aContext.mCurrentStepContext.mStepNamedParm
                .getProperty("SendToTracer");
        String sSendToTracer = String.valueOf(StringUtils.interpretBoolean(sendToTracerRef.toString()));

        if ("true".equals(sSendToTracer))
        {
         // The tracer block is appended after the log statement and outside its level guard, so
         // only the tracer's own enabled check controls it. The rule set name read from the
         // definition page is embedded as a string literal in both calls.
         aFUA.addCode("\nif (pega.isTraceEnabled(\"Log Messages\",\"").append(aFUA.getDefinition().getString(".pyRuleSet")).append("\")) {\n")
             .append("pega.logTraceEvent(\"Log Messages\",\"Message\",\"\",\"").append(aFUA.getDefinition().getString(".pyRuleSet")).append("\",")
             .append(messageText)
			.append(",\"Log-Message\",")
			.append(sGenerateStackTrace)
			.append(",tools.getPrimaryPage(),tools.getParameterPage(),null);\n}\n");
        
        }
    }

static Class class$(String className)
{
    Class result = null;
    try
    {
        result = Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
        // The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError with
        // the same message, so callers need no throws clause.
        throw new NoClassDefFoundError(ex.getMessage());
    }
    return result;
}

}
