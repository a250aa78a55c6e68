/*
 * Carries one monitoring event through the event buses. The constructors form two groups: topic
 * events set tenant, topic and message size and leave duration at 0, and duration events leave
 * tenant and topic null and size 0. Fields are set only in the constructors and are read through
 * getters.
 */
package com.lanritec.platform.message.internal.events;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.message.internal.monitor.NotificationMonitorService;

public class PRTopicMonitorEvent {
    /**
     * Version identifies current state of the file for source control and build purposes.
     */
    private static final String VERSION = ModuleVersion.register("$Id: PRTopicMonitorEvent.java 207060 2016-08-05 09:37:41Z asmith $");

    private String mTopicKey;

    private NotificationMonitorService.MonitorEventType mEventType;

    private String mTenantId;

    private int mMsgSize;
    private long mMsgDuration;

    public PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType aEventType, String aTenantId,
        String aTopicKey) {
        // A topic event created without a size reports a message size of 0.
        this(aEventType, aTenantId, aTopicKey, 0);
    }

    public PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType aEventType, String aTenantId,
        String aTopicKey, int aMessageSize) {
        mEventType = aEventType;
        mTopicKey = aTopicKey;
        mTenantId = aTenantId;
        mMsgSize = aMessageSize;

    }

    public PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType aEventType) {
        // Without a duration the event reports 0, and tenant and topic stay null.
        this(aEventType, 0L);
    }

    public PRTopicMonitorEvent(NotificationMonitorService.MonitorEventType aEventType, long aMessageDuration) {
        mEventType = aEventType;
        mMsgDuration = aMessageDuration;
    }

    /**
     * Only the event type is included, so log lines for this event do not show tenant, topic, size
     * or duration.
     */
    @Override
    public String toString() {
        return "PRTopicMonitorEvent [mEventType=" + mEventType + "]";
    }

    public String getTenantId() {
        return mTenantId;
    }

    public String getTopicKey() {
        return mTopicKey;
    }

    public NotificationMonitorService.MonitorEventType getEventType() {
        return mEventType;
    }

    public int getMessageSize() {
        return mMsgSize;
    }

    public long getMessageDuration() {
        return mMsgDuration;
    }

}
