package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * PropertySetStream - calls property set stream with the class named by the StreamClass parameter.
 * <PRE>
 *
 * Design Patterns/Usages:
 *   This class executes when "PropertySetStream" is the method.
 *
 * </PRE>
 */
public class MethodPropertySetStream implements ExecuteStepMethod {

    /**
     * Handles the "PropertySetStream" method; the stream class comes from the StreamClass step
     * parameter.
     */
    public MethodPropertySetStream() { }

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
        // Read after validation, so in editing mode a missing required StreamClass stops before
        // any code is generated.
        String streamClass = aContext.mCurrentStepContext.mStepNamedParm.getString("StreamClass");

        // Shares propertySetStream with PropertySetXml; only the stream class argument differs.
        ActivityUtilityMethods.propertySetStream(aContext, streamClass, true);

    } // executeActivityMethod

    public static final String COPYRIGHT = 
        "Copyright (c) 2004  Acme Software Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: MethodPropertySetStream.java 0 2019-10-10 14:59:03Z - $");
}
