/*
 * Emits Java source for a step that fails unless the current session holds a given privilege. The
 * PrivilegeName and PrivilegeClass parameters are each translated into Java string expressions.
 * While editing, any of them that is a non-empty quoted literal is also recorded as a referenced
 * rule, with the class handled first so that its result can decide the privilege key. The
 * generated code asks the authorization handle for havePrivilege with the name, class and step
 * page. It records a failing step status when that check returns false or throws a security
 * exception.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Method to check to see if the current user session has a particular privilege
 * 
 *
 */
public class MethodPrivilegeCheck implements ExecuteStepMethod
{

	/**
	 * Standard copyright property.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";

	/**
	 * Standard version property.
	 */
	public static final String VERSION   = ModuleVersion.register("$Id: MethodPrivilegeCheck.java,v 1.16 2006/12/14 23:47:11 devuser Exp $");

	/** Constructor */
	public MethodPrivilegeCheck()
	{
		super();
	}

	/**
	 * Method actually generates the Java code needed to implement the Privilege Check activity
	 * step method.
	 * @param aContext object containing all information about the activity.
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		FirstUseAssembler aFUA = aContext.mFUA;

		// Short-circuit guard: outside editing the step is always generated, while during editing
		// the required-parameter check must pass first.
		if (aContext.mFUA.isEditing () != true || ActivityUtilityMethods.validateRequiredMethodParameters (aContext, aContext.mCurrentStepContext.mStepMethodName)==true)
		{
			ClipboardProperty privilegeNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PrivilegeName");
			String privilegeName = privilegeNameRef.getStringValue();

			ClipboardProperty privilegeClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PrivilegeClass");
			String privilegeClass = (privilegeClassRef.getStringValue());

			GeneratedCode privilegeNameCode = FUAJavaGenerateHelper.getStringForExpression(privilegeName, privilegeNameRef, aFUA, true);
			// From here on the variable holds the translated Java text, which is pasted unchanged
			// into the generated havePrivilege call.
			privilegeName = privilegeNameCode.getTertiary();

			GeneratedCode privilegeClassCode = FUAJavaGenerateHelper.getStringForExpression(privilegeClass, privilegeClassRef, aFUA, true);
			privilegeClass = privilegeClassCode.getTertiary();


			if (aContext.mFUA.isEditing())
			{
				String privilegeClassName = StringUtils.unquote(privilegeClass);
				boolean validPrivilegeClassName = false;
				// Only a quoted literal other than the empty "" can be looked up at edit time; for
				// "MyClass" the lookup uses MyClass, and computed expressions are skipped.
				if (   (privilegeClass.length() > 0)
									   && (!(privilegeClass.equals("\"\"")))
									   && (privilegeClass.startsWith("\""))
									   && (privilegeClass.endsWith("\"")))
				{
					StringMap instancekeys = new HashStringMap();
					instancekeys.putString ("pxObjClass","Rule-Obj-Class");
					instancekeys.putString ("pyClassName",privilegeClassName);
					validPrivilegeClassName = ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, privilegeClassRef, privilegeClassName );
				}

				if (   (privilegeName.length() > 0)
									   && (!(privilegeName.equals("\"\"")))
									   && (privilegeName.startsWith("\""))
									   && (privilegeName.endsWith("\"")))
				{
					String rawPrivilegeName = StringUtils.unquote(privilegeName);
					StringMap instancekeys = new HashStringMap();
					instancekeys.putString ("pxObjClass","Rule-Access-Privilege");
					instancekeys.putString ("pyPrivilegeName",rawPrivilegeName);
					// The class name joins the privilege lookup keys only when the class reference
					// itself validated.
					if (validPrivilegeClassName)
					{
						instancekeys.putString ("pyClassName",privilegeClassName);
					}
					ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, privilegeNameRef, rawPrivilegeName );
				}
			}

			aFUA.addCode("\tPRAuthorization  auth = tools.getAuthorizationHandle(); \n");
			aFUA.addCode("try { \n");
			// Name and class are spliced in exactly as translated, with no extra quoting added
			// here.
			aFUA.addCode("\tif (!auth.havePrivilege(tools, ").append(privilegeName).append(", ");
			aFUA.addCode(privilegeClass).append(", myStepPage)) \n");
			aFUA.addCode("\t\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Do not have privilege\", \"\");\n");
			aFUA.addCode("    } \n");
			// A security exception becomes a failing step status carrying its message instead of
			// escaping the generated step.
			aFUA.addCode("catch (PRSecurityException pre) {\n");
			aFUA.addCode("\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Failed to check privilege, \" + pre.getMessage(), \"\");\n");
			aFUA.addCode("} \n");
		}
	}
}
