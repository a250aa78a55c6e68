package com.lanritec.belvarex.session.internal.serverpush.monitoring;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Carries an event type plus optional clean-up counts. The counts stay 0 unless they are set.
 */
public class PushServerMonitorEvent
{
    private final static String VERSION = ModuleVersion.register("$Id: PushServerMonitorEvent.java 206709 2016-08-03 17:32:15Z SamRivera $"); //$NON-NLS-1$

    static final LogHelper oLog = new LogHelper(PushServerMonitorEvent.class);

    private Type mType;
    private int mCleanUpSubscriptionsSent;
    private int mCleanUpSubscriptionsReceived;

    public PushServerMonitorEvent(Type aType)
    {
        this.mType = aType;
    }

    public Type getType()
    {
        return mType;
    }

    public void setCleanUpSubscriptionsSent(int aTotalSubscriptionIdsSent)
    {
        this.mCleanUpSubscriptionsSent = aTotalSubscriptionIdsSent;
    }

    public int getCleanUpSubscriptionsSent()
    {
        return this.mCleanUpSubscriptionsSent;
    }

    public void setCleanUpSubscriptionsReceived(int aTotalSubscriptionIdsReceived)
    {
        this.mCleanUpSubscriptionsReceived = aTotalSubscriptionIdsReceived;
    }

    public int getCleanUpSubscriptionsReceived()
    {
        return this.mCleanUpSubscriptionsReceived;
    }
}
