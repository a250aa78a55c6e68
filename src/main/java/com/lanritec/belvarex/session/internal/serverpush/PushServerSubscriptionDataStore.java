/*
 * Indexes push subscriptions held on this node in two ways: a flat map from subscription ID to its
 * data, and a nested map from requestor ID to thread name to the set of subscription IDs. Both are
 * filled from the Subscriber inside each SubscriptionData. Adding and removing keep the two maps
 * in step. The query methods walk the nested index and look each ID up in the flat map, returning
 * new collections each time.
 */
package com.lanritec.belvarex.session.internal.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.Subscriber;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionData;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory data store for subscriptions and their details. Useful to get view of all subscriptions on this node or
 * to get details of a single subscription when a unique subscription ID is given.
 * 
 *
 */
public class PushServerSubscriptionDataStore
{
   private static final String VERSION = ModuleVersion.register("$Id: PushServerSubscriptionDataStore.java 202275 2016-07-07 09:53:08Z JohnRoe $");

   /**
    * Keeps set of subscription IDs per thread for each requestor. Map<requestor ID, Map<Thread Name, Set<subscription IDs>>>
    */
   private final Map<String, Map<String, Set<String>>> mRequestorSubscriptions;

   /**
    * Subscription Data per Subscription ID. Map<Subscription ID, Subscription Data>
    */
   private final Map<String, SubscriptionData> mSubscriptions;

   public PushServerSubscriptionDataStore()
   {
      // The outer index is a ConcurrentHashMap, which rejects null keys, so a subscriber's
      // requestor ID must not be null; the inner maps and sets are plain HashMaps and HashSets.
      mRequestorSubscriptions = new ConcurrentHashMap<>();
      mSubscriptions = new HashMap<>();
   }

   protected void addSubscriptionData(String aSubscriptionId, SubscriptionData aSubscriptionData)
   {
      Subscriber subscriber = aSubscriptionData.getSubscriber();
      String requestorId = subscriber.getRequestorId();
      String threadName = subscriber.getThreadName();

      mSubscriptions.put(aSubscriptionId, aSubscriptionData);

      // Inner levels are created on demand: adding s1 and then s2 for requestor R on thread T1
      // gives R -> T1 -> {s1, s2}. Adding s1 a second time leaves the set unchanged, while the
      // flat map keeps the newer data.
      Map<String, Set<String>> reqSubscriptoions = mRequestorSubscriptions.get(requestorId);
      if (reqSubscriptoions == null)
      {
         reqSubscriptoions = new HashMap<>();
         mRequestorSubscriptions.put(requestorId, reqSubscriptoions);
      }
      Set<String> threadSubscriptions = reqSubscriptoions.get(threadName);

      if (threadSubscriptions == null)
      {
         threadSubscriptions = new HashSet<>();
         reqSubscriptoions.put(threadName, threadSubscriptions);
      }
      threadSubscriptions.add(aSubscriptionId);
   }

   /**
    * An unknown subscription ID is ignored.
    */
   protected void removeSubscriptionData(String aSubscriptionId)
   {
      SubscriptionData subscription = mSubscriptions.get(aSubscriptionId);
      if (subscription != null)
      {
         Subscriber subscriber = subscription.getSubscriber();
         String requestorId = subscriber.getRequestorId();
         String threadName = subscriber.getThreadName();

         // Removal prunes upward: continuing the example, removing s1 leaves T1 -> {s2}, and
         // removing s2 empties T1, so T1 is dropped, then R, leaving no entry for the requestor.
         mRequestorSubscriptions.get(requestorId).get(threadName).remove(aSubscriptionId);

         if (mRequestorSubscriptions.get(requestorId).get(threadName).isEmpty())
         {
            mRequestorSubscriptions.get(requestorId).remove(threadName);
            if(mRequestorSubscriptions.get(requestorId).size() == 0)
            {
               mRequestorSubscriptions.remove(requestorId);
            }
         }

         mSubscriptions.remove(aSubscriptionId);
      }
   }

   protected SubscriptionData getSubscriptionData(String aSubscriptionId)
   {
      return mSubscriptions.get(aSubscriptionId);
   }

   /**
    * Gathers every subscription ID across all threads of the requestor into a new map keyed by ID;
    * an unknown requestor yields an empty map.
    */
   protected Map<String, SubscriptionData> getRequestorSubscriptions(String aRequestorId)
   {
      Map<String, SubscriptionData> subscriptions = new HashMap<>();
      Map<String, Set<String>> subscriptionsMap = mRequestorSubscriptions.get(aRequestorId);

      if (subscriptionsMap == null)
      {
         return subscriptions;
      }

      Set<String> subscriptionSet;
      for (Set<String> value : subscriptionsMap.values())
      {
         subscriptionSet = value;
         for (String sub : subscriptionSet)
         {
            subscriptions.put(sub, mSubscriptions.get(sub));
         }
      }

      return subscriptions;
   }

   /**
    * The same lookup narrowed to one thread; an unknown requestor or thread yields an empty map.
    */
   protected Map<String, SubscriptionData> getThreadSubscriptions(String aRequestorId, String aThreadName)
   {
      Map<String, SubscriptionData> subscriptions = new HashMap<>();
      Map<String, Set<String>> subscriptionsMap = mRequestorSubscriptions.get(aRequestorId);
      if (subscriptionsMap == null || !subscriptionsMap.containsKey(aThreadName))
      {
         return subscriptions;
      }
      for (String sub : subscriptionsMap.get(aThreadName))
      {
         subscriptions.put(sub, mSubscriptions.get(sub));
      }

      return subscriptions;
   }

   /**
    * Collects the portal name of every subscription of the requestor; the set collapses names
    * repeated across threads or subscriptions.
    */
   protected Set<String> getPortalNamesForRequestor(String aRequestorId)
   {
      Set<String> portalNames = new HashSet<>();
      Map<String, Set<String>> subscriptionsMap = mRequestorSubscriptions.get(aRequestorId);

      if (subscriptionsMap != null)
      {
         for (Set<String> value : subscriptionsMap.values())
         {
            Set<String> subscriptionSet = value;
            for (String sub : subscriptionSet)
            {
               String portalName = mSubscriptions.get(sub).getSubscriber().getPortalName();
               portalNames.add(portalName);
            }
         }
      }

      return portalNames;
   }

   protected Set<String> getAllSubscribedRequestorIds()
   {
      Collection<String> requestorIds = mRequestorSubscriptions.keySet();
      // A copy is returned so the caller can iterate while subscriptions are added or removed.
      Set<String> copyofRequestorIds = new HashSet<>(requestorIds);

      return copyofRequestorIds;
   }
}
