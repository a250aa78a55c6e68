/*
 * A mutable snapshot record. It holds application, requestor, user, system, node, proc label,
 * checkout, encoded rulesets and user-agent values as strings, plus an LUStatistic and a snapshot
 * time.
 */
package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface LUSnapShot {

    static final String VERSION = ModuleVersion.register("$Id: LUSnapShot.java 153685 2015-09-15 08:56:15Z DrewParker $");

    String getApplication();
    void setApplication(String application);

    LUStatistic getLUStatistics();
    void setLUStatistics(LUStatistic luStats);

    String getRequestorID();
    void setRequestorID(String requestorID);

    String getRequestorStart();
    void setRequestorStart(String requestorStart);

    String getRequestorType();
    void setRequestorType(String requestorType);
    /**
     * The snapshot time is a long while the requestor start is kept as a String, so the two are
     * not directly comparable.
     */
    long getSnapshotTime();

    void setSnapshotTime(long snapshotTime);

    String getSnapshotType();
    void setSnapshotType(String snapshotType);

    String getSystemName();
    void setSystemName(String applicationName);

    String getUserIdentifier();
    void setUserIdentifier(String userIdentifier);

    String getSystemNode();
    void setSystemNode(String systemNode);

    String getSystemNodeID();
    void setSystemNodeID(String systemNodeID);

    String getProcLabel();
    void setProcLabel(String procLabel);

    String getCheckOut();
    void setCheckOut(String checkOut);

    String getEncodedRulesets();
    /**
     * Rulesets are passed already encoded as one String, and the setter does not take a
     * collection.
     */
    void setEncodedRulesets(String encodedRuleSets);
    
    void setUserAgent (String value);
    String getUserAgent();
}
