/*
 * Emits the code for a step that sets Property/Value parameter pairs by handing the parameter
 * names Property and Value to the shared doPropertiesSet helper, with both of its flags true. In
 * editing mode the required-parameter check runs first, and a failed check returns before any code
 * is emitted.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * PropertySetSpecial method: sets the Property/Value parameter pairs on the step page.
 */
public class MethodPropertySetSpecial implements ExecuteStepMethod {

    public MethodPropertySetSpecial() { }

    /**
     * Executing method.
     * @see ExecuteStepMethod#executeActivityMethod(ActivityAssemblerContext)
     */
    public void executeActivityMethod( ActivityAssemblerContext aContext ) {
        // Validate
        if ( aContext.mFUA.isEditing() ) {
            if ( ! ActivityUtilityMethods.validateRequiredMethodParameters( 
                                aContext, aContext.mCurrentStepContext.mStepMethodName ) ) return;
        }
        String propNameName = "Property" ;
        String propValueName = "Value"  ;
        // Both names are passed as plain strings, and doPropertiesSet decides how they are read
        // from the step's parameters.
        ActivityUtilityMethods.doPropertiesSet(aContext, propNameName, propValueName, true, true);

    } // executeActivityMethod

    public static final String COPYRIGHT = 
        "Copyright (c) 2003  Acme Software Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: MethodPropertySetSpecial.java 0 2019-10-10 14:59:03Z - $");
}
