package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * MethodObjOpenByHandle.java is the class that generates the code for the Obj-Open-By-Handle
 * step method. This method opens an instance from the database by its instance handle
 * "InstanceHandle" and makes it the step page. The "LockInfoPage", "Lock" and
 * "ReleaseOnCommit" parameters control locking.
 */
public class MethodObjOpenByHandle  implements ExecuteStepMethod {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp." ;

	public static final String VERSION = 
			ModuleVersion.register("$Id: MethodObjOpenByHandle.java,v 1.22 2006/04/26 21:10:24 devuser2 Exp $");
	
	public void executeActivityMethod( ActivityAssemblerContext	aContext ) {
		FirstUseAssembler	aFUA = aContext.mFUA;
		// A repeat type only adds a message here; generation continues after it.
		String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
		
		// Deal with any repeating context.
		if (repeatType != null) {
			ClipboardProperty cpMyActivity = aContext.mCurrentStepContext.mStepDefinition
				.getProperty("pyStepsActivityName");
			cpMyActivity.addMessage("MethodNotAllowedWithRepeat\tObj-Open-By-Handle");
		}
		
		// The Obj-Open-By-Handle step method generates a statement that defines and sets the
		// current step page. This page is immediately used. Therefore we must make
		// sure that we start a new consolidated block.
		aContext.mMustEndConsolidatedBlock = true;
		
		// -- Build the code that references the step page.
		String[] 	stepNames = ActivityUtilityMethods.generateStepPageReference( aContext );
		// Only the step page name is needed, because the opened page replaces the step page
		// outright rather than filling a created one.
		String stepPageName = stepNames[1];
		
		// The value of this property is what we use to look up the database page.
		ClipboardProperty cpKeyValue =
			aContext.mCurrentStepContext.mStepNamedParm.getProperty( "InstanceHandle" );
		String sInsHandle = cpKeyValue.getStringValue();
		
		// An empty value and a quoted empty literal both count as missing.
		if (sInsHandle.length() == 0 || sInsHandle.equals("\"\"")){
			cpKeyValue.addMessage("The instance handle must be specified.");
			return;
		}

		GeneratedCode gc = FUAJavaGenerateHelper.getStringForExpression( sInsHandle,
			cpKeyValue, aFUA, true);
		// The handle may be an expression, so it is evaluated once into sHandle in the generated
		// code and reused for the open and the failure message.
		String sEvalInsHandle = gc.getTertiary();

		// These are the possible lock values: "", {expression}, constant string.
		ClipboardProperty cpLockInfoPage =
			aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
		String sLockInfoPageValue = cpLockInfoPage.getStringValue();
		GeneratedCode gcLockInfoPageName = FUAJavaGenerateHelper.getStringForExpression(sLockInfoPageValue,
			cpLockInfoPage, aFUA,true);
		String sLockInfoPageName = gcLockInfoPageName.getTertiary();
		
		ClipboardProperty cpBooleanValue =
			aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
		// Only "true" or "false" is produced, because the value is spliced straight into the
		// generated code.
		String sLock = String.valueOf(StringUtils.interpretBoolean(cpBooleanValue.toString()));

		cpBooleanValue = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
		String sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean(cpBooleanValue.toString()));
		
		// Verify inputs.
		if (sLock.equals("false") && sReleaseOnCommit.equals("true")) {
			// The message goes on ReleaseOnCommit, which cpBooleanValue now refers to.
			cpBooleanValue.addMessage("Release On Commit not allowed when locking is not selected");
			return;
		}
		
    
		StringBuffer code = aFUA.addCode("// Obj-Open-By-Handle\n");
		code.append("ClipboardPage cpOpenResult = null;\n");
		code.append("ClipboardPage cpLockInfo = null;\n");
		code.append("boolean bDeletePageOnNoErrors = false;\n");
		code.append("try {\n");
		code.append("\tString sHandle = ").append(sEvalInsHandle).append(";\n");
		code.append("\tString sLockInfoPageName = ").append(sLockInfoPageName).append(";\n");
		// Only retrieve the lock info page if the name is not blank.
		code.append("\tif ((sLockInfoPageName != null) && (!sLockInfoPageName.equals(\"\"))) {\n");
		code.append("\t\tcpLockInfo = tools.findPage(sLockInfoPageName);\n");
		code.append("\t\tif (cpLockInfo == null) {\n");
		// This marks a lock page that was created here, so it is removed later if it stays empty.
		code.append("\t\t\tbDeletePageOnNoErrors = true;\n");
		code.append("\t\t\tcpLockInfo = tools.findPage(sLockInfoPageName, false);\n");
		code.append("\t\t}\n");
		code.append("\t}\n");
		code.append("\tcpOpenResult = tools.getDatabase().open(")
			.append("sHandle, ")
			.append("true, ").append(sLock).append(", ").append(sReleaseOnCommit).append(", cpLockInfo);\n");
		code.append("\tif (cpOpenResult != null) { \n");
		// Make sure that the new page is set; the local variable might be different.
		code.append("\t\tpega.setStepPage(").append(stepPageName).append(", cpOpenResult);\n");
		code.append("\t\tmyStepPage = cpOpenResult;\n");
		code.append("\t\tif ((cpLockInfo != null) && (cpLockInfo.isEmpty()) && (bDeletePageOnNoErrors))\n");
		code.append("\t\t\tcpLockInfo.removeFromClipboard();\n");
		code.append("\t} else {\n");
		// The instance was not found.
		code.append("\t\ttools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Database-Instance-NotFound\", sHandle);\n");
		code.append("\t}\n");
		code.append("} catch (DatabaseException dbEx) {\n");
		code.append("\toLog.error(\"Error in Obj-Open-By-Handle\", dbEx);\n");
		code.append("}\n");
	}
}
