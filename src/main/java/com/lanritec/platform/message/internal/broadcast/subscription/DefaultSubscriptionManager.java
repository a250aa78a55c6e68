/*
 * Keeps subscriptions in two concurrent maps: one by random UUID id, and one holding the id list
 * for each upper-cased class name. The topic manager opens or closes a class topic when that list
 * is created or becomes empty. subscribe, unsubscribe and the id snapshot in
 * getMatchingSubscriptions all lock the class map, so list changes and topic calls happen as one
 * step. Each snapshot id is then tested against the message outside the lock.
 */
package com.lanritec.platform.message.internal.broadcast.subscription;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.Subscription;
import com.lanritec.platform.message.broadcast.SubscriptionCondition;
import com.lanritec.platform.message.internal.broadcast.TopicManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subscriptions of one tenant (or of the whole node outside multi-tenancy), by class. The topic of
 * a class is opened with its first subscription and closed with its last one.
 */
public class DefaultSubscriptionManager implements SubscriptionManager {

    private static final LogHelper oLog = new LogHelper(DefaultSubscriptionManager.class);

    private final TopicManager mTopicManager;

    /** Subscriptions by id. */
    private final Map<String, Subscription> mSubscriptions = new ConcurrentHashMap<>();

    /** Subscription ids by upper-cased class name. */
    private final Map<String, List<String>> mClassSubscriptions = new ConcurrentHashMap<>();

    public DefaultSubscriptionManager(TopicManager aTopicManager) {
        mTopicManager = aTopicManager;
    }

    @Override
    public String subscribe(String aClass, SubscriptionCondition aCondition, NotificationAwareModule aCallback,
        String aTenantId) {
        // Only the class and callback are checked; the condition and tenant id are passed on as
        // given.
        if (aClass == null || aClass.isEmpty() || aCallback == null)
            throw new IllegalArgumentException("A class and a callback are required to subscribe. Class: " + aClass);

        Subscription subscription = new Subscription(aClass, aCondition, aCallback, aTenantId);
        String id = UUID.randomUUID().toString();
        subscription.setSubscriptionId(id);

        // Upper-casing lets "Order" and "ORDER" share one id list and one topic, which is opened
        // with the class name as spelled by the first subscriber.
        String key = aClass.toUpperCase();
        // Lookup, creation and add happen under one lock, so two concurrent first subscribers
        // cannot both create the list and open the topic twice.
        synchronized (mClassSubscriptions) {
            List<String> ids = mClassSubscriptions.get(key);
            if (ids == null) {
                ids = new ArrayList<>();
                mClassSubscriptions.put(key, ids);
                mTopicManager.openTopicForClass(aClass, aTenantId);
            }
            ids.add(id);
            mSubscriptions.put(id, subscription);
        }
        oLog.debug("Subscribed %s to class %s", id, aClass);
        return id;
    }

    @Override
    public boolean unsubscribe(String aSubscriptionId, String aTenantId) {
        synchronized (mClassSubscriptions) {
            // Removing under the same lock as subscribe stops a concurrent subscribe from adding
            // its id to a list that is about to be dropped. An unknown or already removed id
            // returns false, so a repeated unsubscribe returns false.
            Subscription subscription = mSubscriptions.remove(aSubscriptionId);
            if (subscription == null)
                return false;
            String key = subscription.getClassName().toUpperCase();
            List<String> ids = mClassSubscriptions.get(key);
            if (ids != null) {
                ids.remove(aSubscriptionId);
                if (ids.isEmpty()) {
                    mClassSubscriptions.remove(key);
                    // The topic is closed with the subscription's own class name and tenant, not
                    // with the aTenantId argument.
                    mTopicManager.closeTopicForClass(subscription.getClassName(), subscription.getTenantId());
                }
            }
            return true;
        }
    }

    @Override
    public Collection<Subscription> getMatchingSubscriptions(MessageInbound aMessage, String aTenantId) {
        List<Subscription> matches = new ArrayList<>();
        String className = aMessage.getClassName();
        if (className == null)
            return matches;
        List<String> ids;
        synchronized (mClassSubscriptions) {
            List<String> current = mClassSubscriptions.get(className.toUpperCase());
            if (current == null)
                return matches;
            // The copy lets matching run without the lock; an id removed meanwhile finds no
            // subscription below and is skipped.
            ids = new ArrayList<>(current);
        }
        for (String id : ids) {
            Subscription subscription = mSubscriptions.get(id);
            if (subscription != null && subscription.matches(aMessage))
                matches.add(subscription);
        }
        return matches;
    }

    @Override
    public List<String> getSubscriptions(String aTenantId) {
        // Returns ids from every tenant held by this manager; aTenantId is not used.
        return new ArrayList<>(mSubscriptions.keySet());
    }

    @Override
    public Subscription getSubscription(String aTenantId, String aSubscriptionId) {
        return mSubscriptions.get(aSubscriptionId);
    }

    /** Number of subscriptions held. */
    int getSize() {
        return mSubscriptions.size();
    }
}
