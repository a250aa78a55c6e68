/*
 * Read-only view of one tracer event: its keys and ruleset, the thread, requestor, correlation and
 * node that produced it, its name, type and interaction number, primary page, elapsed time, and
 * extra properties as one string.
 */
package com.lanritec.belvarex.priv.monitor.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ITracerEvent {

    String COPYRIGHT    = "Copyright (c) 2017  Example Corp.";
    String VERSION      = ModuleVersion.register("$Id: ITracerEvent.java 0 2019-10-10 14:59:47Z - $");

    String getInsKey();
    String getKeyName();
    String getRulesetName();
    String getRulesetVersion();

    int  getSequence();
    String  getThreadName();
    String  getRequestorId();
    String  getCorrelationId();
    String  getNodeID();
    String  getNodeName();

    String getEventKey();
    String getEventName() ;
    String getEventType() ;
    int    getInteraction();
    String getPrimaryPage() ;
    long  getElapsed() ;

    String getOptionalPropertiesContent() ;

}
