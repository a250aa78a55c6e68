/*
 * Generates Java source for an Obj-Open-By-Handle step. It reads the step's InstanceHandle,
 * LockInfoPage, Lock and ReleaseOnCommit parameters and turns the two expressions into Java
 * expression text. It then appends a try block to the assembler's code. At run time that code
 * opens the instance through the database with the lock flags, binds the result as the step page,
 * and sets a failed step status naming the handle when nothing comes back. A Lock of false with
 * ReleaseOnCommit of true stops generation after attaching a message.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Execute the code for the Obj-Open-By-Handle method.
 * 
 */
public class MethodObjOpenByHandle implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/** Version of this class. */
	public static final String VERSION = ModuleVersion.register(
		"$Id: MethodObjOpenByHandle.java,v 1.23 2006/12/14 23:47:12 devuser1 Exp $"
	);

	/** Constructor. */
	public MethodObjOpenByHandle()
	{
		super();
	}

	/**
	 * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(ActivityAssemblerContext)
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		final FirstUseAssembler aFUA = aContext.mFUA;

		// Make sure required parameters are set, if in edit mode
		if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
				aContext.mCurrentStepContext.mStepMethodName))
		{
			// In edit mode, a missing required parameter leaves this step with no generated code
			// at all.
			return; // cannot translate if required parameter not set
		}

		// Throw an error if used with repeating
		final String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
		if (repeatType != null)
		{
			// The message goes on the step's activity-name property and generation continues, so a
			// repeated step is reported but its code is still emitted.
			aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage(
					"MethodNotAllowedWithRepeat\tObj-Open-By-Handle");
		}
		// This step ends the current consolidated block.
		aContext.mMustEndConsolidatedBlock = true;

		// Grab the step page's name from [1]
		final String stepNames[] = ActivityUtilityMethods.generateStepPageReference(aContext);
		// Index 1 of the returned array holds the step page name used in the generated setStepPage
		// call; index 0 is not used here.
		final String stepPageName = stepNames[1];

		ClipboardProperty propInsHandle = aContext.mCurrentStepContext.mStepNamedParm.getProperty("InstanceHandle");
		String sInsHandle = propInsHandle.getStringValue();
		// The tertiary part of the GeneratedCode is Java expression text, which is spliced into
		// the generated sHandle assignment.
		GeneratedCode gcEvalInsHandle = FUAJavaGenerateHelper.getStringForExpression(sInsHandle, propInsHandle, aFUA, true);
		String sEvalInsHandle = gcEvalInsHandle.getTertiary();

		ClipboardProperty propLockInfoPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
		String sLockInfoPageValue = propLockInfoPage.getStringValue();
		GeneratedCode gcLockInfoPageName = FUAJavaGenerateHelper.getStringForExpression(sLockInfoPageValue, propLockInfoPage, aFUA, true);
		String sLockInfoPageName = gcLockInfoPageName.getTertiary();

		ClipboardProperty propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
		// interpretBoolean reads the parameter text and String.valueOf makes it the literal true
		// or false that is pasted into the generated open call.
		String sLock = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));
		propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
		String sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));

		// Release on commit is not allowed when lock is false
		if (sLock.equals("false") && sReleaseOnCommit.equals("true"))
		{
			// propParam was reassigned to ReleaseOnCommit, so the message lands on that parameter,
			// and no code is emitted for the step.
			propParam.addMessage("Release On Commit not allowed when locking is not selected");
			return;
		}

		// Start generating code for the open
		StringBuffer sbCode = aFUA.addCode("// Obj-Open-By-Handle\n");
		sbCode.append("ClipboardPage cpOpenResult = null;\n");
		sbCode.append("ClipboardPage cpLockInfo = null;\n");
		sbCode.append("boolean bDeletePageOnNoErrors = false;\n");
		sbCode.append("try {\n");
		sbCode.append("\tString sHandle = ").append(sEvalInsHandle).append(";\n");
		sbCode.append("\tString sLockInfoPageName = ").append(sLockInfoPageName).append(";\n");

		// Set up the Lock Info Page if present
		sbCode.append("\tif ((sLockInfoPageName != null) && (!sLockInfoPageName.equals(\"\"))) {\n");
		sbCode.append("\t\tcpLockInfo = tools.findPage(sLockInfoPageName);\n");
		sbCode.append("\t\tif (cpLockInfo == null) {\n");
		// The flag records that the page was missing on the first lookup, so the page from the
		// second findPage call is removed later if it stays empty.
		sbCode.append("\t\t\tbDeletePageOnNoErrors = true;\n");
		sbCode.append("\t\t\tcpLockInfo = tools.findPage(sLockInfoPageName, false);\n");
		sbCode.append("\t\t}\n");
		sbCode.append("\t}\n");
		// The second argument is always true, and the lock and release-on-commit flags are the
		// literals computed above.
		sbCode.append("\tcpOpenResult = tools.getDatabase().open(").append("sHandle, ").append("true, ").append(sLock).append(", ").append(
			sReleaseOnCommit).append(", cpLockInfo);\n");
		sbCode.append("\tif (cpOpenResult != null) { \n");
		sbCode.append("\t\tpega.setStepPage(").append(stepPageName).append(", cpOpenResult);\n");
		sbCode.append("\t\tmyStepPage = cpOpenResult;\n");
		// Example: LockInfoPage names an absent page, and the open succeeds without writing to it.
		// The page is then empty and flagged, so the generated code removes it again.
		sbCode.append("\t\tif ((cpLockInfo != null) && (cpLockInfo.isEmpty()) && (bDeletePageOnNoErrors))\n");
		sbCode.append("\t\t\tcpLockInfo.removeFromClipboard();\n");
		sbCode.append("\t} else {\n");
		// A null result fails the step with Database-Instance-NotFound and passes the handle
		// value.
		sbCode
				.append("\t\ttools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Database-Instance-NotFound\", sHandle);\n");
		sbCode.append("\t}\n");
		sbCode.append("} catch (DatabaseException dbEx) {\n");
		// A DatabaseException is only logged here, and the step status is not set in this branch.
		sbCode.append("\toLog.error(\"Error in Obj-Open-By-Handle\", dbEx);\n");
		sbCode.append("}\n");

	}

}
