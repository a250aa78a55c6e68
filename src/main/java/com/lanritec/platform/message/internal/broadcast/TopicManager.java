/*
 * Tracks open broadcast topics in a concurrent map from topic key to channel, building a
 * BroadcastCommunication the first time a key is opened and closing and removing it when the key
 * is closed. The public open and close calls first turn a class and tenant into a key through
 * getTopicKey, then change the map, then publish a PRTopicMonitorEvent on the EventBus. Every
 * channel shares the same MessageAPI and NotificationListener given to the constructor, and the
 * mIsMT flag decides whether the tenant id becomes part of each key.
 */
package com.lanritec.platform.message.internal.broadcast;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.message.MessageAPI;
import com.lanritec.platform.message.internal.events.PRTopicMonitorEvent;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TopicManager {

    /**
     * Version identifies current state of the file for source control and build purposes.
     */
    private static final String VERSION = ModuleVersion.register("$Id: TopicManager.java 207069 2016-08-05 10:16:55Z jdoe $");

    private static final LogHelper oLog = new LogHelper(TopicManager.class);

    /**
     * Every key built by getTopicKey starts with this prefix.
     */
    private static final String TOPIC_NAMESPACE_PREFIX = "NM-";

    private final MessageAPI mCoreMessage;

    private final NotificationListener mNotificationListener;

    /**
     * Holds at most one channel per key, because entries are only added through putIfAbsent. It is
     * safe to read and write from several threads at once.
     */
    private final ConcurrentMap<String, DistributedCommunication> mSubscribedTopics;

    /**
     * When set, keys include the tenant id; when clear, every tenant with the same class maps to
     * one key.
     */
    private final boolean mIsMT;

    public TopicManager(MessageAPI aCoreMessage, NotificationListener aNotificationListener, boolean aIsMT)
    {
        mCoreMessage = aCoreMessage;
        mNotificationListener = aNotificationListener;
        mSubscribedTopics = new ConcurrentHashMap<>();
        mIsMT = aIsMT;
    }

    public void openTopicForClass(String aClass, String aTenantId) {

        oLog.debug("Opening topic for class : %s", aClass);

        final String topicKey = getTopicKey(aClass, aTenantId);

        openTopic(topicKey);

        // The open event is published whether or not openTopic created a new channel, so a
        // repeated open still produces an event.
        EventBus.publish(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.OPEN_TOPIC, aTenantId,
            topicKey));
    }

    public void closeTopicForClass(String aClass, String aTenantId) {

        oLog.debug("Closing topic for class : %s", aClass);

        final String topicKey = getTopicKey(aClass, aTenantId);

        closeTopic(topicKey);

        // The close event is published even when closeTopic found no channel and only logged an
        // error.
        EventBus.publish(new PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType.CLOSE_TOPIC, aTenantId,
            topicKey));
    }

    /**
     * Builds the key from the prefix, the upper-cased tenant id, a dash and the upper-cased class;
     * for tenant acme and class Order the parts are NM-, ACME, - and ORDER. Without mIsMT only NM-
     * and ORDER are used. Upper-casing means Order and ORDER give the same key.
     */
    public String getTopicKey(String aClass, String aTenantId){

        String topicKey;

        // Only the class is checked. With mIsMT set, a null tenant id throws NullPointerException
        // at toUpperCase.
        if(aClass == null || "".equals(aClass))
            throw new IllegalArgumentException("The associated class for the passed message is invalid. Class: " + aClass);

        if (this.mIsMT) {
            topicKey = StringUtils.concat(1, TOPIC_NAMESPACE_PREFIX, aTenantId.toUpperCase(), "-", aClass.toUpperCase());
        } else {
            topicKey = StringUtils.concat(1, TOPIC_NAMESPACE_PREFIX, aClass.toUpperCase());
        }

        return topicKey;
    }

    private void openTopic(final String aTopicKey) {

        // This plain get skips building a channel when the key is already open. The putIfAbsent
        // below settles the case where two threads both see null, and only one channel is stored.
        if(null == mSubscribedTopics.get(aTopicKey)) {

            BroadcastCommunication newBCChannel = new BroadcastCommunication(mCoreMessage, aTopicKey,
                mNotificationListener);
            DistributedCommunication channel = mSubscribedTopics.putIfAbsent(aTopicKey, newBCChannel);

            // A null result means this call stored newBCChannel; otherwise another thread's
            // channel was already there.
            if(null == channel) {

                oLog.debug("Topic added: %s , Total number of subscribed topics : %d ", aTopicKey,
                    mSubscribedTopics.size());
            }
        }
    }

    private void closeTopic(final String aTopicKey) {

        // remove is atomic, so when two threads close the same key only one of them receives the
        // channel and closes it.
        final DistributedCommunication channel = mSubscribedTopics.remove(aTopicKey);

        if(channel!=null){
            channel.close();
            if (oLog.isDebugEnabled()) {
                oLog.debug("Topic closed: %s, Total number of subscribed topics : %d ",
                    aTopicKey, mSubscribedTopics.size());
            }
        }else{
            // Closing a key that is not open logs an error but does not throw.
            oLog.error("Close topic called on a topic that is not open. Topic: %s ", aTopicKey);
        }
    }

    protected boolean isTopicExist(String topicKey) {
        return mSubscribedTopics.containsKey(topicKey);
    }
}
