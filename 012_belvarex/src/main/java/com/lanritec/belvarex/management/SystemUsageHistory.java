/*
 * Exposes the system usage listing through the inherited MBeanHelper under the name
 * SystemUsageHistory, version 1.0, in the Administration category by default. ListSystemUsage
 * names the SystemUsageHistoryAPI class and its ListSystemUsage operation, passes them to
 * invokeOperation without parameters, and returns the resulting string.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class SystemUsageHistory extends MBeanHelper
{
    private static final LogHelper oLog =  new LogHelper( ( SystemUsageHistory.systemUsageHistoryClass == null ? ( SystemUsageHistory.systemUsageHistoryClass = classForName( "com.lanritec.belvarex.management.SystemUsageHistory" ) ) : SystemUsageHistory.systemUsageHistoryClass ) );

    public static final String
        COPYRIGHT    =   "Copyright (c) 2005  Example Corp.",
        VERSION      =   ModuleVersion.register("$Id: SystemUsageHistory.java,v 1.5 2006/05/25 21:45:41 devuser1 Exp $");

        private static final String

        MBEANMAJORVERSION   =   "1",
        MBEANMINORVERSION   =   "0",
        CLASSNAME           =   "com.lanritec.belvarex.management.SystemUsageHistoryAPI",
        MBEANNAME           =   "SystemUsageHistory";

    /**
     * Because Category is static, calling setCategory on one instance changes the category that
     * every instance reports.
     */
    private static String Category     =   "Administration";

    public String getCategory()
    {
        return Category;
    }

    public void setCategory( String aCategory )
    {
        Category = aCategory;
    }

    public String getName()
    {
        return MBEANNAME;
    }

    public String getMajorVersion()
    {
        return MBEANMAJORVERSION;
    }

    public String getMinorVersion()
    {
        return MBEANMINORVERSION;
    }

    public String ListSystemUsage()
    {
        // Null type and argument lists mark the operation as taking no parameters.
        return invokeOperation( CLASSNAME, "ListSystemUsage", null, null );
    }    static Class systemUsageHistoryClass;
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error, for use in the
     * oLog static initializer.
     */
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

}
