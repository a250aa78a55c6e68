/*
 * Routes each subscription call to a DefaultSubscriptionManager kept per tenant id in a concurrent
 * map, and all of these share one TopicManager. A tenant's manager is created lazily on its first
 * subscribe. Nothing in this class removes a manager, so it stays in the map after its
 * subscriptions are gone. Unsubscribe and the lookup methods never create a manager: for an
 * unknown tenant they return false, an empty list or null.
 */
package com.lanritec.platform.message.internal.broadcast.subscription;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.Subscription;
import com.lanritec.platform.message.broadcast.SubscriptionCondition;
import com.lanritec.platform.message.internal.broadcast.TopicManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MultiTenantSubscriptionManager implements SubscriptionManager {

    /**
     * Version identifies current state of the file for source control and build purposes.
     */
    private static final String VERSION = ModuleVersion.register("$Id: MultiTenantSubscriptionManager.java 207321 2016-08-08 12:09:50Z jdoe $");

    private static final LogHelper oLog = new LogHelper(MultiTenantSubscriptionManager.class);

    private final TopicManager mTopicManager;

    /**
     * Keyed by tenant id. ConcurrentHashMap rejects null keys, so methods that skip
     * validateTenantIdentifier throw NullPointerException on a null tenant.
     */
    private final ConcurrentMap<String, DefaultSubscriptionManager> mTenantSubscriptions;

    public MultiTenantSubscriptionManager(TopicManager aTopicManager) {
        mTopicManager = aTopicManager;

        mTenantSubscriptions = new ConcurrentHashMap<>();
    }

    @Override
    public String subscribe(String aClass, SubscriptionCondition aCondition, NotificationAwareModule aCallback,
        String aTenantId) {
        // Blank tenant ids are rejected before a manager is created for them.
        validateTenantIdentifier(aTenantId);

        DefaultSubscriptionManager dSM = mTenantSubscriptions.get(aTenantId);

        if (dSM == null) {
            // We don't have a default subscription manager for this tenant yet. Create one and put it in the map.
            DefaultSubscriptionManager newDSM = new DefaultSubscriptionManager(mTopicManager);
            dSM = mTenantSubscriptions.putIfAbsent(aTenantId, newDSM);
            // If null is returned this thread won the race to put the key-value pair in the map, otherwise
            // we just lost the race to another thread and must use the DefaultSubscriptionManager given to us
            if (dSM == null) {
                dSM = newDSM;
                oLog.debug("Adding first subscription for tenant.");
            }
        }
        // The tenant id is still passed down, even though dSM already belongs to that tenant.
        String subscriptionId = dSM.subscribe(aClass, aCondition, aCallback, aTenantId);

        // getSize walks every tenant's manager, so the total is computed only when debug logging
        // is on.
        if (oLog.isDebugEnabled()) {
            oLog.debug("Total number of subscriptions : %d", getSize());
        }

        return subscriptionId;
    }

    @Override
    public boolean unsubscribe(String aSubscriptionId, String aTenantId) {
        oLog.debug("Unsubscribe request [SubscriptionId : %s]", aSubscriptionId);
        // The request is logged before the tenant id is validated, so a blank id is logged and
        // then throws.
        validateTenantIdentifier(aTenantId);

        DefaultSubscriptionManager sm = mTenantSubscriptions.get(aTenantId);

        // A tenant that never subscribed has no manager, which counts as no matching subscription.
        if (sm == null) {
            oLog.debug("No matching subscription found for id: " + aSubscriptionId);
            return false;
        }

        boolean unsubscribed = sm.unsubscribe(aSubscriptionId, aTenantId);
        if (oLog.isDebugEnabled()) {
            oLog.debug("Total number of subscriptions : %d", getSize());
        }

        return unsubscribed;
    }

    @Override
    public Collection<Subscription> getMatchingSubscriptions(MessageInbound aMessage, String aTenantId) {

        if (oLog.isDebugEnabled()) {
            oLog.debug("Getting matching subscriptions request [Message : %s]", aMessage);
        }

        // The tenant id is not validated here; a null id throws from the map lookup.
        DefaultSubscriptionManager sm = mTenantSubscriptions.get(aTenantId);

        if (sm == null) {
            return Collections.emptyList();
        }

        // The tenant is already resolved by the lookup above, so null is passed as the tenant
        // argument.
        return sm.getMatchingSubscriptions(aMessage, null);
    }

    /**
     * Sums the counts of all tenant managers. Iterating a ConcurrentHashMap is weakly consistent,
     * so changes made during the walk may or may not be counted.
     */
    protected int getSize() {
        int size = 0;

        for (Map.Entry<String, DefaultSubscriptionManager> entry : mTenantSubscriptions.entrySet()) {
            DefaultSubscriptionManager dsm = entry.getValue();
            if (dsm != null) {
                size += dsm.getSize();
            }
        }

        return size;
    }

    private void validateTenantIdentifier(String aTenantId) {
        if (StringUtils.isBlank(aTenantId)) {
            throw new IllegalArgumentException("A valid tenant identifier has to be specified.");
        }
    }

    @Override
    public List<String> getSubscriptions(String aTenantId) {

        // A tenant without a manager gets an empty list instead of null.
        DefaultSubscriptionManager dsm = mTenantSubscriptions.get(aTenantId);
        if (dsm == null) {
            oLog.debug("No subscription manager found for tenant " + aTenantId
                + ". Hence returning empty subscription count");
            return Collections.emptyList();
        }
        return dsm.getSubscriptions(aTenantId);
    }

    @Override
    public Subscription getSubscription(String aTenantId, String aSubscriptionId) {
        // Returns null both for an unknown tenant and, through dsm, possibly for an unknown id.
        DefaultSubscriptionManager dsm = mTenantSubscriptions.get(aTenantId);
        if (dsm == null) {
            oLog.debug("No subscription manager found for tenant " + aTenantId + " returning null");
            return null;
        }
        return dsm.getSubscription(aTenantId, aSubscriptionId);
    }

}
