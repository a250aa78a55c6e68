/*
 * Emits code for a step that calls another collection from inside a collection. After edit-time
 * validation of required parameters, it hands the step's repeat type, definition, page classes and
 * CollectionName to generateCollectionCallforCollections. It then appends code that, when the
 * called collection set pzStopCollection to ALL on newParamsPage, copies ALL onto the current
 * parameter page and sets nextBlock to POST so the stop reaches the enclosing collection.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Generate code for Collection-CallCollection.
 */
public class MethodCollectionCallCollection implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String  VERSION   = ModuleVersion.register("$Id: MethodCollectionCallCollection.java 0 2019-10-10 14:59:02Z - $");

    /**
     * Interface to Calling Rule-Obj-Activity (Step Method) To execute a method call for this step
     */
    @Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
    {

        // A failed check returns before any code is generated, including the stop propagation
        // code.
        if (aContext.mFUA.isEditing())
        {
            if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            {
                return;
            }

        }

        // Get the Collection name
    	ClipboardPage methodParams = aContext.mCurrentStepContext.mStepNamedParm;
    	
        String collectionName = methodParams.getString("CollectionName");
        // The repeat type is passed through unchanged and may be null when the step has none.
        String repeatBlockTypeName = aContext.mCurrentStepContext.mRepeatTypeName;
        
        ClipboardPage stepDefinition = aContext.mCurrentStepContext.mStepDefinition;
        String currentStepPageClass = aContext.mCurrentStepContext.mStepPageClass;
        String primaryPageClass = aContext.mPrimaryPageClass; 
        
        // generate the call to the collection activity
        ActivityUtilityMethods.generateCollectionCallforCollections(aContext, aContext.mFUA, 
        		repeatBlockTypeName, stepDefinition, currentStepPageClass, primaryPageClass, collectionName);
        
        //Check for "ALL" received on newParamsPage for passing it up to collection block.      
        aContext.mFUA.addCode(" //if pzStopCollection == ALL pass it up through newParamsPage \n")
        			 .append("if(newParamsPage != null && \"ALL\".equals(newParamsPage.getString(\"pzStopCollection\"))){\n")
        			 .append("tools.getParameterPage().putString(\"pzStopCollection\", \"ALL\");\n")
        			 .append("nextBlock = \"POST\";\n")
        			 .append("}\n");
	}
}
