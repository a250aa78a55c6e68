/*
 * Declares operations on requestors: listing them, reading performance details, clipboard size,
 * clipboard, stack trace and estimated data size, starting and stopping profiling and database
 * tracing, and stopping or passivating a requestor. getPerformanceDetails, getClipboardSize and
 * getClipboard take a node id along with the requestor id, while the other per-requestor methods
 * take the requestor id alone.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.List;

public interface PegaRequestorManagement {
    public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: PegaRequestorManagement.java 0 2019-10-10 14:59:46Z - $");

    ClipboardProperty getRequestors(boolean detailed);

    ClipboardPage getPerformanceDetails(String nodeId, String requestorId);

    void startProfiling(String requestorId);

    void stopProfiling(String requestorId);

    void stopRequestor(String requestorId);
    void passivateRequestor(String requestorId);

    ClipboardPage getClipboardSize(String nodeId, String requestorId, String type);

    ClipboardProperty getStackTrace(String requestorId);
    
    String DBTraceStart (String requestorId);

    String DBTraceStop(String requestorId);
    
    ClipboardPage getClipboard(String nodeId, String requestorId);
    
    int getEstimatedDataSize(String requestorId);
    
    List<String> getAsyncProccessorAutoDiscoveredRSL(PRThread aThread);

}
