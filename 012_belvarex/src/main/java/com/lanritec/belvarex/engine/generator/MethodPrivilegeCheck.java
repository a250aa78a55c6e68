/*
 * Generates Java that asks the authorization handle whether a privilege, named within a given
 * class, is held for the step page. PrivilegeName and PrivilegeClass are both translated as string
 * expressions, and their tertiary forms are spliced into the havePrivilege call. The emitted code
 * never propagates a failed check. Instead, a false answer or a PRSecurityException each adds a
 * fail-severity entry to the step status, with the exception's message included in the second
 * case.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * This class represents the step method Privilege-Check.
 *
 * Given a privilege name and a privilege class, check whether
 * we have that privilege.  If we do not have the privilege,
 * or the check fails, the step status is set to fail.
 *
 */
public class MethodPrivilegeCheck implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: MethodPrivilegeCheck.java,v 1.13 2006/04/26 21:10:18 dev3 Exp $");

  public MethodPrivilegeCheck()
  {
  }

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    ClipboardProperty privilegeNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PrivilegeName");
    String privilegeName = privilegeNameRef.getStringValue();
    // From here on, privilegeName holds the translated Java expression rather than the name typed
    // into the step.
    GeneratedCode privilegeNameCode = FUAJavaGenerateHelper.getStringForExpression(privilegeName, privilegeNameRef, aFUA, true);
    privilegeName = privilegeNameCode.getTertiary();
    ClipboardProperty privilegeClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PrivilegeClass");
    String privilegeClass = privilegeClassRef.getStringValue();
    // PrivilegeClass gets the same treatment, so both arguments can be literals or expressions.
    GeneratedCode privilegeClassCode = FUAJavaGenerateHelper.getStringForExpression(privilegeClass, privilegeClassRef, aFUA, true);
    privilegeClass = privilegeClassCode.getTertiary();
    aFUA.addCode("\tPRAuthorization  auth = tools.getAuthorizationHandle(); \n");
    aFUA.addCode("try { \n");
    // These two addCode calls build one condition, havePrivilege(tools, N, C, myStepPage), where N
    // and C are the translated expressions.
    aFUA.addCode("\tif (!auth.havePrivilege(tools, " + privilegeName + ", ");
    aFUA.addCode(privilegeClass + ", myStepPage)) \n");
    aFUA.addCode("\t\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Do not have privilege\", \"\");\n");
    aFUA.addCode("    } \n");
    aFUA.addCode("catch (PRSecurityException pre) {\n");
    aFUA.addCode("\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Failed to check privilege, \" + pre.getMessage(), \"\");\n");
    aFUA.addCode("} \n");
  }
}
