/*
 * Declares checks for whether a method name may be snapshotted and whether shutdown snapshots are
 * enabled, plus two ways to update a snapshot for a named activity.
 */
package com.lanritec.belvarex.monitor.external.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;

public interface RuleUsage {

    static final String VERSION = ModuleVersion.register("$Id: RuleUsage.java 28680 2012-06-04 11:39:03Z JordanBlake $");
    static final String AGGREGATE_NAME = "shutdown";

    public boolean isSnapshotable(String pzMethodName);
    public boolean isShutdownSnapshotEnabled();

    /**
     * Both overloads may throw PRRuntimeException; this one takes an explicit thread and the other
     * does not.
     */
    public void updateSnapshot(PRThread thread, String activityName) throws PRRuntimeException;
    public void updateSnapshot(String activityName) throws PRRuntimeException;
}
