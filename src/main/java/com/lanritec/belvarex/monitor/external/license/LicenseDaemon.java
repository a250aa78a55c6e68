/*
 * Combines Runnable with EngineRunnable, redeclaring the no-argument run alongside a run that
 * takes a requestor, target, action, parameters and options map and returns an Object.
 */
package com.lanritec.belvarex.monitor.external.license;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

public interface LicenseDaemon extends Runnable, EngineRunnable {

    public static final String VERSION = ModuleVersion.register("$Id: LicenseDaemon.java 28680 2012-06-04 11:39:03Z JordanBlake $");

    public void run();
    public Object run(IPRRequestor rp, Object target, Object action, Object[] params, Map options);
}
