/*
 * A stack of Reporter objects: push takes a string and returns one, pop is passed one, and getTop
 * returns the top.
 */
package com.lanritec.belvarex.monitor.external.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ReporterStack {

    static final String VERSION = ModuleVersion.register("$Id: ReporterStack.java 28680 2012-06-04 11:39:03Z JordanBlake $");

    public Reporter push(String testResultStr);
    public void pop(Reporter currentReporter);
    public Reporter getTop();
}
