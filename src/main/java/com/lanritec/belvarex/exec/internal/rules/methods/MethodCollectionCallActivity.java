/*
 * Emits code for a step that calls an activity for a collection. While editing it checks required
 * parameters and, when ActivityName compiles to a non-empty literal, validates the
 * Rule-Obj-Activity keyed by that name and records the reference. Body generation is then
 * delegated to appendActivityStepBodyForCollections, with all three flags false and parameter
 * handling deferred to the step definition.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Generate code for Collection-CallActivity.
 */
public class MethodCollectionCallActivity implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String  VERSION   = ModuleVersion.register("$Id: MethodCollectionCallActivity.java 0 2019-10-10 14:59:02Z - $");

    /**
     * Interface to Calling Rule-Obj-Activity (Step Method) To execute a method call for this step
     */
    @Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
    {

        // Validation runs only while editing, and a failure returns before any body code is
        // generated.
        if (aContext.mFUA.isEditing())
        {
            if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            {
                return;
            }

        }

        // Get the Activity name
    	ClipboardPage methodParams = aContext.mCurrentStepContext.mStepNamedParm;
    	
        String activityName = methodParams.getString("ActivityName");

        // Validation
        if ((isLiteral(activityName, aContext)) && (aContext.mFUA.isEditing()) && (activityName.length() > 0))
        {
            StringMap instancekeys = new HashStringMap();
            instancekeys.putString("pxObjClass", "Rule-Obj-Activity");
            instancekeys.putString("pyActivityName", activityName);
            
            // The referenced activity is identified by the keys pxObjClass and pyActivityName, and
            // any problem is reported against the ActivityName property.
            ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, 
            		methodParams.getProperty( "ActivityName" ), activityName);
            
        }
        
        ActivityUtilityMethods.appendActivityStepBodyForCollections(
        		aContext,
        		aContext.mFUA,
        		aContext.mCurrentStepContext.mStepDefinition,
        		aContext.mCurrentStepContext.mStepPageClass,
        		aContext.mPrimaryPageClass, 
        		activityName, 
        		false,
        		false,
        		false, 
        		ActivityUtilityMethods.ParameterPageMode.DEFER_TO_STEP_DEF);
	}
	 
	/**
	 * Compiles the name as an expression and treats it as a literal only when the generated Java
	 * starts with a double quote; any other generated form counts as a property reference, so no
	 * reference validation is done.
	 */
	boolean isLiteral(String aActivityName, ActivityAssemblerContext aContext){
		// Determine whether the activity name expression is a literal value or a property reference
	    boolean result = false;
	    ClipboardProperty actRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ActivityName");
	    CodeGenerator genCodeRight = aContext.mFUA.getStringForExpression(aActivityName, actRef, false);
	    String actExpression = genCodeRight.getTertiary();
	    result = actExpression.startsWith("\"");
	    return result;
	}
	}
