package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * PropertySetXml - calls property set stream with XML as the streamClass.
 * <PRE>
 *
 * Design Patterns/Usages:
 *   This class executes when "PropertySetXml" is the method.
 *
 * </PRE>
 */
public class MethodPropertySetXml implements ExecuteStepMethod {

    /**
     * Handles "PropertySetXml" by reusing the stream path with a fixed stream class.
     */
    public MethodPropertySetXml() { }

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
        // Fixed stream class; PropertySetStream takes the same value from its StreamClass
        // parameter.
        String sXml = "XML";

        ActivityUtilityMethods.propertySetStream(aContext, sXml, true);

    } // executeActivityMethod

    public static final String COPYRIGHT = 
        "Copyright (c) 2003  Acme Software Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: MethodPropertySetXml.java 0 2019-10-10 14:59:03Z - $");
}
