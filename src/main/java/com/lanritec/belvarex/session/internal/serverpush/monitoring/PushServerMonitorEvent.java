/*
 * Represents one push-server monitoring event and applies it to a statistics service. Each Type
 * constant overrides processEvent to call exactly one counter method on
 * PushServerDefaultMonitorStatisticsService. The two clean-up types also read their amount from
 * the event passed in, so a caller must set that count before processing or 0 is passed. The other
 * five types ignore the event's counts.
 */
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

    /**
     * The kinds of push server event; each adds itself to the monitor statistics.
     */
    public enum Type
    {
        CALLBACK_MESSAGE_DROPPED
        {
            void processEvent(PushServerDefaultMonitorStatisticsService aStatistics, PushServerMonitorEvent aEvent)
            {
                aStatistics.incrementCallbackMessageDroppedCounter();
            }
        },
        PUBLISH_MESSAGE_DROPPED
        {
            void processEvent(PushServerDefaultMonitorStatisticsService aStatistics, PushServerMonitorEvent aEvent)
            {
                aStatistics.incrementPublishedMessageDroppedCounter();
            }
        },
        MESSAGE_PUBLISHED
        {
            void processEvent(PushServerDefaultMonitorStatisticsService aStatistics, PushServerMonitorEvent aEvent)
            {
                aStatistics.incrementPublishedMessageSuccessCounter();
            }
        },
        SUBSCRIPTION_CREATED
        {
            void processEvent(PushServerDefaultMonitorStatisticsService aStatistics, PushServerMonitorEvent aEvent)
            {
                aStatistics.incrementSubscriptionCounter();
            }
        },
        /**
         * Decrements the same counter that SUBSCRIPTION_CREATED increments, so the two types net
         * against each other in the statistics.
         */
        SUBSCRIPTION_CLEARED
        {
            void processEvent(PushServerDefaultMonitorStatisticsService aStatistics, PushServerMonitorEvent aEvent)
            {
                aStatistics.decrementSubscriptionCounter();
            }
        },
        CLEANUP_SUBSCRIPTIONS_SENT
        {
            void processEvent(PushServerDefaultMonitorStatisticsService aStatistics, PushServerMonitorEvent aEvent)
            {
                // Passes whatever setCleanUpSubscriptionsSent last stored, so an event built with
                // only a type passes 0.
                aStatistics.incrementCleanUpSubscriptionsSent(aEvent.getCleanUpSubscriptionsSent());
            }
        },
        CLEANUP_SUBSCRIPTIONS_RECEIVED
        {
            void processEvent(PushServerDefaultMonitorStatisticsService aStatistics, PushServerMonitorEvent aEvent)
            {
                // Reads the received count, not the sent one, so the two clean-up counts stay
                // independent on one event.
                aStatistics.incrementCleanUpSubscriptionsReceived(aEvent.getCleanUpSubscriptionsReceived());
            }
        };

        /** Adds the event to the statistics. */
        abstract void processEvent(PushServerDefaultMonitorStatisticsService aStatistics, PushServerMonitorEvent aEvent);
    }

    /**
     * Set only by the constructor, since there is no setter; the constructor does not check for
     * null.
     */
    private Type mType;
    /**
     * Java's default 0 applies until a setter runs, which is why unset counts pass 0.
     */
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

    /**
     * Overwrites rather than adds: calling it with 3 and then with 4 leaves 4.
     */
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
