/*
 * Forwards requestor-level management operations to a target class through the invokeOperation
 * method inherited from MBeanHelper, and returns the String each call yields. Every operation
 * builds two parallel lists, one of argument types and one of argument values, and passes them
 * with the target class name and the operation name. Operations without arguments pass null for
 * both lists. The String class object used as the only argument type is loaded once and cached in
 * a static field that all instances share.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * This class contains the common operations at the Requestor level.
 **/
@SuppressWarnings("unchecked")
public class RequestorManagement extends MBeanHelper {

    private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.management.RequestorManagement.class);

    public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: RequestorManagement.java,v 1.19 2006/09/26 17:38:53 jdoe Exp $");

    private static final String MBEANMAJORVERSION = "2";

    private static final String MBEANMINORVERSION = "0";

    /**
     * Target class name given to every invokeOperation call; the operation name travels beside it
     * as a literal string in each method.
     */
    private static final String CLASSNAME = "com.lanritec.belvarex.management.RequestorManagementAPI";

    private static final String MBEANNAME = "RequestorManagement";

    /**
     * Static, so calling setCategory on any instance changes what every instance's getCategory
     * returns; it stays null until someone sets it.
     */
    private static String Category = null;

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

    /**
     * Takes no arguments, so null is passed for both the types list and the values list instead of
     * empty lists.
     */
    public String RequestorList() {
        return invokeOperation(CLASSNAME, "RequestorList", null, null);
    }

    public String StopRequestor(String reqId) {
        // types and obs must stay parallel: entry i of types is the declared class of entry i of
        // obs, here a single String.
        ArrayList types = new ArrayList();
        // Loads java.lang.String on first use and stores it in the shared static, so later calls
        // reuse the cached Class.
        types.add(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        ArrayList obs = new ArrayList();
        // reqId is added as given, with no null or empty check before it is forwarded.
        obs.add(reqId);
        return invokeOperation(CLASSNAME, "StopRequestor", types, obs);
    }

    public String InterruptRequestor(String reqId) {
        ArrayList types = new ArrayList();
        types.add(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        ArrayList obs = new ArrayList();
        obs.add(reqId);
        return invokeOperation(CLASSNAME, "InterruptRequestor", types, obs);
    }

    public String LockRequestor(String reqId) {
        ArrayList types = new ArrayList();
        types.add(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        ArrayList obs = new ArrayList();
        obs.add(reqId);
        return invokeOperation(CLASSNAME, "LockRequestor", types, obs);
    }

    public String RequestorDetails(String reqId) {
        ArrayList types = new ArrayList();
        types.add(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        ArrayList obs = new ArrayList();
        obs.add(reqId);
        return invokeOperation(CLASSNAME, "RequestorDetails", types, obs);
    }

    public String PerformanceDetails(String reqId) {
        ArrayList types = new ArrayList();
        types.add(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        ArrayList obs = new ArrayList();
        obs.add(reqId);
        return invokeOperation(CLASSNAME, "PerformanceDetails", types, obs);
    }

    public String Clipboard(String reqId) {
        ArrayList types = new ArrayList();
        types.add(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        ArrayList obs = new ArrayList();
        obs.add(reqId);
        return invokeOperation(CLASSNAME, "Clipboard", types, obs);
    }

    public String TracerURL(String reqId) {
        ArrayList types = new ArrayList();
        types.add(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        ArrayList obs = new ArrayList();
        obs.add(reqId);
        return invokeOperation(CLASSNAME, "TracerURL", types, obs);
    }

    public String PerfDetailsRequestorType() {
        return invokeOperation(CLASSNAME, "PerfDetailsRequestorType", null, null);
    }

    /**
     * Same single-String shape as the id-based operations, but the value forwarded is a requestor
     * type rather than a requestor id.
     */
    public String ProfileRequestorStart(String aRequestorType) {
        ArrayList types = new ArrayList();
        types.add(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        ArrayList obs = new ArrayList();
        obs.add(aRequestorType);
        return invokeOperation(CLASSNAME, "ProfileRequestorStart", types, obs);
    }

    public String ProfileRequestorStop(String aRequestorType) {
        ArrayList types = new ArrayList();
        types.add(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
        ArrayList obs = new ArrayList();
        obs.add(aRequestorType);
        return invokeOperation(CLASSNAME, "ProfileRequestorStop", types, obs);
    }

    /**
     * Lazily filled cache for the String class; it is filled only by the ternaries in the
     * operation methods.
     */
    static Class stringClass;

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, an Error, so callers
     * need no throws clause; the original message is kept.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
