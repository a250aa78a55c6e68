package com.lanritec.belvarex.management.internal.observability.pool;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class allows user to trigger logging of property-reference pool usage report
 */

public class PropertyReferencePoolUsageReportMBean extends MBeanHelper
{

    private static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * The class named here is looked up by name when the operation runs, so renaming or moving
     * that class without updating this string breaks the call.
     */
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.observability.pool.PropertyReferencePoolUsageReportAPI";

    public PropertyReferencePoolUsageReportMBean()
    {
        super();
    }

    /**
     * Trigger logging of property-reference pool usage report
     */
    public void logPropertyReferencePoolUsageReport()
    {
        // The two nulls pass no argument types and no values, so the target operation must take no
        // parameters.
        invokeOperation(CLASSNAME, "propertyReferencePoolUsageReport", null, null);
    }
}
