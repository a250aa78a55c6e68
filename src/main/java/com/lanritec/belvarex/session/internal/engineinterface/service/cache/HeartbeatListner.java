/*
 * Handles service-eviction events by walking every service in the event and unsubscribing its
 * input data from the engine's async services manager, logging each cache key at debug level.
 */
package com.lanritec.belvarex.session.internal.engineinterface.service.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.IHearbeatListener;
import com.lanritec.belvarex.exec.external.async.IServiceEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The Class HeartbeatListner.
 */
public class HeartbeatListner implements IHearbeatListener
{

    /** The Constant VERSION. */
    private static final String VERSION = ModuleVersion
            .register("$Id: HeartbeatListner.java 123289 2015-02-05 14:05:37Z jdoe $");

    /** The Constant oLog. */
    private final static LogHelper oLog = new LogHelper(HeartbeatListner.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.lanritec.belvarex.exec.external.async.IHearbeatListener#onServiceEvict(com.
     * pega.belvarex.exec.external.async.IServiceEvent)
     */
    @Override
    public void onServiceEvict(final IServiceEvent event)
    {

        // The event is walked as an iterator through hasNext/next, so an event with no services
        // does nothing.
        while (event.hasNext())
        {
            IServiceEvent.Service serviceReq = event.next();
            AsyncServiceInputData ipData = serviceReq.getInputData();
            // The guard skips building the concatenated message when debug logging is off.
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Evicting event on key:" + ipData.getCacheKey());
            }
            // This is the same unsubscribe call RequestorEvictionListener makes for services of
            // expired requestor entries.
            PREngineProvider.getExec().getAsyncServicesManager().unSubscribeFromService(ipData);
        }
    }
}
