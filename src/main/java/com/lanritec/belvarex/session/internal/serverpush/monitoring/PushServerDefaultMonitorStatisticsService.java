/*
 * Keeps push-server monitoring figures. Thread-safe counters are bumped by package code through
 * the package-private increment methods, and per-requestor subscription views are read live from
 * the PushService. Subclasses supply the connection counts and the connection list. All counters
 * start at zero, and the service also owns a bounded queue of monitor events that it hands out to
 * package code.
 */
package com.lanritec.belvarex.session.internal.serverpush.monitoring;

import com.google.common.collect.Queues;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.PushService;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerConnectionData;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

public abstract class PushServerDefaultMonitorStatisticsService implements PushServerMonitorStatistics
{
    private final static String VERSION = ModuleVersion.register("$Id: PushServerDefaultMonitorStatisticsService.java 207297 2016-08-08 09:03:41Z AlexMorgan $"); //$NON-NLS-1$

    /**
     * Each counter is an AtomicLong, so concurrent increments are not lost and no locking is
     * needed.
     */
    private AtomicLong mMessageDroppedCounter;
    private AtomicLong mMessageReceivedCounter;
    private AtomicLong mPublishMessageDroppedCounter;
    private AtomicLong mPublishMessageSuccessCounter;
    private AtomicLong mTotalSubscriptionCounter;
    private AtomicLong mCleanUpSubscriptionsSent;
    private AtomicLong mCleanUpSubscriptionsReceived;
    /**
     * The pattern "##.##" keeps at most two fraction digits when the percentage is formatted.
     */
    private DecimalFormat mDecimalFormattter;
    /**
     * Created with a capacity of 500, so once the queue is full a non-blocking offer returns false
     * instead of the queue growing.
     */
    private Queue<PushServerMonitorEvent> mEventQueue;

    /**
     * Protected so that subclasses can query the same PushService.
     */
    protected PushService mPushService;

    public PushServerDefaultMonitorStatisticsService(PushService aPushService)
    {
        mPushService = aPushService;
        mMessageDroppedCounter = new AtomicLong(0);
        mMessageReceivedCounter = new AtomicLong(0);
        mPublishMessageDroppedCounter = new AtomicLong(0);
        mPublishMessageSuccessCounter = new AtomicLong(0);
        mTotalSubscriptionCounter = new AtomicLong(0);
        mCleanUpSubscriptionsSent = new AtomicLong(0);
        mCleanUpSubscriptionsReceived = new AtomicLong(0);
        mDecimalFormattter = new DecimalFormat("##.##"); //$NON-NLS-1$
        mEventQueue = Queues.newLinkedBlockingQueue(500);
    }

    /*
     * Returns the server push connection count
     * @see com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics#getServerPushConnectionsCount()
     */
    @Override
    public abstract int getServerPushConnectionsCount();

    /*
     * Returns the server push connection count for the given requestor id
     * @see com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics#getServerPushConnectionsCount(String)
     */
    @Override
    public abstract int getServerPushConnectionsCount(String aRequestorId);

    @Override
    public abstract List<PushServerConnectionData> getAllConnections();

    @Override
    public long getSubscriptionsCount()
    {
        // This total moves only through the increment and decrement methods and is kept apart from
        // the per-requestor maps read from PushService.
        return mTotalSubscriptionCounter.get();
    }

    @Override
    public long getSubscriptionCount(String aRequestorId)
    {
        // Unlike the counters, this asks PushService on every call, so it reflects the
        // subscriptions currently held for that requestor.
        return mPushService.getRequestorSubscriptions(aRequestorId).size();
    }

    @Override
    public long getReceivedMessageCount()
    {
        return mMessageReceivedCounter.get();
    }

    @Override
    public long getReceivedMessageDroppedCount()
    {
        return mMessageDroppedCounter.get();
    }

    @Override
    public long getSuccessfulPublishedMessagesCount()
    {
        return mPublishMessageSuccessCounter.get();
    }

    @Override
    public long getFailedPublishedMessagesCount()
    {
        return mPublishMessageDroppedCounter.get();
    }

    @Override
    public Map<String, SubscriptionData> getAllSubscriptions(String aRequestorId)
    {
        return mPushService.getRequestorSubscriptions(aRequestorId);
    }

    @Override
    public double getCleanUpSubscriptionsPercentage()
    {
        // Guards the division below; with nothing sent, the percentage is reported as 0.
        if(mCleanUpSubscriptionsSent.get() == 0)
        {
            return 0; //If no clean up messages are sent since last time then there should be nothing received at this time.
        }
        // The division is on longs, so the fraction is truncated before formatting: 2 received of
        // 3 sent gives 200 / 3 = 66, which is formatted as "66" and returned as 66.0.
        String formattedPercentage = mDecimalFormattter.format((mCleanUpSubscriptionsReceived.get() * 100 / mCleanUpSubscriptionsSent.get()));
        return Double.valueOf(formattedPercentage);
    }

    void incrementCallbackMessageDroppedCounter()
    {
        mMessageDroppedCounter.incrementAndGet();
    }

    void incrementCallbackMessageReceivedCounter()
    {
        mMessageReceivedCounter.incrementAndGet();
    }

    void incrementPublishedMessageDroppedCounter()
    {
        mPublishMessageDroppedCounter.incrementAndGet();
    }

    void incrementPublishedMessageSuccessCounter()
    {
        mPublishMessageSuccessCounter.incrementAndGet();
    }

    void incrementSubscriptionCounter()
    {
        mTotalSubscriptionCounter.incrementAndGet();
    }

    void decrementSubscriptionCounter()
    {
        mTotalSubscriptionCounter.decrementAndGet();
    }

    /**
     * Adds a batch count rather than one, so a single call can record several clean-up
     * subscriptions.
     */
    void incrementCleanUpSubscriptionsReceived(int aCleanUpSubscriptionsReceived)
    {
        mCleanUpSubscriptionsReceived.addAndGet(aCleanUpSubscriptionsReceived);
    }

    void incrementCleanUpSubscriptionsSent(int aCleanUpSubscriptionsSent)
    {
        mCleanUpSubscriptionsSent.addAndGet(aCleanUpSubscriptionsSent);
    }

    /**
     * Returns the queue itself, so callers share it with this service.
     */
    Queue<PushServerMonitorEvent> getEventQueue()
    {
        return mEventQueue;
    }
}
