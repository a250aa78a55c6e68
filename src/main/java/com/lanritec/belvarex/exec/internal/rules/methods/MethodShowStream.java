/*
 * Emits Java for a Show-Stream step, which renders a stream rule of a chosen class. getStreamClass
 * resolves StreamClass, using Rule-Obj-HTML when it is blank, and while editing rejects classes
 * not descended from Rule-Stream; a null class stops generation. StreamName and FrameName are then
 * translated into expressions, and a key property name is picked for XML and Corr classes when a
 * StreamType is given. While editing, verifyStreamExists checks a literal stream name against the
 * rule store. Last, one showStream call is appended carrying the class name, stream, key name,
 * stream type, read-only flag and frame.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class MethodShowStream implements ExecuteStepMethod
{

	public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
	static public final String VERSION = ModuleVersion.register("$Id: MethodShowStream.java 0 2019-10-10 14:59:03Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{

		// verify method parameters
		if (aContext.mFUA.isEditing())
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
				return;

		Assembler aFUA = aContext.mFUA;        // Ease of use...

		// retrieve class for stream from parameter StreamClass
		EngineClassDefinition.I classDef = getStreamClass(aContext);
		// Besides the editing-time rejection, a class name that getClassDef cannot resolve also
		// yields null when not editing, and then no message is added.
		if (classDef == null)
			return; // analysis returned bad class, assume message has been added

		// retrieve StreamName parameter
		ClipboardProperty streamRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("StreamName");
		String streamName = streamRef.getStringValue();
		CodeGenerator streamCode = aContext.mFUA.getStringForExpression(streamName, streamRef, true, true);
		streamName = streamCode.getTertiary();

		// StreamType is read as plain text and later written between quotes in the generated call,
		// not translated as an expression.
		String streamType = aContext.mCurrentStepContext.mStepNamedParm.getString("StreamType");

		// determine if keyname needed (Rule-Obj-XML and Rule-Obj-Corr
		//		ONLY, XML and Corr may use alias for streams types)
		String keyName = "";
		if (!"".equals(streamType) && classDef != null)
			if ( classDef.isInstanceOf("Rule-Obj-XML")
					|| classDef.isInstanceOf("Rule-Obj-Corr"))
			{
				// The third entry of the class's key list becomes the key property for the stream
				// type. For an XML class with StreamType Main, the lookup keys gain that property
				// set to Main.
				keyName = (String)classDef.getKeyPropertyList().get(2);
			}

		// if editing, verify stream rule exists.
		if (aFUA.isEditing())
			verifyStreamExists(aContext,
							   classDef,
							   streamRef,
							   streamName,
							   keyName,
							   streamType);

		// retrieve frame parameter
		ClipboardProperty frameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("FrameName");
		String frameName = frameRef.getStringValue();
		CodeGenerator frameCode = aFUA.getStringForExpression(frameName, frameRef, true, true);
		frameName = frameCode.getTertiary();


		String cd = classDef == null ? "" : classDef.getName();
		// The read-only flag applies only to HTML stream classes; for any other class false is
		// emitted whatever ReadOnly says.
		boolean htmlReadOnly = classDef != null && classDef.isInstanceOf("Rule-Obj-HTML") && aContext.mCurrentStepContext.mStepNamedParm.getBoolean("ReadOnly");

		// generate call to ShowStream
		aFUA.addCode("showStream(myStepPage, oLog, \"").append(cd).append("\", ").append(streamName).append(", \"").append(keyName).append("\", \"").append(streamType).append("\", ").append(String.valueOf(htmlReadOnly)).append(", ").append(frameName).append(");\n");

	}

	/**
	 * Reports a missing stream rule on the StreamName property. aStreamTypePropertyName is the key
	 * name chosen by the caller, and is empty unless an XML or Corr class has a stream type.
	 */
	private void verifyStreamExists(ActivityAssemblerContext aActivityContext,
									ClassDefinition aStreamClass,
									ClipboardProperty aStreamNameProperty,
									String aStreamName,
                                    String aStreamTypePropertyName,
									String aStreamType)
	{
		String className = aStreamClass.getName();
		boolean alreadyAnErrorMsgSet = false;

		// generate open rule instance message -- ONLY IF THE STREAM NAME
		// IS SPECIFIED ON THE STEP -AND- THE STREAM NAME IS AN EXPLICIT
		// TEXT VALUE (i.e. NOT A TOKEN/VARIABLE)
		//
		if (aStreamName.startsWith("\"") && aStreamName.endsWith("\""))
		{
			String rawStreamName = aStreamName.substring(1, aStreamName.length() - 1);

			// if stream type property is provided then it is also part of
			// the rule keys and of the not-found message


			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", className);
			keys.putString("pyClassName", aActivityContext.mCurrentStepContext.getStepPageClassForValidation());
			keys.putString("pyStreamName", rawStreamName);

			if (aStreamTypePropertyName.length() > 0)
				keys.putString(aStreamTypePropertyName, aStreamType);

			// XML and Corr streams need a stream type. A blank one gets its own message, and the
			// flag then suppresses the generic not-found message for the same step.
			if ( ("RULE-OBJ-XML".equalsIgnoreCase(className))
					|| ("RULE-OBJ-CORR".equalsIgnoreCase(className)) )
			{
				//1st thing to check - streamtype is a mandatory parameter, before the actual open rule
				if ( aStreamType.trim().equals("") )
				{
					StringBuilder errorBuffer = new StringBuilder();
					errorBuffer.append("StreamRule-MissingStreamType\t")
								   .append(aStreamName)
								   .append("\t");
					aStreamNameProperty.addMessage(errorBuffer.toString());
					alreadyAnErrorMsgSet = true;
				}
			}
			try
			{
				// openRule runs before the flag is tested, so the lookup still happens when the
				// missing-type message was already recorded.
				if (aActivityContext.mFUA.openRule(keys, false) == null && (! alreadyAnErrorMsgSet))
				{
					StringBuilder msg =
						StringBuilderFactory.acquire();
					msg.append("FUAInstance-RuleNotFound\t")
							.append(aStreamClass.getName())
							.append("\t");
					// Classes that use inheritance get the step page class as a prefix. Example:
					// class Rule-Obj-XML with inheritance, page class Data-X, name Foo and type
					// Main give the fields Rule-Obj-XML and Data-X.Foo.Main.
					if (aStreamClass.usesInheritance())
						msg.append(aActivityContext.mCurrentStepContext.mStepPageClass)
								.append(".");
					msg.append(rawStreamName);
					if (aStreamTypePropertyName.length() > 0)
					  msg.append(".").append(aStreamType);

					// The builder comes from StringBuilderFactory.acquire, so its text is taken
					// with exchangeForString rather than toString.
					aStreamNameProperty.addMessage(StringBuilderFactory.exchangeForString(msg));
				}
			}
			catch (DatabaseException ex)
			{
				// A database failure is rethrown unchecked instead of becoming a step message.
				throw new PRRuntimeException(ex);
			}
		}
	}

	/**
	 * Resolves StreamClass to a class definition. Outside editing the lookup result is returned
	 * unchecked. While editing, a class that is not a Rule-Stream descendant gets a message and
	 * null, and a valid one is registered through validateAndUpdateReferencingRules with a
	 * Rule-Obj-Class key.
	 */
	private EngineClassDefinition.I getStreamClass(ActivityAssemblerContext aActivityContext)
	{
		// initialize
		// -------------------------------------------------------------------
		ClipboardProperty streamClassRef = aActivityContext.mCurrentStepContext.mStepNamedParm.getProperty("StreamClass");
		String streamClass = streamClassRef.getStringValue();
		if (streamClass.length() == 0)
			streamClass = "Rule-Obj-HTML";

		EngineClassDefinition.I classDef = (EngineClassDefinition.I) aActivityContext.mFUA.getDatabase().getClassDef(streamClass);

		if (aActivityContext.mFUA.isEditing())
		{
			EngineClassDefinition.I baseStreamClass = (EngineClassDefinition.I) aActivityContext.mFUA.getDatabase().getClassDef("Rule-Stream");
			// An unknown class name leaves classDef null and takes the else branch, so it is
			// reported as a non-stream class.
			if (classDef != null && baseStreamClass.isAncestorOf(classDef))
			{
				StringMap instancekeys = new HashStringMap();
				instancekeys.putString("pxObjClass", "Rule-Obj-Class");
				instancekeys.putString("pyClassName", streamClass);
				ActivityUtilityMethods.validateAndUpdateReferencingRules(aActivityContext, instancekeys, streamClassRef, streamClass);
			}
			else
			{
				streamClassRef.addMessage("Validate-NonStreamClass\t" + streamClass);
				classDef = null;
			}
		}
		return classDef;
	}
}
