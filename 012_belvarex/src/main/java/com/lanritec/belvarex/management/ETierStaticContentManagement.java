package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * e-tier implementation of the Static Content Management Bean
 *
 */
public class ETierStaticContentManagement
    extends com.lanritec.belvarex.management.MBeanHelper
{
    private static final LogHelper oLog = new LogHelper( com.lanritec.belvarex.management.ETierStaticContentManagement.class );
    public static final java.lang.String COPYRIGHT = "Copyright (c) 2005  Example Software Ltd.";
    public static final java.lang.String VERSION = ModuleVersion.register("$Id: ETierStaticContentManagement.java,v 1.6 2006/05/09 18:41:29 devuser2 Exp $");

    private static final String MBEANMAJORVERSION    = "1";
    private static final String MBEANMINORVERSION    = "0";
    private static final String MBEANNAME            = "ETierStaticContentManagement";
    /**
     * Operations are routed by this class name and a method name string; each string below must
     * match a static method in ETierStaticContentManagementAPI.
     */
    private static final String CLASSNAME            = "com.lanritec.belvarex.management.ETierStaticContentManagementAPI";

    //
    // Heirarchial Category as used by the diagnostic pages. For example "Advanced|Misc"
    //
    private static String Category = "Advanced";

    public String getCategory()
    {
        return Category;
    }

    /**
     * Category is static, so setting it on one instance changes the category reported by every
     * instance of this bean.
     */
    public void setCategory(String aCategory)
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

    /**
     * Query the VM for the static content DB statistics
     * The information will be returned as an XML document with the following
     * structure
     * <br>&lt;StaticContent&gt;
     * <br>&nbsp;&nbsp;&nbsp;&lt;TotalDBRequests&gt; Total requests &lt;/TotalDBRequests&gt;
     * <br>&lt;/StaticContent&gt;
     *
     * @return the static content DB statistics
     */
    public String StaticContentDBStatistics()
    {
        // The operation name "getStatistics" differs from this method's own name and must track
        // the API method, not this one.
        return invokeOperation( CLASSNAME, "getStatistics", null, null );
    }

    /**
     * Delete the static content cache. An XML doc will be
     * returned with the following structure
     * <br>&lt;DeleteStaticContentCache&gt;
     * <br>&nbsp;&nbsp;&nbsp;&lt;Status&gt; Status of the operation (true=success) &lt;/Status&gt;
     * <br>&lt;/DeleteStaticContentCache&gt;
     *
     * @return the status of the delete operation
     */
    public String DeleteCache()
    {
        // Maps to deleteCache in the API; the returned Status is "false" when no content utility
        // instance exists.
        return invokeOperation( CLASSNAME, "deleteCache", null, null );
    }

    /**
     * Delete the lookup list cache.
     * The information will be returned as an XML document with the following
     * structure
     * <br>&lt;DeleteLookupListCache&gt;
     * <br>&nbsp;&nbsp;&nbsp;&lt;Status&gt; Status of the operation (true=success) &lt;/Status&gt;
     * <br>&lt;/DeleteLookupListCache&gt;
     *
     * @return the status of the deletion operation
     */
    public String DeleteLLC()
    {
        // Maps to deleteLLC in the API; as with DeleteCache, Status is "false" when no instance
        // exists.
        return invokeOperation( CLASSNAME, "deleteLLC", null, null );
    }

    /**
     * <p>Generate a CSV report listing the files in the static content cache,
     * one line per file, after the header line:</p>
     * <pre>
     *
     * Full path to file, File Name, Size, Last modification
     * </pre>
     * <p>The information will be returned as an XML document with the following structure</p>
     * <br>&lt;StaticContentReport&gt;
     * <br>&nbsp;&nbsp;&nbsp;&lt;FileURL&gt; Path query for the report file &lt;/FileURL&gt;
     * <br>&nbsp;&nbsp;&nbsp;&lt;NumberDirectories&gt; Number of directories in the cache &lt;/NumberDirectories&gt;
     * <br>&nbsp;&nbsp;&nbsp;&lt;NumberFiles&gt; Number of files in the cache &lt;/NumberFiles&gt;
     * <br>&lt;/StaticContentReport&gt;
     *
     * @return report file information
     */
    public String GenerateReport()
    {
        // Each call writes a new timestamped report file, so earlier reports are not overwritten.
        return invokeOperation( CLASSNAME, "generateReport", null, null );
    }

}
