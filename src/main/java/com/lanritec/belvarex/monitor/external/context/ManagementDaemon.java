/*
 * Describes a daemon that can run on a thread and subscribe to event-bus events. It also accepts
 * management actions and node initialization, and reports an average HTTP response time.
 */
package com.lanritec.belvarex.monitor.external.context;

import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

public interface ManagementDaemon extends Runnable, EventSubscriber {

    static String VERSION = ModuleVersion.register("$Id: ManagementDaemon.java 90904 2014-05-27 09:58:19Z CaseyReed $");

    public String getDaemonName();
    /**
     * Target, action and params are untyped Objects, so each implementation decides what they
     * mean.
     */
    public void performManangementActions(IPRRequestor requestor, Object target, Object action, Object[] params, Map options);
    public void initialize(IPRNode node);

    public double getAverageHTTPResposeTime();
    public void initializeDynamic();        
}
