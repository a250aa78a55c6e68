/*
 * Keeps each push subscription in two places: subscribe registers a condition with the
 * NotificationAPI, then stores the SubscriptionData, with the notification id it got back, in a
 * local PushServerSubscriptionDataStore keyed by subscription id. Unsubscribe reverses both steps,
 * and the bulk and query methods read the local store by requestor, thread or portal. Writes for
 * one requestor run under the write side of a striped lock keyed on the requestor id, and reads
 * take the read side of the same stripe. A monitor event is posted on the EventBus after each
 * successful create or clear.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.google.common.util.concurrent.Striped;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.PushException;
import com.lanritec.belvarex.session.external.serverpush.Subscriber;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionSettings;
import com.lanritec.belvarex.session.internal.serverpush.monitoring.PushServerMonitorEvent;
import com.lanritec.platform.message.broadcast.MatchAllCondition;
import com.lanritec.platform.message.broadcast.NotificationAPI;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.SubscriptionCondition;
import com.lanritec.platform.message.broadcast.TermsCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

public class DefaultSubscriptionManager implements SubscriptionManager
{
    private static final String VERSION = ModuleVersion.register("$Id: DefaultSubscriptionManager.java 205507 2016-07-27 11:31:42Z devuser $");

    private static final LogHelper oLog = new LogHelper(DefaultSubscriptionManager.class);
    /**
     * Guava maps each requestor id by hash onto one of these four locks. Calls for the same
     * requestor always land on the same lock, but different requestors can share a stripe and
     * block each other.
     */
    private static final int LOCK_STRIPES = 4;

    private NotificationAPI mNotificationAPI;
    private Striped<ReadWriteLock> mRequestorStripedLock;
    /**
     * Unsubscribe later hands the notification id stored on each entry back to the
     * NotificationAPI.
     */
    protected PushServerSubscriptionDataStore mSubscriptionDataStore;

    public DefaultSubscriptionManager(NotificationAPI aNotificationAPI)
    {
        mNotificationAPI = aNotificationAPI;
        mSubscriptionDataStore = new PushServerSubscriptionDataStore();
        mRequestorStripedLock = Striped.readWriteLock(LOCK_STRIPES);
    }

    /**
     * The id returned is the one aSubscriptionData already carries; this method only reads it.
     */
    public String subscribe(SubscriptionData aSubscriptionData, NotificationAwareModule aCallback)
    {
        Subscriber subscriber = aSubscriptionData.getSubscriber();
        String requestorId = subscriber.getRequestorId();
        // Lock the requestorID by stripedLock
        mRequestorStripedLock.get(requestorId).writeLock().lock();
        try
        {
            // Subscribe to NotificationAPI.
            String notificationSubscriptionId = mNotificationAPI.subscribe(aSubscriptionData
                            .getClassName(), getCondition(aSubscriptionData.getSettings()) ,aCallback, subscriber.getTenantId());
            // The id must be set before the store insert, because unsubscribe reads it from the
            // stored entry. If the NotificationAPI call throws, nothing is stored and the finally
            // block still releases the lock.
            aSubscriptionData.setNotificationSubscriptionId(notificationSubscriptionId);
            aSubscriptionData.touchUpdateTime();

            // Add the subscription to the local store.
            mSubscriptionDataStore.addSubscriptionData(aSubscriptionData.getSubscriptionId(), aSubscriptionData);
        }
        finally
        {
            mRequestorStripedLock.get(requestorId).writeLock().unlock();
        }

        // Published only after the lock is released and only if nothing was thrown above.
        EventBus.publish(new PushServerMonitorEvent(PushServerMonitorEvent.Type.SUBSCRIPTION_CREATED));

        oLog.debug("Added subscription with identifier: %s", aSubscriptionData.toString());
        return aSubscriptionData.getSubscriptionId();

    }

    public void unsubscribe(String aSubscriptionId) throws PushException
    {
        // If this is a regular subscription we will have stored it locally.
        SubscriptionData subscriptionData = mSubscriptionDataStore.getSubscriptionData(aSubscriptionId);

        //If subscription data is not found throw an exception
        if (subscriptionData == null)
        {
            throw new PushException("Unsubscribe failed for subscriptionID : " + aSubscriptionId);
        }

        // Retrieve the NotificationAPI subscription id, if any, and unsubscribe from NotificationAPI.
        String requestorId = subscriptionData.getSubscriber().getRequestorId();
        String tenantId = subscriptionData.getSubscriber().getTenantId();
        //Lock the requestorID by stripedLock
        mRequestorStripedLock.get(requestorId).writeLock().lock();
        try
        {
            String notificationSubscriptionId = subscriptionData.getNotificationSubscriptionId();
            boolean isUnsubscribed = mNotificationAPI.unsubscribe(notificationSubscriptionId, tenantId);
            // The local entry is removed whatever the NotificationAPI reports. A failed
            // unsubscribe therefore still throws PushException but leaves no local record, and the
            // cleared event is published only on success.
            mSubscriptionDataStore.removeSubscriptionData(aSubscriptionId);
            if (!isUnsubscribed)
            {
                throw new PushException("Unsubscribe failed for subscriptionID : " + aSubscriptionId);
            }

            EventBus.publish(new PushServerMonitorEvent(PushServerMonitorEvent.Type.SUBSCRIPTION_CLEARED));

        }
        finally
        {
            mRequestorStripedLock.get(requestorId).writeLock().unlock();
        }
        oLog.debug("Unsubscribe request for SubscriptionId : %s is successful", aSubscriptionId);
    }

    /**
     * Builds a SubscriptionCondition from the settings of the SubscriptionData
     * @param aSettings
     */
    private SubscriptionCondition getCondition(SubscriptionSettings aSettings)
    {
        SubscriptionCondition retVal;
        // Only a null condition name selects MatchAllCondition; an empty name still builds a
        // TermsCondition.
        if (aSettings.getConditionName()!=null)
            retVal =  new TermsCondition(aSettings.getConditionName(), aSettings.getConditionValues());
        else
            retVal = new MatchAllCondition();
        return retVal;
    }

    /**
     * A failure on one subscription is logged and the loop moves on to the rest. Each unsubscribe
     * takes and releases the requestor's lock by itself, so the loop as a whole is not atomic.
     */
    public void unsubscribeAll(String aRequestorId)
    {
        Map<String, SubscriptionData> subscriptions = mSubscriptionDataStore.getRequestorSubscriptions(aRequestorId);
        for (String subscriptionId : subscriptions.keySet())
        {
            try
            {
                unsubscribe(subscriptionId);
            }
            catch (PushException e)
            {
                oLog.error("Unsubscribe failed for subscriptionID : %s ", subscriptionId, e);
            }
        }
    }

    /**
     * Same loop as the requestor-wide variant, limited to the subscriptions the store holds for
     * aThreadName under aRequestorId.
     */
    public void unsubscribeAll(String aRequestorId, String aThreadName)
    {
        Map<String, SubscriptionData> subscriptions = mSubscriptionDataStore.getThreadSubscriptions(aRequestorId, aThreadName);
        for (String subscriptionId : subscriptions.keySet())
        {
            try
            {
                unsubscribe(subscriptionId);
            }
            catch (PushException e)
            {
                oLog.error("Unsubscribe failed for subscriptionID : %s ", subscriptionId, e);
            }
        }
    }

    /**
     * The read lock makes the lookup wait for any subscribe or unsubscribe in progress on the same
     * stripe.
     */
    public Map<String, SubscriptionData> getRequestorSubscriptions(String aRequestorId) {
        Map<String, SubscriptionData> requestorSubscriptions = new HashMap<>();

        try{
            mRequestorStripedLock.get(aRequestorId).readLock().lock();
            requestorSubscriptions = mSubscriptionDataStore.getRequestorSubscriptions(aRequestorId);
        } finally {
            mRequestorStripedLock.get(aRequestorId).readLock().unlock();
        }
        return  requestorSubscriptions;
    }

    /**
     * Same read-lock pattern, filtered by thread.
     */
    public Map<String, SubscriptionData> getThreadSubscriptions(String aRequestorId, String aThreadName) {
        Map<String, SubscriptionData> threadSubscriptions = new HashMap<>();

        try{
            mRequestorStripedLock.get(aRequestorId).readLock().lock();
            threadSubscriptions = mSubscriptionDataStore.getThreadSubscriptions(aRequestorId, aThreadName);
        } finally {
            mRequestorStripedLock.get(aRequestorId).readLock().unlock();
        }
        return  threadSubscriptions;
    }

    public Set<String> getPortalNamesForRequestor(String aRequestorId){
        Set<String> portalNames = new HashSet<>();

        try{
            mRequestorStripedLock.get(aRequestorId).readLock().lock();
            portalNames = mSubscriptionDataStore.getPortalNamesForRequestor(aRequestorId);
        } finally {
            mRequestorStripedLock.get(aRequestorId).readLock().unlock();
        }
        return  portalNames;
    }

    /**
     * Returns requestor id, then portal name, then subscriptions. The id set is read without a
     * lock and each requestor is then read under its own read lock, so the result is not one
     * consistent snapshot.
     */
    public Map<String, Map<String, List<SubscriptionData>>> getAllRequestorsSubscriptions(){
        Set<String> requestorIds = mSubscriptionDataStore.getAllSubscribedRequestorIds();
        Map<String,Map<String, List<SubscriptionData>>> allRequestorsSubscriptionData = new HashMap<>();

        for (String requestorId: requestorIds) {
            Map<String, SubscriptionData> requestorSubscriptions = getRequestorSubscriptions(requestorId);
            Map<String, List<SubscriptionData>> portalSubscriptions = new HashMap<>();

            //Build map with portal name as key for each requestor
            for (SubscriptionData subscriptionData: requestorSubscriptions.values()) {
                String portalName = subscriptionData.getSubscriber().getPortalName();
                // Example: A and B with portal P1 and C with portal P2 give {P1: [A, B], P2: [C]}.
                // List order follows the requestor map's iteration order.
                if(portalSubscriptions.containsKey(portalName)){
                    portalSubscriptions.get(portalName).add(subscriptionData);
                }else{
                    List<SubscriptionData> portalSubscriptionsList = new ArrayList<>();
                    portalSubscriptionsList.add(subscriptionData);
                    portalSubscriptions.put(portalName, portalSubscriptionsList);
                }

            }
            allRequestorsSubscriptionData.put(requestorId, portalSubscriptions);
        }
        return allRequestorsSubscriptionData;
    }
}
