/*
 * Receives monitoring events through the event-bus subscriber interface and hands each one,
 * together with the statistics service given at construction, to the processing defined by the
 * event's own type.
 */
package com.lanritec.belvarex.session.internal.serverpush.monitoring;

import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PushServerMonitorEventListener implements EventSubscriber
{
    private static final String VERSION = ModuleVersion.register("$Id: PushServerMonitorEventListener.java 206709 2016-08-03 17:32:15Z devuser $"); //$NON-NLS-1$

    private PushServerDefaultMonitorStatisticsService mMonitorStatistics;

    public PushServerMonitorEventListener(PushServerDefaultMonitorStatisticsService aMonitorStatistics) {
        mMonitorStatistics = aMonitorStatistics;
    }

    @Override
    public void onEvent(Object aEvent) {
        // Any delivered object that is not a PushServerMonitorEvent makes this cast throw
        // ClassCastException.
        PushServerMonitorEvent monitoringEvent =  (PushServerMonitorEvent) aEvent;
        monitoringEvent.getType().processEvent(mMonitorStatistics, monitoringEvent);
    }
}
