/*
 * Emits Java source for a step that queues an activity to run asynchronously.
 * executeActivityMethod first validates required parameters while editing and flags a repeat type,
 * then reads the target activity definition. It then appends code in a fixed order: resolve or
 * create myStepPage, declare activityName and activityClass, build activityKeys, fill
 * parameterPageForActivity, call queueActivityForAsynchronousExecution with or without a pool id,
 * and log the outcome. Each generated fragment uses local names declared by the fragments before
 * it (myStepPage, activityName, activityClass, activityKeys, parameterPageForActivity,
 * activityQueued), so the addCode calls cannot be reordered or skipped independently.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Generate code for adding an asynchronous method call step into the flow.
 * 
 */
public class MethodCallAsyncActivity implements ExecuteStepMethod
{
    public static final String COPYRIGHT     = "Copyright (c) 2013  Example Corp.";
    public static final String  VERSION       = ModuleVersion.register("$Id: MethodCallAsyncActivity.java 0 2019-10-10 14:59:02Z - $");

    /**
     * Named step parameter that holds the activity reference; getActivityClass takes the text
     * before its first dot as the class, and addActivityParameters excludes it from the activity
     * inputs.
     */
    public static final String ACTIVITY_NAME = "Activity"; 
    
    /**
     * Named step parameter that holds an expression for the pool id; a blank value selects the
     * queue call without a pool id.
     */
    public static final String POOL_ID = "PoolID"; 
    
    /**
     * Excluded, together with PoolID and Activity, from the step values that addActivityParameters
     * passes to the queued activity.
     */
    private static final String PY_TEMP_PLACE_HOLDER = "pyTempPlaceHolder"; 
    

    /**
     * Interface to Calling Rule-Obj-Activity (Step Method) To execute a method call for this step
     */
    @Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        // required parameters are validated only while editing
        if (aContext.mFUA.isEditing())
        {
            // A failed check returns before any code is appended, so the step produces no
            // generated code at all.
            if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            {
                return;
            }

        }
        
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;


        // Any non-null repeat type only attaches a message to the step; generation continues
        // below.
        if (repeatType != null)
        {
            ClipboardPage stepDefPg = aContext.mCurrentStepContext.mStepDefinition;
            ClipboardProperty labelProperty = stepDefPg.getProperty("pyStepsActivityName");
            labelProperty.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRepeat Type Not Allowed");
        }
        
        
        // activity to execute asynchronously
        ClipboardPage asyncActivityToExecute = getActivityDefinition(aContext);

        // With no definition nothing at all is appended for this step, so none of the generated
        // locals below exist.
        if (asyncActivityToExecute == null) return;
            
        
        // primary page for activity (current step page)
        aContext.mFUA.addCode("\n// Primary page for activity (current step page)\n"); 
        
        // When the step names a page, the generated code resolves it only if myStepPage is still
        // null at run time.
        if (aContext.mCurrentStepContext.mStepPageName != null && !aContext.mCurrentStepContext.mStepPageName.trim().isEmpty())
        {
            aContext.mFUA.addCode("if (myStepPage == null) {\n" );
            ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
            aContext.mFUA.addCode( "}\n");       
        }
        else
        {
            // Without a step page name the generated code creates a page of the step page class,
            // then requires pxObjClass; an empty or blank value logs, records a failed step status
            // and returns false, so nothing is queued.
            aContext.mFUA.addCode("if (myStepPage == null) {\n" );
            aContext.mFUA.addCode(String.format("myStepPage = tools.createPage(%s, \"\");\n", StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)));
            aContext.mFUA.addCode("}\n" );
            String sInstanceClassCodeStr = StringUtils.quote("pxObjClass");
            aContext.mFUA.addCode(String.format( "if (myStepPage.getString(%s) == null || myStepPage.getString(%s).trim().length() == 0) {\n", sInstanceClassCodeStr, sInstanceClassCodeStr));
            String errMsg = String.format(
            		"Value for property '%s' not present in step page. Activity '%s' not queued for asynchronous execution.", "pxObjClass", asyncActivityToExecute.getString("pyActivityName"));
            aContext.mFUA.addCode(String.format("oLog.error(%s);\n", StringUtils.quote(errMsg)));
            aContext.mFUA.addCode(String.format(
            		"tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, %s, null);\n", 
            		StringUtils.quote(errMsg)));
            aContext.mFUA.addCode("return false;\n");
            aContext.mFUA.addCode("}\n");
        }
       
        
        // activity name
        String actName = asyncActivityToExecute.getString("pyActivityName");
        aContext.mFUA.addCode("\n// Activity name\n" );
        // The activity name read from the definition becomes a string literal in the generated
        // code.
        aContext.mFUA.addCode(String.format("String activityName = \"%s\";\n", actName));
        
        
        //activity class
        aContext.mFUA.addCode("\n// Activity class\n" );
        // For an Activity parameter of "MyClass.DoWork" this yields "MyClass"; with no dot it is
        // null and the else branch derives the class from the step page class.
        String actClass = getActivityClass(aContext);
        if (actClass != null && !actClass.isEmpty())
        { 
        	 aContext.mFUA.addCode(String.format("String activityClass = \"%s\";\n", actClass));
        }
        else
        {
        	// Either branch leaves an activityClass variable in the generated code, which
        	// activityKeys and the log messages rely on.
        	aContext.mFUA.addCode(ActivityUtilityMethods.
        			generateDefaultClassName("activityClass", aContext.mCurrentStepContext.mStepPageClass).toString());
        }
        
        //keys for activity 
        aContext.mFUA.addCode("\n// Keys to find activity\n" );
        // The two keys pyActivityName and pyClassName identify the activity that the queue call
        // looks up.
        aContext.mFUA.addCode("StringMap activityKeys = new HashStringMap();\n");
        aContext.mFUA.addCode(String.format("activityKeys.putString(%s, activityName);\n", StringUtils.quote("pyActivityName")));
        aContext.mFUA.addCode(String.format("activityKeys.putString(%s, activityClass);\n", StringUtils.quote("pyClassName")));
        
        //parameters to activity
        aContext.mFUA.addCode("\n// Input parameters for activity\n" );
        aContext.mFUA.addCode("ParameterPage parameterPageForActivity = new ParameterPage();\n");
        // Appends one putString line per resolved parameter onto parameterPageForActivity, which
        // must already be declared above.
        addActivityParameters(aContext, asyncActivityToExecute);
        
        //get the name of the property that hold the pool id
    	ClipboardProperty poolIDRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty(POOL_ID);
        // Surrounding blanks are trimmed, so a value of only spaces counts as empty and becomes
        // null.
        String poolIDExpr = poolIDRef.getStringValue().trim();
        String poolIDCode = null; 
        if (poolIDExpr.equals("")){
        	poolIDExpr = null;
        }
        
        //generate the code for the named property that holds the pool id
        if (poolIDExpr!=null){
	        // The pool id expression is compiled to Java; if addErrorMessages reports errors, only
	        // a comment is emitted and poolIDCode stays null, so the call without a pool id is
	        // generated.
	        CodeGenerator poolIDCodeGen = aContext.mFUA.getStringForExpression(poolIDExpr, poolIDRef, true);
        	if (!aContext.mFUA.addErrorMessages(poolIDRef, poolIDCodeGen))
        	{	
        		poolIDCode = poolIDCodeGen.getTertiary();
        	}
        	else
        	{
        		aContext.mFUA.addCode("// Error : Invalid value entered for input PoolID.");
        	}
        }
        
        // The %s placeholder receives the compiled pool id expression.
        String codeFormatStrWithPoolID = "activityQueued = pega.queueActivityForAsynchronousExecution(activityKeys, myStepPage, parameterPageForActivity, %s);\n";
        String codeFormatStrWithoutPoolID = "activityQueued = pega.queueActivityForAsynchronousExecution(activityKeys, myStepPage, parameterPageForActivity);\n";
        
        // code to queue activity
        aContext.mFUA.addCode(String.format("\n// Queueing activity '%s' for asynchronous execution\n", actName));
        // Declared before the call because logActivityQueueMessage reads activityQueued
        // afterwards.
        aContext.mFUA.addCode("boolean activityQueued = false;\n");
        if (poolIDCode!=null){
        	aContext.mFUA.addCode(String.format(codeFormatStrWithPoolID,poolIDCode));
        }
        else{
        	aContext.mFUA.addCode(codeFormatStrWithoutPoolID);
        }
        logActivityQueueMessage(aContext);
    }
    
    /**
     * Reads the step's named parameter values except PoolID, the placeholder and Activity, then
     * matches them against the target activity's pyParameters, using the step's pyStepsCallParams
     * page and the qualifier "Activity"; each resulting name and code pair becomes one putString
     * line in the generated code.
     */
    private void addActivityParameters(ActivityAssemblerContext aContext, ClipboardPage asyncActivity)
    {
		String qualifier = "Activity";
		ParameterPage inputPP = new ActivityParameterValuesReader(aContext.mFUA, 
																  ImmutableSet.of("PoolID",
																	  			  PY_TEMP_PLACE_HOLDER,
																	  			  ACTIVITY_NAME)).
																			  		readValues(aContext.mCurrentStepContext.mStepNamedParm);
		new ActivityParametersReader(getAsyncCallParams(aContext), qualifier)
								    .readParameters(asyncActivity.getProperty(
														"pyParameters"), 
														inputPP::getString).
														forEach((k,v) -> aContext.mFUA.addCode(
																			"parameterPageForActivity.putString(\""+k+"\", " + v + ");\n"));
		aContext.mFUA.addCode( "\n");
    }
    
    private ClipboardPage getAsyncCallParams(ActivityAssemblerContext aContext)
    {
    	return aContext.mCurrentStepContext.mStepDefinition.getPage(
    			"pyStepsCallParams");
    }
    
    /**
     * On success only a debug line is written; on failure an error is logged and a failed step
     * status added, but the generated code does not return false here.
     */
    private void logActivityQueueMessage(ActivityAssemblerContext aContext)
    {
    	aContext.mFUA.addCode("if (activityQueued) {\n");
    	aContext.mFUA.addCode("if (oLog.isDebugEnabled()) { oLog.debug(\"Queueing of activity '\" + activityName + \"' of class '\" + activityClass + \"' for asychronous execution successful.\"); }\n");
    	aContext.mFUA.addCode("} else { oLog.error(\"Queueing of activity '\" + activityName + \"' of class '\" + activityClass + \"' for asychronous execution failed.\");\n");
    	aContext.mFUA.addCode("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Queueing of activity failed\", activityName);\n");
    	aContext.mFUA.addCode("}\n");
    }
    
    /**
     * The definition is looked up from the Activity named parameter; a null result makes
     * executeActivityMethod emit nothing.
     */
    private ClipboardPage getActivityDefinition(ActivityAssemblerContext aContext)
    {
    	return new ActivityDefinitionReader(aContext).
    			readDefinition(aContext.mCurrentStepContext.
    					mStepNamedParm.getProperty(ACTIVITY_NAME));
    }
    
    /**
     * Returns the trimmed text before the first dot, for example " Work-Order .Process" gives
     * "Work-Order", and null when there is no dot.
     */
    private String getActivityClass(ActivityAssemblerContext aContext)
    {    	
    	String actClass = null;
    	ClipboardProperty inputActivityProperty = aContext.mCurrentStepContext.mStepNamedParm.getProperty(ACTIVITY_NAME);
        String inputActivityRef = inputActivityProperty.getStringValue();
        if (inputActivityRef.indexOf('.')>= 0) {
            actClass = inputActivityRef.substring(0, inputActivityRef.indexOf('.')).trim();
        }
        return actClass;
    }    
}
