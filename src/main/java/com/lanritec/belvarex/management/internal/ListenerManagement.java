/*
 * Exposes listener control and status as MBean operations that each forward, by name, to the
 * ListenerManagementAPI class through the engine bridge inherited from MBeanHelper. Every
 * operation builds two parallel lists in matching order: one holds parameter classes and the other
 * holds argument values. Each operation returns the String the engine call yields; on failure that
 * String is the text built by the fatal-exception handler rather than a thrown exception.
 * Operations with no arguments pass null for both lists, so the target method is looked up with no
 * parameters. Overloads that take a tenant name add it as the last String parameter, which selects
 * the matching overload on the target class.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class ListenerManagement extends MBeanHelper {

    private static final LogHelper oLog = new LogHelper(ListenerManagement.class);
    private static final String VERSION = ModuleVersion.register("$Id: ListenerManagement.java 92756 2014-06-10 09:49:58Z DevAlpha $");

    private static final String MBEANMAJORVERSION = "2";
    private static final String MBEANMINORVERSION = "0";
    /**
     * The engine side loads this name with Class.forName, so it must name a class whose public
     * methods match the operation names and String parameter lists used below.
     */
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.ListenerManagementAPI";
    private static final String MBEANNAME = "ListenerManagement";

    /**
     * Static, so calling setCategory on any instance changes the category every ListenerManagement
     * instance reports; it stays null until set.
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
     * With null for both lists, the engine side resolves ListenerStatus with an empty parameter
     * list and calls it without arguments.
     */
    public String ListenerStatus() {
        return invokeOperation(CLASSNAME, "ListenerStatus", null, null);
    }

    public String ListenerStatus(String aTenantName) {
        // The lists are positional: entry i of types is the declared class of argument i in obs,
        // and the engine side looks up the target method by exactly this class list.
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aTenantName);
        return invokeOperation(CLASSNAME, "ListenerStatus", types, obs);
    }

    public String AvailableListeners() {
        return invokeOperation(CLASSNAME, "AvailableListeners", null, null);
    }

    public String ViewRuleData(String aListenerId) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aListenerId);
        return invokeOperation(CLASSNAME, "ViewRuleData", types, obs);
    }

    /**
     * Four String classes and then the four values are added in the same order, so the target
     * Start must declare four String parameters in this order. A mismatch raises
     * NoSuchMethodException on the engine side, which returns as error text instead of being
     * thrown here.
     */
    public String Start(String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        types.add(String.class);
        types.add(String.class);
        types.add(String.class);
        obs.add(aListenerClass);
        obs.add(aListenerName);
        obs.add(aServerName);
        obs.add(aListenerJavaClass);
        return invokeOperation(CLASSNAME, "Start", types, obs);
    }

    /**
     * Same as the four-argument Start, with the tenant name appended as a fifth String, which
     * selects the five-parameter Start on the target class.
     */
    public String Start(String aListenerClass, String aListenerName, String aServerName, String aListenerJavaClass, String aTenantName) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        types.add(String.class);
        types.add(String.class);
        types.add(String.class);
        types.add(String.class);
        obs.add(aListenerClass);
        obs.add(aListenerName);
        obs.add(aServerName);
        obs.add(aListenerJavaClass);
        obs.add(aTenantName);
        return invokeOperation(CLASSNAME, "Start", types, obs);
    }

    /**
     * Takes a single listener ID, unlike Start, which describes the listener by class, name,
     * server and Java class.
     */
    public String StartListener(String aListenerID) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aListenerID);
        return invokeOperation(CLASSNAME, "StartListener", types, obs);
    }

    public String Restart(String aListenerId) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aListenerId);
        return invokeOperation(CLASSNAME, "Restart", types, obs);
    }

    public String RestartType(String aListenerClass, String aListenerJavaClass) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        types.add(String.class);
        obs.add(aListenerClass);
        obs.add(aListenerJavaClass);
        return invokeOperation(CLASSNAME, "RestartType", types, obs);
    }

    /**
     * The tenant name goes last in both lists, after the listener class and Java class, so the
     * target overload must declare it as the third String.
     */
    public String RestartType(String aListenerClass, String aListenerJavaClass, String aTenantName) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        types.add(String.class);
        types.add(String.class);
        obs.add(aListenerClass);
        obs.add(aListenerJavaClass);
        obs.add(aTenantName);
        return invokeOperation(CLASSNAME, "RestartType", types, obs);
    }

    /**
     * The same operation name serves the no-argument and tenant-scoped forms; the engine side
     * picks between them only by the parameter class list, null here and one String below.
     */
    public String RestartAll() {
        return invokeOperation(CLASSNAME, "RestartAll", null, null);
    }

    public String RestartAll(String aTenantName) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aTenantName);
        return invokeOperation(CLASSNAME, "RestartAll", types, obs);
    }

    public String Stop(String aListenerId) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aListenerId);
        return invokeOperation(CLASSNAME, "Stop", types, obs);
    }

    public String StopType(String aListenerClass) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aListenerClass);
        return invokeOperation(CLASSNAME, "StopType", types, obs);
    }

    public String StopType(String aListenerClass, String aTenantName) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        types.add(String.class);
        obs.add(aListenerClass);
        obs.add(aTenantName);
        return invokeOperation(CLASSNAME, "StopType", types, obs);
    }

    public String StopAll() {
        return invokeOperation(CLASSNAME, "StopAll", null, null);
    }

    public String StopAll(String aTenantName) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aTenantName);
        return invokeOperation(CLASSNAME, "StopAll", types, obs);
    }

    /**
     * The result is the String the engine call returns, not a boolean, so callers must interpret
     * the text.
     */
    public String isAlive(String aListenerId) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aListenerId);
        return invokeOperation(CLASSNAME, "isAlive", types, obs);
    }

    public String Query(String aListenerId) {
        ArrayList types = new ArrayList(), obs = new ArrayList();
        types.add(String.class);
        obs.add(aListenerId);
        return invokeOperation(CLASSNAME, "Query", types, obs);
    }

}
