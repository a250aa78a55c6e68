/*
 * Exposes module version reports as MBean operations forwarded to ModuleVersionReportAPI through
 * MBeanHelper.invokeOperation. The Report overloads send different parameter class lists, one
 * String, one String array, or String array plus String plus Boolean. The target class picks its
 * matching Report overload from that list. Each call returns the engine's String reply or the
 * fatal-exception text.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class ModuleVersionReport extends MBeanHelper {

    private static final LogHelper oLog = new LogHelper(ModuleVersionReport.class);
    private static final String VERSION = ModuleVersion.register("$Id: ModuleVersionReport.java 596 2009-10-05 15:57:42Z devbeta $");

    private static final String MBEANMAJORVERSION = "1";
    private static final String MBEANMINORVERSION = "0";
    private static final String MBEANNAME = "ModuleVersionReport";

    private static String Category = "Advanced";

    private static String CLASSNAME = "com.lanritec.belvarex.management.internal.ModuleVersionReportAPI";
    /**
     * The runtime class of String[], which the engine side needs in the type list to resolve a
     * Report overload that takes a String array.
     */
    private final static Class STRING_ARRAY_CLASS = new String[0].getClass();

    public String getCategory() {
        return Category;
    }

    public void setCategory(String aCategory) {
        Category = aCategory;
    }

    public String getName() {
        return (MBEANNAME);
    }

    public String getMajorVersion() {
        return (MBEANMAJORVERSION);
    }

    public String getMinorVersion() {
        return (MBEANMINORVERSION);
    }

    public String ReportAll() {
        return invokeOperation(CLASSNAME, "ReportAll", null, null);
    }

    public String Report(String aModule) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aModule);
        return invokeOperation(CLASSNAME, "Report", types, obs);
    }

    /**
     * The array is added as one element, so the target receives it as a single String[] argument
     * and not as separate Strings.
     */
    public String Report(String[] modules) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(STRING_ARRAY_CLASS);
        obs.add(modules);
        return invokeOperation(CLASSNAME, "Report", types, obs);
    }

    /**
     * Boolean.class is the wrapper type, so the target Report must declare a Boolean parameter,
     * not a primitive boolean. The date travels as plain text and is interpreted only by the
     * target.
     */
    public String Report(String[] modules, String aDate, Boolean filterAfter) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(STRING_ARRAY_CLASS);
        types.add(String.class);
        types.add(Boolean.class);
        obs.add(modules);
        obs.add(aDate);
        obs.add(filterAfter);
        return invokeOperation(CLASSNAME, "Report", types, obs);
    }

}
