package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * MBean facade for static content statistics; the figures come from
 * WebTierStaticContentManagementAPI.
 */
public class WebTierStaticContentManagement {
	
    private static final LogHelper oLog=new LogHelper(WebTierStaticContentManagement.class);
    
    /** Copyright String */
    public static final String COPYRIGHT =
        "Copyright (c) 2005  Pegasystems Inc.";

    /** Version String */
    public static final String VERSION = ModuleVersion.register("$Id: WebTierStaticContentManagement.java 0 2019-10-10 14:59:46Z - $");
    
    /**
    * 
    *  MBean for static content statistics. 
    *
    * */
    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String MBEANNAME = "WebTierStaticContentManagement";
      
    /**
     * Category is static, so setting it on any instance changes it for every instance.
     */
    private static String Category = "Advanced";

    public String getCategory() { return(Category); }
    public void setCategory(String aCategory) { Category = aCategory; }

    /**
    * REQUIRED: public String getName() 
    */
    public String getName() {
        return(MBEANNAME);
    }
    
    /**
    * REQUIRED: public String getMajorVersion() 
    *           public String getMinorVersion() 
    * This along with getName makes a unique identifier. The major version 
    * should start at 1 and increment with large changes to the Mbean 
    * such as attribute and operation changes. These
    * cannot be removed or changed without changing the major version number 
    * of the MBean.
    * 
    * The minor version is a change to an existing attribute Bean implementation.
    * such as the way an attribute is calculated or a console output is displayed.
    */
    public String getMajorVersion() {
        return(MBEANMAJORVERSION);
    }

    public String getMinorVersion() {
        return(MBEANMINORVERSION);
    }
     
    /**
     * Public method for asking static content statistics.
     *
     * EDITED: Keyword:Web
     */
    public String StaticContentStatistics()
    {
        return WebTierStaticContentManagementAPI.getStatistics();
    }
}
