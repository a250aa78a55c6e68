/*
 * Receives monitoring events from an event bus subscription. It hands each event, together with
 * the statistics service shared since construction, to the processing logic carried by the event's
 * own type.
 */
package com.lanritec.belvarex.session.internal.serverpush.monitoring;

import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PushServerMonitorEventListener implements EventSubscriber
{
    private final static String VERSION = ModuleVersion.register("$Id: PushServerMonitorEventListener.java 206709 2016-08-03 17:32:15Z SamRivera $"); //$NON-NLS-1$

    private PushServerDefaultMonitorStatisticsService mMonitorStatistics;

    public PushServerMonitorEventListener(PushServerDefaultMonitorStatisticsService aMonitorStatistics)
    {
        mMonitorStatistics = aMonitorStatistics;
    }

    @Override
    public void onEvent(Object aEvent)
    {
        // Every event delivered here must be a PushServerMonitorEvent; any other object makes the
        // cast throw ClassCastException.
        PushServerMonitorEvent monitoringEvent = (PushServerMonitorEvent) aEvent;
        monitoringEvent.getType().processEvent(mMonitorStatistics, monitoringEvent);
    }
}
