package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * " Method-PropertySet"
 * Method used by PropertySet step. Generates code through 
 * ActivityUtilityMethods.doPropertiesSet()
 */

public class MethodPropertySet implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Systems Corp.";  //$NON-NLS-1$
    public static final String VERSION =  
   ModuleVersion.register("$Id: MethodPropertySet.java,v 1.9 2006/04/26 21:10:18 devuser Exp $");  //$NON-NLS-1$


    /**
     * Generate java for the activity step. Pass the step parameters to the
     * doPropertiesSet step worker.
     *
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        String propNameName  = "PropertiesName";  //$NON-NLS-1$
        String propValueName = "PropertiesValue"; //$NON-NLS-1$
        // The final false is passed through to doPropertiesSet, which reads paired names and
        // values from these two step parameters.
        ActivityUtilityMethods.doPropertiesSet(aContext,propNameName,propValueName, false);
    }
}
