/*
 * Exposes the system status operation through the inherited MBeanHelper under the name
 * SystemManagement, version 1.0. SystemStatus names the SystemManagementAPI class and the
 * SystemStatus operation, passes them to invokeOperation without parameters, and returns that
 * call's string.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class SystemManagement extends MBeanHelper
{
    private static final LogHelper oLog =  new LogHelper( ( SystemManagement.systemManagementClass == null ? ( SystemManagement.systemManagementClass = classForName( "com.lanritec.belvarex.management.SystemManagement" ) ) : SystemManagement.systemManagementClass ) );

    public static final String
        COPYRIGHT    =   "Copyright (c) 2005  Example Corp.",
        VERSION      =   ModuleVersion.register("$Id: SystemManagement.java,v 1.15 2006/05/31 14:01:06 devuser3 Exp $");

        private static final String

        MBEANMAJORVERSION   =   "1",
        MBEANMINORVERSION   =   "0",
        CLASSNAME           =   "com.lanritec.belvarex.management.SystemManagementAPI",
        MBEANNAME           =   "SystemManagement";

    /**
     * The category starts as null until setCategory is called, and because it is static it is
     * shared by every instance of this class.
     */
    private static String Category     =   null;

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

    public String SystemStatus()
    {
        // Null type and argument lists stand for an operation that takes no parameters.
        return invokeOperation( CLASSNAME, "SystemStatus", null, null );
    }    static Class systemManagementClass;
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so the lazy Class lookup in the oLog
     * initializer needs no try block.
     */
    static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException x) {
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

}
