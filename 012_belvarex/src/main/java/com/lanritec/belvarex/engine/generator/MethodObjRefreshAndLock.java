package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodObjRefreshAndLock implements ExecuteStepMethod {
	
	public static final String COPYRIGHT = 
			"Copyright (c) 2005  Example Software Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: MethodObjRefreshAndLock.java,v 1.5 2006/04/26 21:10:25 devuser2 Exp $");
	
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{		
		// This method is not allowed with a repeating context.
		String		repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
		// A repeat type only adds a message; generation continues after it.
		if (repeatType != null)
		{
			ClipboardProperty cpMyActivity = aContext.mCurrentStepContext.mStepDefinition
				.getProperty("pyStepsActivityName");
			cpMyActivity.addMessage("MethodNotAllowedWithRepeat\tObj-Refresh-And-Lock");
		}
		
		// The step method generates a statement that defines and sets the
		// current step page. This page is immediately used within the step.
		// Therefore we must make sure that we start a new consolidated block.
		aContext.mMustEndConsolidatedBlock = true;
		
		// -- Build the code that references the step page.
		String[] 	stepNames = ActivityUtilityMethods.generateStepPageReference( aContext );
		String		stepPageName = stepNames[1];
		
		// These are the possible lock page values: "", {expression}, constant string.
		ClipboardProperty cpLockInfoPage =
			aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
		String sLockInfoPageValue = cpLockInfoPage.getStringValue();
		GeneratedCode gcLockInfoPageName = FUAJavaGenerateHelper.getStringForExpression(sLockInfoPageValue,
			cpLockInfoPage, aContext.mFUA,true);
		String sLockInfoPageName = gcLockInfoPageName.getTertiary();
		
		// Whether the lock is released on commit.
		ClipboardProperty cpBooleanValue =
			aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
		// Lock is not read for this method; the generated call always passes true for locking, so
		// the Lock check used by Obj-Open does not apply.
		String sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean(cpBooleanValue.getStringValue()));
		
		StringBuffer code = aContext.mFUA.addCode("// Generated Activity Method: Obj-Refresh-And-Lock\n");
		code.append("ClipboardPage cpOpenResult = null;\n");
		code.append("ClipboardPage cpLockInfo = null;\n");
		code.append("boolean bDeletePageOnNoErrors = false;\n");
		code.append("try {\n");
		// Only retrieve the lock info page if the name is not blank.
		code.append("\tString sLockInfoPageName = ").append(sLockInfoPageName).append(";\n");
		code.append("\tif ((sLockInfoPageName != null) && (!sLockInfoPageName.equals(\"\"))) {\n");
		code.append("\t\tcpLockInfo = tools.findPage(sLockInfoPageName);\n");
		code.append("\t\tif (cpLockInfo == null) {\n");
		// This marks a lock page that was created here, so it is removed if it stays empty after a
		// successful call.
		code.append("\t\t\tbDeletePageOnNoErrors = true;\n");
		code.append("\t\t\tcpLockInfo = tools.findPage(sLockInfoPageName, false);\n");
		code.append("\t\t}\n");
		code.append("\t}\n");
		
		// Now generate the actual open statement.
		code.append("\tcpOpenResult = tools.getDatabase().openIfStale(")
			.append("myStepPage, ")
			.append("true, ")
			.append("true, ")
			.append(sReleaseOnCommit).append(", cpLockInfo);\n");
	
		code.append("\tif (cpOpenResult != null) { \n");
		// The result may be the same page object that was passed in.
		code.append("\t\tif (cpOpenResult != myStepPage) {"); 
		// The fresher copy's content is copied into the step page, which stays the same page object.
		code.append("\t\t\tmyStepPage.replace(cpOpenResult);\n");
		code.append("\t\t}");
		code.append("\t\tpega.setStepPage(").append(stepPageName).append(", myStepPage);\n");
		code.append("\t\tif ((cpLockInfo != null) && (cpLockInfo.isEmpty()) && (bDeletePageOnNoErrors))\n");
		code.append("\t\t\tcpLockInfo.removeFromClipboard();\n");
		code.append("\t} else {\n");
		// The instance was not found.
		code.append("\t\ttools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Database-Instance-NotFound\", ")
			.append("((PegaDatabase)(tools.getDatabase())).generateKeyList(myStepPage));\n");
		code.append("\t}\n");
		code.append("} catch (DatabaseException dbEx) {\n");
		// Database errors are only logged; the step page keeps its earlier contents.
		code.append("\toLog.error(\"Error in Obj-Refresh-And-Lock\", dbEx);\n");
		code.append("}\n");
	}
}
