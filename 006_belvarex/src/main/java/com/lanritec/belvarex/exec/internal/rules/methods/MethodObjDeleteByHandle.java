/*
 * Generates the Java source for a step that deletes a database instance named by a handle
 * expression, optionally with lock information. executeActivityMethod reads the step's named
 * parameters and turns the handle and lock-info page name into Java expressions through the
 * assembler. It reduces Lock, ReleaseOnCommit and Immediate to the literal text true or false. It
 * then appends one block that resolves the lock-info page and calls either delete or
 * deleteDeferred on the database, logging any DatabaseException instead of letting it propagate.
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
    public static final String COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodObjDeleteByHandle.java 0 2019-10-10 14:59:02Z - $");

    /**
     * Method execution body. 
     * 
     * @param aContext	 		ActivityAssemblerContext object - helps in maintaining assembler states, exception handlers and 
     * 							other step information
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;
        // The flag is raised before any check, so it stays set even when the step returns early
        // below without emitting code.
        aContext.mMustEndConsolidatedBlock = true;

        ClipboardProperty propParam = null;
        
        // Get values for Instance Handle and Lock Info parameters
        ClipboardProperty propInsHandle = aContext.mCurrentStepContext.mStepNamedParm.getProperty("InstanceHandle");	
        String sInsHandle = propInsHandle.getStringValue();
        CodeGenerator gcEvalInsHandle = aFUA.getStringForExpression(sInsHandle, propInsHandle, true, true);
        String sEvalInsHandle =	gcEvalInsHandle.getTertiary();			// Converts sInsHandle from $ syntax to java expression
        
        ClipboardProperty propLockInfoPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");	
        String sLockInfoPageValue = propLockInfoPage.getStringValue();
        CodeGenerator gcLockInfoPageName = aFUA.getStringForExpression(sLockInfoPageValue, propLockInfoPage, true, true);
        String sLockInfoPageName =	gcLockInfoPageName.getTertiary();			// Converts sLockInfoPageValue from $ syntax to java expression

        // Retrieve lock expression
        propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
        // interpretBoolean reduces the raw parameter text to a boolean, and String.valueOf turns
        // that into the literal "true" or "false". That text is later spliced straight into the
        // generated call as a Java boolean argument.
        String sLock = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));

        // Retrieve ReleaseOnCommit expression. 
        propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
        String sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));
        
        // Release on commit needs a lock. With Lock false and ReleaseOnCommit true, the parameter
        // gets an error message and no Java is emitted for this step.
        if (sLock.equals("false") && sReleaseOnCommit.equals("true"))
        {
        	propParam.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRelease On Commit Not Allowed");		
        	return;
        }	
 
        // Get value for Immediate parameter.
        ClipboardProperty immediateRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Immediate");	
        // convert the property value into 'true' or 'false'
        String immediate = immediateRef.getStringValue();
        immediate = (new Boolean(StringUtils.interpretBoolean(immediate))).toString();
        
        // The returned StringBuffer is appended to directly for the rest of the step, so every
        // following piece of generated source goes after this marker.
        StringBuffer sbCode = aFUA.addCode("// Obj-Delete-By-Handle\n");
        // cpLockInfo is declared outside the try so that it stays null when no lock-info page name
        // is given; the delete call receives it either way.
        sbCode.append("ClipboardPage cpLockInfo = null;\n");
        sbCode.append("boolean bDeletePageOnNoErrors = false;\n");
        sbCode.append("try {\n");

        sbCode.append("\tString sHandle = ").append(sEvalInsHandle).append(";\n");
        sbCode.append("\tString sLockInfoPageName = ").append(sLockInfoPageName).append(";\n");
        // A null or empty evaluated name skips the page lookup entirely. When a name is given but
        // findPage returns null, the generated code records that in bDeletePageOnNoErrors and
        // calls the two-argument findPage with false.
        sbCode.append("\tif ((sLockInfoPageName != null) && (!sLockInfoPageName.equals(\"\"))) {\n");
        sbCode.append("\t\tcpLockInfo = tools.findPage(sLockInfoPageName);\n");
        sbCode.append("\t\tif (cpLockInfo == null) {\n");
        sbCode.append("\t\t\tbDeletePageOnNoErrors = true;\n");
        sbCode.append("\t\t\tcpLockInfo = tools.findPage(sLockInfoPageName, false);\n");
        sbCode.append("\t\t}\n");
        sbCode.append("\t}\n");
        
        // Example: with Immediate interpreted as true, Lock true and ReleaseOnCommit false, the
        // emitted line is tools.getDatabase().delete(sHandle, true, true, false, cpLockInfo);
        // otherwise deleteDeferred gets the same five arguments.
        if ("true".equalsIgnoreCase(immediate))
            sbCode.append("tools.getDatabase().delete(").append("sHandle, ").append("true, ").append(sLock).append(", ").append(sReleaseOnCommit).append(", cpLockInfo" + ");\n");
        else
            sbCode.append("tools.getDatabase().deleteDeferred(").append("sHandle, ").append("true, ").append(sLock).append(", ").append(sReleaseOnCommit).append(", cpLockInfo" + ");\n");

        sbCode.append("} catch (DatabaseException dbEx) {\n");
        sbCode.append("oLog.error(\"Error in Obj-Delete-By-Handle\", dbEx);\n");
        sbCode.append("}\n");
    }
}
