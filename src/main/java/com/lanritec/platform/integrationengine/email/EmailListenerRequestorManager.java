/*
 * Sets up and cleans up requestors by type, reports the work and lock requestor ids, and takes or
 * releases keyed locks, optionally with a timeout in seconds.
 */
package com.lanritec.platform.integrationengine.email;

import com.lanritec.belvarex.pub.context.PRRequestor.RequestorType;

public interface EmailListenerRequestorManager {
    void establishRequestor(RequestorType requestorType);

    void cleanupRequestor(RequestorType requestorType);

    String getWorkRequestorId();

    String getLockRequestorId();

    boolean lock(String aKey);

    boolean lock(String aKey, int timeOutSecs);

    boolean unlock(String aKey);

}
