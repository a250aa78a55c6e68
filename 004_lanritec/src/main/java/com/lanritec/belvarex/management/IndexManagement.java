/*
 * Exposes index management as a management bean: three build operations for separate indexes, one
 * optimization and a progress query. Each is forwarded with no arguments, under the same name, to
 * the class named in CLASSNAME through the inherited invokeOperation, and its String is returned
 * unchanged. Name and version getters identify the bean. Its category, "Administration" by
 * default, lives in a static field shared by every instance.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Management bean for common management operations related to index management.
 * Operations provided by this MBean are of two types: -
 * 1) Index build / optimization 2) Monitoring the indexing progress if in
 * progress.
 * 
 */
public class IndexManagement extends MBeanHelper {
    private static final LogHelper oLog = new LogHelper(IndexManagement.indexManagementClass == null ? (indexManagementClass = loadClass("com.lanritec.belvarex.management.IndexManagement")) : IndexManagement.indexManagementClass);

    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: IndexManagement.java,v 1.3 2006/08/17 14:36:01 devuser_d Exp $");

    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";

    private static final String CLASSNAME = "com.lanritec.belvarex.management.IndexManagementAPI";

    private static final String MBEANNAME = "IndexManagement";
    /**
     * Static rather than per instance, so setCategory on any instance changes the category
     * reported by all of them.
     */
    private static String Category = "Administration";

    public IndexManagement() {
        super();
    }
    
    public String getCategory() {
    	return Category;
    }
    
    public void setCategory(String aCategory) {
    	Category = aCategory;
    }    

    public String getName() {
        return MBEANNAME;
    }

    public String getMajorVersion() {
        return MBEANMAJORVERSION;
    }

    public String getMinorVersion() {
        return MBEANMINORVERSION;
    }

    public String BuildBelvaRexIndex() {
        return invokeOperation(CLASSNAME, "BuildBelvaRexIndex", null, null);
    }

    public String BuildWorkIndex() {
        return invokeOperation(CLASSNAME, "BuildWorkIndex", null, null);
    }

    public String BuildDataIndex() {
        return invokeOperation(CLASSNAME, "BuildDataIndex", null, null);
    }

    public String OptimizeBelvaRexIndex() {
        return invokeOperation(CLASSNAME, "OptimizeBelvaRexIndex", null, null);
    }

    /**
     * Unlike the other operations this name starts with a lowercase letter, and the string passed
     * must match the target method exactly.
     */
    public String indexingProgress() {
        return invokeOperation(CLASSNAME, "indexingProgress", null, null);
    }

    static Class indexManagementClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so the static logger initializer can
     * use it without a checked exception.
     */
    static Class loadClass(String className) {
       try {
             return Class.forName(className);
        } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
