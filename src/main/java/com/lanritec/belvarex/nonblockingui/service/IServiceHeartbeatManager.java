/*
 * Contract for tracking service heartbeats by requestor and thread. Heartbeats are registered from
 * either a service request or async input data and removed by requestor or by requestor and
 * thread. Expired entries can be evicted on demand, an eviction listener can be registered, and a
 * thread's services are exposed in a map keyed by string.
 */
package com.lanritec.belvarex.nonblockingui.service;

import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.IHearbeatListener;
import com.lanritec.belvarex.nonblockingui.ServiceRequest;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.async.ServiceEntry;

import java.util.Map;

public interface IServiceHeartbeatManager {
    
    String VERSION = ModuleVersion.register("$Id: IServiceHeartbeatManager.java 135852 2015-05-12 06:30:40Z JohnRoe $");

    boolean registerHeartbeat(ServiceRequest request);

    boolean registerHeartbeat(AsyncServiceInputData inputData);

    boolean unregisterRequestor(String requestorId);

    void registerServiceEvictListener(IHearbeatListener heartbeatListener);

    boolean unregisterServiceForThread(String aRequestorId, String threadName);

    void forceEvictionOfExpiredEntries();

    Map<String, ServiceEntry> getServicesAsMap(String threadName);
}
