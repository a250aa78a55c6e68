/*
 * Declares tenant-aware subscription bookkeeping. subscribe returns an id, and unsubscribe and
 * getSubscription later take that id together with the tenant id. getMatchingSubscriptions selects
 * the subscriptions that an inbound message should reach.
 */
package com.lanritec.platform.message.internal.broadcast.subscription;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.message.broadcast.MessageInbound;
import com.lanritec.platform.message.broadcast.NotificationAwareModule;
import com.lanritec.platform.message.broadcast.Subscription;
import com.lanritec.platform.message.broadcast.SubscriptionCondition;

import java.util.Collection;
import java.util.List;

public interface SubscriptionManager {
    String VERSION = ModuleVersion.register("$Id: SubscriptionManager.java 207100 2016-08-05 11:40:11Z jdoe $");

    String subscribe(String aClass, SubscriptionCondition aCondition, NotificationAwareModule aCallback,
        String aTenantId);

    boolean unsubscribe(String aSubscriptionId, String aTenantId);

    /**
     * Implementations choose how conditions are matched; the tenant argument scopes the search.
     */
    Collection<Subscription> getMatchingSubscriptions(MessageInbound aMessage, String aTenantId);

    List<String> getSubscriptions(String aTenantId);

    Subscription getSubscription(String aTenantId, String aSubscriptionId);

}
