/*
 * Emits Java that checks at run time whether the current user holds a named privilege for a class,
 * and marks the step as failed if not. Both parameters are first translated from expressions into
 * Java text. While editing, quoted literal values are also looked up as rules, and the outcome of
 * the class lookup feeds the privilege lookup. The emitted block calls havePrivilege on the
 * authorization handle and turns either a false result or a PRSecurityException into a
 * SEVERITY_FAIL step status.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Method handler that generates the privilege check of an activity step
 */
public class MethodPrivilegeCheck implements ExecuteStepMethod
{

    @SuppressWarnings("hiding")
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

    @SuppressWarnings("hiding")
    public static final String VERSION = ModuleVersion
    .register("$Id: MethodPrivilegeCheck.java 0 2019-10-10 14:59:02Z - $");

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext)
     */
    @Override
    @SuppressWarnings("deprecation")
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;

        // While editing, a missing required parameter ends the step before any check code is
        // emitted.
        if ( aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName) )
        {
            return;
        }

        // Get the property name and the class for the privilege
        ClipboardProperty privilegeNameRef =
        aContext.mCurrentStepContext.mStepNamedParm.getProperty("PrivilegeName");
        String privilegeName = privilegeNameRef.getStringValue();
        ClipboardProperty privilegeClassRef =
        aContext.mCurrentStepContext.mStepNamedParm.getProperty("PrivilegeClass");
        String privilegeClass = privilegeClassRef.getStringValue();

        // Translate the expressions into quoted strings
        CodeGenerator privilegeNameCode = aFUA.getStringForExpression(privilegeName, privilegeNameRef, true, true);
        privilegeName = privilegeNameCode.getTertiary();
        CodeGenerator privilegeClassCode = aFUA.getStringForExpression(privilegeClass, privilegeClassRef, true, true);
        privilegeClass = privilegeClassCode.getTertiary();

        if ( aContext.mFUA.isEditing() )
        {
            // Computed ahead of the check below so the privilege lookup can reuse it when the
            // class proves valid.
            String privilegeClassName = StringUtils.unquote(privilegeClass);
            boolean validPrivilegeClassName = false;
            // Validate the reference on privilege class and update referencing rules
            if ( (privilegeClass.length() > 0) && !privilegeClass.equals("\"\"") && privilegeClass.startsWith("\"")
            && privilegeClass.endsWith("\"") )
            {
                StringMap instancekeys = new HashStringMap();
                instancekeys.putString("pxObjClass", "Rule-Obj-Class");
                instancekeys.putString("pyClassName", privilegeClassName);
                validPrivilegeClassName = ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, privilegeClassRef, privilegeClassName );
            }

            if ( (privilegeName.length() > 0) && !privilegeName.equals("\"\"") && privilegeName.startsWith("\"")
            && privilegeName.endsWith("\"") )
            {
                String rawPrivilegeName = StringUtils.unquote(privilegeName);
                StringMap instancekeys = new HashStringMap();
                instancekeys.putString("pxObjClass",
                "Rule-Access-Privilege");
                instancekeys.putString("pyPrivilegeName", rawPrivilegeName);
                // The class narrows the privilege lookup only when its own lookup succeeded, so an
                // unknown or computed class leaves the privilege matched by name alone.
                if ( validPrivilegeClassName )
                {
                    // Include the class name also if we have a valid one
                    instancekeys.putString("pyClassName", privilegeClassName);
                }
                ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, privilegeNameRef, rawPrivilegeName );
            }
        }

        // Generate the privilege check code
        aFUA.addCode("\tPRAuthorization  auth = tools.getAuthorizationHandle(); \n");
        aFUA.addCode("try { \n");
        aFUA.addCode("\tif (!auth.havePrivilege(tools, " + privilegeName + ", ");
        aFUA.addCode(privilegeClass + ", myStepPage)) \n");
        // A false result throws nothing; it adds a failing status with a fixed message, and
        // execution continues past the block.
        aFUA.addCode("\t\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Do not have privilege\", \"\");\n");
        aFUA.addCode("    } \n");
        // A security exception raised by the check is reported as a failing status carrying its
        // message instead of propagating.
        aFUA.addCode("catch (PRSecurityException pre) {\n");
        aFUA.addCode("\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Failed to check privilege, \" + pre.getMessage(), \"\");\n");
        aFUA.addCode("} \n");
    }

}
