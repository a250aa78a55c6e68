/*
 * Generates the Java source for a Log-Message step from its LoggingLevel, Message,
 * GenerateStackTrace and SendToTracer parameters. It appends an oLog call through the assembler,
 * sometimes wrapped in a level-enabled check, and can follow it with a tracer event. An
 * unrecognised level attaches a message to LoggingLevel and returns before any code is appended.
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

public class MethodLogMessage implements ExecuteStepMethod
{
	private static final String VERSION = ModuleVersion.register("$Id: MethodLogMessage.java 51112 2013-04-05 20:14:13Z DevUserOne $");

    protected final static LogHelper oLog = new LogHelper(MethodLogMessage.class);

	public MethodLogMessage()
	{
		super();
	}

	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		Assembler aFUA = aContext.mFUA;

		// While editing, a failed required-parameter check stops generation here, so the step
		// emits no code.
		if(aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
		{
			return;
		}

		// See if we're supposed to do it at a different logging level
		ClipboardProperty loggingLevelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LoggingLevel");
		// Trimmed and lower-cased, so " Debug " and "DEBUG" both match "debug" below; an empty
		// value becomes "info" further down.
		String loggingLevelText = loggingLevelRef.getStringValue().trim().toLowerCase();

		// find out what message we're supposed to put in the log
		ClipboardProperty messageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Message");
		String messageText = messageRef.getStringValue();

		CodeGenerator messageTextCode = aFUA.getStringForExpression(messageText, messageRef, true, true);
		// messageText now holds the expression text built from the Message parameter, and it is
		// pasted verbatim into both the log call and the tracer event.
		messageText = messageTextCode.getTertiary();

		ClipboardProperty generateStackTraceRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("GenerateStackTrace");
		// interpretBoolean reduces the parameter to "true" or "false", which is tested below and
		// also pasted as a boolean literal into the tracer call.
		final String sGenerateStackTrace = String.valueOf(StringUtils.interpretBoolean(generateStackTraceRef.toString()));

		if( loggingLevelText.equals("") )
		{
			loggingLevelText = "info";
		}

		// Only debug, info and warn open an enabled-check block, while error and infoForced are
		// emitted unguarded, so this flag tells the emitters whether to close a brace.
		boolean closeBraceRequired = false;

		if( loggingLevelText.equals("debug") )
		{
			aFUA.addCode("if( oLog.isDebugEnabled() ){\n");
			closeBraceRequired = true;
		}
		else if( loggingLevelText.equals("info") )
		{
			aFUA.addCode("if( oLog.isInfoEnabled() ){\n");
			closeBraceRequired = true;
		}
		else if( loggingLevelText.equals("warn") )
		{
			aFUA.addCode("if( oLog.isWarnEnabled() ){\n");
			closeBraceRequired = true;
		}
        else if( loggingLevelText.equals("infoforced") )
        {
            // The lower-cased text is turned back into the method name, so the generated call is
            // oLog.infoForced(...).
            loggingLevelText = "infoForced";
        }
        else if( !loggingLevelText.equals("error")) // any level other than "error" is invalid here
        {
            loggingLevelRef.addMessage("InvalidParameter\tProvide one of the following valid logging levels: Debug, Info, Warn, Error or InfoForced\tLoggingLevel\tLog-Message");
            return; // No point generating code for an invalid parameter
        }

		if( "true".equals(sGenerateStackTrace) )
		{
			// Example for warn with a stack trace: the block becomes if( oLog.isWarnEnabled() ){
			// oLog.warn(msg,new Throwable()); } with the brace closed just below.
			aFUA.addCode("oLog.").append(loggingLevelText).append("(").append(messageText).append(",new Throwable());\n");

			if( closeBraceRequired )
			{
				aFUA.addCode("}\n");
			}

		}
		else
		{
			aFUA.addCode("oLog.").append(loggingLevelText).append("(").append(messageText).append(");\n");
			if( closeBraceRequired )
			{
				aFUA.addCode("}\n");
			}
		}


		// The tracer block comes after the level guard is closed, so it is emitted whatever the
		// level, and its own runtime trace check decides whether the event is recorded.
		ClipboardProperty sendToTracerRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("SendToTracer");
		final String sSendToTracer = String.valueOf(StringUtils.interpretBoolean(sendToTracerRef.toString()));
		if( "true".equals(sSendToTracer) )
		{
			aFUA.addCode("\nif (pega.isTraceEnabled(\"Log Messages\",\"")
				.append(aFUA.getDefinition().getString(".pyRuleSet"))
				.append("\")) {\n")
				.append("pega.logTraceEvent(\"Log Messages\",\"Message\",\"\",\"")
				.append(aFUA.getDefinition().getString(".pyRuleSet"))
				.append("\",")
				.append(messageText)
				.append(",\"Log-Message\",")
				.append(sGenerateStackTrace)
				.append(",tools.getPrimaryPage(),tools.getParameterPage(),null);\n}\n");
		}


	}
}
