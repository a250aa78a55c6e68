/*
 * Generates code that deletes a database instance named by an instance-handle expression. The
 * delete or deferred-delete call receives lock and release-on-commit flags and an optional
 * lock-info page. Parameters are first turned into expression text, and the Lock/ReleaseOnCommit
 * pair is checked. Only then is one block of code appended through the StringBuffer that addCode
 * returns, inside a try whose DatabaseException handler only logs.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodObjDeleteByHandle implements ExecuteStepMethod
{
	private static final String VERSION = ModuleVersion.register("$Id: MethodObjDeleteByHandle.java 149042 2015-08-17 08:52:38Z DevUserThree $");

	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		// The consolidated-block flag set next is raised before any parameter check, so it stays
		// set even when the step returns early without code.
		Assembler aFUA = aContext.mFUA;

		// Require ending of Consolidated Block
		aContext.mMustEndConsolidatedBlock = true;

		// Get the Object Instance Handle
		ClipboardProperty propInsHandle = aContext.mCurrentStepContext.mStepNamedParm.getProperty("InstanceHandle");
		String sInsHandle = propInsHandle.getStringValue();
		CodeGenerator gcEvalInsHandle = aFUA.getStringForExpression(sInsHandle, propInsHandle, true, true);
		// The handle and the lock-info page name become expression text pasted into the generated
		// code, so both are evaluated at run time.
		String sEvalInsHandle = gcEvalInsHandle.getTertiary();

		// Get the Lock Info Page
		ClipboardProperty  propLockInfoPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
		String sLockInfoPageValue = propLockInfoPage.getStringValue();
		CodeGenerator gcLockInfoPageName = aFUA.getStringForExpression(sLockInfoPageValue, propLockInfoPage, true, true);
		String sLockInfoPageName = gcLockInfoPageName.getTertiary();

		// Lock - optional parameter
		ClipboardProperty propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
		// Lock and ReleaseOnCommit each become "true" or "false" and are pasted as boolean
		// literals into the delete call.
		final String sLock = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));

		// ReleaseOnCommit - optional parameter
		propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
		final String sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));
		// Releasing on commit needs a lock: if Lock is false and ReleaseOnCommit is true, a
		// message is reported on ReleaseOnCommit and nothing is emitted.
		if (sLock.equals("false") && sReleaseOnCommit.equals("true"))
		{
			propParam.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRelease On Commit Not Allowed");
			return;
		}

		// Immediate - optional parameter
		ClipboardProperty immediateRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Immediate");
		String immediate = immediateRef.getStringValue();
		immediate = (new Boolean(StringUtils.interpretBoolean(immediate))).toString();

		StringBuffer sbCode = aFUA.addCode("// Obj-Delete-By-Handle\n");
		sbCode.append("ClipboardPage cpLockInfo = null;\n");
		sbCode.append("boolean bDeletePageOnNoErrors = false;\n");
		sbCode.append("try {\n");
		sbCode.append("\tString sHandle = ").append(sEvalInsHandle).append(";\n");
		sbCode.append("\tString sLockInfoPageName = ").append(sLockInfoPageName).append(";\n");
		sbCode.append("\tsanityCheckHandle(sHandle);\n");
		// In the generated lookup, a null or blank page name leaves cpLockInfo null. Otherwise an
		// existing page is used, and when none is found, findPage is called again with false and
		// bDeletePageOnNoErrors is set.
		sbCode.append("\tif ((sLockInfoPageName != null) && (!sLockInfoPageName.equals(\"\"))) {\n");
		sbCode.append("\t\tcpLockInfo = tools.findPage(sLockInfoPageName);\n");
		sbCode.append("\t\tif (cpLockInfo == null) {\n");
		sbCode.append("\t\t\tbDeletePageOnNoErrors = true;\n");
		sbCode.append("\t\t\tcpLockInfo = tools.findPage(sLockInfoPageName, false);\n");
		sbCode.append("\t\t}\n");
		sbCode.append("\t}\n");

		// delete() call
		if ("true".equalsIgnoreCase(immediate))
		{
			// Example with Lock true and ReleaseOnCommit false:
			// tools.getDatabase().delete(sHandle, true, true, false, cpLockInfo);
			sbCode.append("tools.getDatabase().delete(").append("sHandle, ").append("true, ").append(sLock).append(", ").append(sReleaseOnCommit).append(", cpLockInfo);\n");
		}
		else
		{
			sbCode.append("tools.getDatabase().deleteDeferred(").append("sHandle, ").append("true, ").append(sLock).append(", ").append(sReleaseOnCommit).append(", cpLockInfo);\n");
		}
		// -- end of try/catch block
		sbCode.append("} catch (DatabaseException dbEx) {\n");
		sbCode.append("oLog.error(\"Error in Obj-Delete-By-Handle\", dbEx);\n");
		sbCode.append("}\n");
	}

}
