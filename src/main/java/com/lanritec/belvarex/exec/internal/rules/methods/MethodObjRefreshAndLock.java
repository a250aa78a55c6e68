/*
 * Generates the Java source for an Obj-Refresh-And-Lock step. The step page is reopened from the
 * database through openIfStale, which takes the release-on-commit flag and an optional
 * lock-information page. A fresher copy returned by the call is copied into the step page, which
 * is then registered again. A lock-information page that was only obtained on the second lookup
 * and is still empty gets removed. When nothing comes back, the step status is set to failure with
 * the page's key list. The method also ends any consolidated block and flags a repeat on this step
 * as not allowed.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.exec.internal.rules.FUAActivityMethodStepHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodObjRefreshAndLock implements ExecuteStepMethod
	{

    public final static String COPYRIGHT = 
				  "Copyright (c) 2005  Pegasystems Inc.";
	public final static String VERSION = 
				  ModuleVersion.register("$Id: MethodObjRefreshAndLock.java 0 2019-10-10 14:59:02Z - $");
	/*
	 * @see com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext)
	 */
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
		if (repeatType != null)
		{
      aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tObj-Refresh-And-Lock"); 
		}
    // The emitted code replaces myStepPage's content, so any consolidated block of earlier steps
    // must end before it.
    aContext.mMustEndConsolidatedBlock = true;
		// fetch the properties for this method step
    FUAActivityMethodStepHelper.checkAndFlagParameterizedDPStepPageNames(aContext);

    // Element 1 of the returned array is the page-name text later spliced into pega.setStepPage.
    String sStepPageName[] = ActivityUtilityMethods.generateStepPageReference(aContext);
    String myPageName = sStepPageName[1];

    ClipboardProperty   propLockInfoPage;
    propLockInfoPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
    String sLockInfoPageValue = propLockInfoPage.getStringValue();	

    CodeGenerator gcLockInfoPageName = aContext.mFUA.getStringForExpression(sLockInfoPageValue, propLockInfoPage, true, true );
    String sLockInfoPageName = gcLockInfoPageName.getTertiary(); 
    

    ClipboardProperty   propParam;
    propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
    // String.valueOf over interpretBoolean yields only "true" or "false", which is spliced as a
    // literal into the openIfStale call.
    String sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean( propParam.getStringValue() ));


    // addCode returns a StringBuffer, and every following append extends that same emitted code.
    StringBuffer sbCode = aContext.mFUA.addCode("// Generated Activity Method: Obj-Refresh-And-Lock\n")
	    .append("ClipboardPage cpOpenResult = null;\n")
	    .append("ClipboardPage cpLockInfo = null;\n")
            .append("boolean bDeletePageOnNoErrors = false;\n");		    


    sbCode.append("try {\n");
    sbCode.append("\tString sLockInfoPageName = ").append( sLockInfoPageName ).append( ";\n");

    // A null or empty lock-info page name skips both lookups, so openIfStale receives a null
    // cpLockInfo.
    sbCode.append("\tif ((sLockInfoPageName != null) && (!sLockInfoPageName.equals(\"\"))) {\n");

    sbCode.append("\t\tcpLockInfo = tools.findPage(sLockInfoPageName);\n");
    
    // When the first lookup finds nothing, the page is fetched again with findPage(name, false)
    // and flagged. The flag lets a page that was not there before be removed later if it is still
    // empty.
    sbCode.append("\t\tif (cpLockInfo == null) {\n");
    sbCode.append("\t\t\tbDeletePageOnNoErrors = true;\n");
    sbCode.append("\t\t\tcpLockInfo = tools.findPage(sLockInfoPageName, false);\n");
    sbCode.append("\t\t}\n");

    sbCode.append("\t}\n");


		sbCode.append("\tcpOpenResult = tools.getDatabase().openIfStale(").append("myStepPage, ")
									.append("true, ").append("true, ")
        						.append(sReleaseOnCommit).append(", cpLockInfo);\n");

		// A non-null result means the instance was opened; null falls through to the failure
		// status in the else branch.
		sbCode.append("\tif (cpOpenResult != null) { \n");
	  // The identity comparison skips the copy when openIfStale handed back the step page object
	  // itself.
	  sbCode.append("\t\tif (cpOpenResult != myStepPage) {");
		// The fresher copy's content is copied into the step page, which stays the same page object.
		sbCode.append("\t\t\tmyStepPage.replace(cpOpenResult);\n");
    sbCode.append("\t\t}");

    // The step page is registered again under its name after its content may have been replaced.
    sbCode.append("\t\tpega.setStepPage(").append(myPageName).append(", myStepPage);\n");

    // All three conditions must hold: the page exists, it is still empty after the open, and it
    // was obtained only on the second lookup. A pre-existing lock-info page is never removed here.
    sbCode.append("\t\tif ((cpLockInfo != null) && (cpLockInfo.isEmpty()) && (bDeletePageOnNoErrors))\n");
    sbCode.append("\t\t\tcpLockInfo.removeFromClipboard();\n");

		sbCode.append("\t} else {\n");
    // A missing instance is reported through the step status with severity fail and the page's key
    // list, not by throwing.
    sbCode.append("\t\ttools.getStepStatus().set(ProcessingStatus.SEVERITY_FAIL, \"Database-Instance-NotFound\", ")
						  .append("((PegaDatabase)(tools.getDatabase())).generateKeyList(myStepPage));\n").append("\t}\n");
		// Only DatabaseException is caught and logged; the generated step then continues.
		sbCode.append("} catch (DatabaseException dbEx) {\n");
		sbCode.append("\toLog.error(\"Error in Obj-Refresh-And-Lock\", dbEx);\n").append("}\n");

	}

}
