/*
 * Receives profiling events from rule execution: steps, when conditions with their result and
 * inlining, models, data pages and streams, plus authentication attempts and unauthentication. It
 * also tracks stream output through character positions: start and end indexes, an added child
 * stream size, and getCompleteStreamSize, which reports an int.
 */
package com.lanritec.belvarex.monitor.external.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ApplicationProfiler
  {
    public abstract void destroy();
  public abstract void reportStep(String sInteractionClass, String sStep, String sInteractionMethod);
  public abstract void reportWhen(String sRule, boolean when, boolean inlined);
  public abstract void reportModel(String sModel);
  public abstract void reportDataPage(String sDataPage);
    public abstract void reportStream(String sStream, boolean isInlined);
    public abstract void reportAuthenticationAttempt();
    public abstract void reportUnauthentication();
    public abstract void setStreamStartIndex(int nCharPos);
    public abstract void setStreamEndIndex(int nCharPos);
    public abstract int getCompleteStreamSize();
    public abstract void addToChildStreamSize(int nCharPos);

    /**
     * Header row of a comma-separated report, ending in a newline, with eleven columns: from
     * sequence, interaction, activity, caller and step through CPU and wall times, each total and
     * without children. A row meant for this header has to put its values in the same order.
     */
    public static final String sColumnHeadings =
        "Sequence," +
        "Interaction," +
        "Activity," +
        "Caller," +
        "Step," +
        "Method Name or When Result," +
        "Inlined?," +
        "Total CPU Time," +
        "CPU Time Without Children," +
        "Total Wall Time," +
        "Wall Time Without Children" +
        "\n";
  public static final String VERSION = ModuleVersion.register("$Id: ApplicationProfiler.java 116446 2014-12-12 06:36:46Z DevUserC $");


}
