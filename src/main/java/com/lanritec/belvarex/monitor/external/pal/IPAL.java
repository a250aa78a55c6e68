/*
 * Extends PAL with statistics handling: named timers and a timer stack, counters for connects,
 * alerts and flows, interaction numbering, and several ways to read or clear the collected stats
 * as clipboard pages. One PAL can be folded into another through accumulateAnotherPAL or
 * accumulateThreadPAL, and setRequestorPAL links to another instance.
 */
package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.pal.PAL;

import java.util.Set;
import java.util.Stack;

public interface IPAL extends PAL {

    static final String VERSION = ModuleVersion.register("$Id: IPAL.java 52162 2013-04-17 17:30:14Z AveryCole $");

    /**
     * As an interface constant this is implicitly public static final, and no unit is given for
     * the value.
     */
    static final long LOCK_DEFAUL_INTERVAL = 20000;

    public LUStatName stringToEnum(String luStat);
    public Stack getTimerStack();
    public Object passivateData();
    public ClipboardPage getStats();
    public void logTimerStats();
    public ClipboardPage getStats(Set mask);
    public LUStatistic getLUStatistic();
    public ClipboardPage getStats(String statName, String appName);
    public void clearStats();
    public void clearStats(boolean includeRequestor);
    public void incrementConnectCount();
    public void incrementAlertCount();
    public void startTimingConnect();
    public void stopTimingConnect();
    public PALStatisticValue getStatVal(PALStatistic stat);
    /**
     * A single method both starts and stops a named timer, chosen by isTiming.
     */
    public void startOrStopTimer(String timerName,boolean isTiming);
    public void startJavaStepTimer(boolean isJavaTiming);
    public void stopJavaStepTimer();
    public int getInteraction();
    public int newInteraction();
    public void incrementFlowCount();
    public boolean areTimersMutuallyExclusive();
    public boolean isTiming();
    public void accumulateAnotherPAL(IPAL threadPAL);
    public void setRequestorPAL(IPAL otherPAL);
    public void accumulateThreadPAL();
    public void populateStats(ClipboardPage statClip, boolean includeZero);
    void setInteraction(int interaction);
    public ClipboardPage prepareForGetStats(Set luStats);
}
