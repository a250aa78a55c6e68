/*
 * Mutable snapshot of one topic within one tenant: publish success and failure counts, a
 * subscription count and a liveness flag. Tenant id and topic name are fixed by the only
 * constructor and have no getters, so they surface only in toString. The counts start at 0 and the
 * flag at false until their setters are called.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PRTopicMetrics {
	
	private static final String VERSION = ModuleVersion.register("$Id: PRTopicMetrics.java 207033 2016-08-05 08:35:45Z JaneSample $");
	
	/**
	 * Topic name we are dealing with. 
	 */
	private String mTopicName;
	private String mTenantId;
	private long mPublishMessageSuccessCount;
	private long mPublishMessageFailCount;
	private long mSubscriptionCount;
	/**
	 * Read through isTopicAlive and written through setTopicStatus; it stays false, the default,
	 * until it is set.
	 */
	private boolean mTopicStatus;
	
	public PRTopicMetrics(String aTenantId, String aTopicName){
		mTenantId = aTenantId;
		mTopicName = aTopicName;
	}
	
	public long getSubscriptionCount() {
		return mSubscriptionCount;
	}
	public void setSubscriptionCount(long aSubscriptionCount) {
		this.mSubscriptionCount = aSubscriptionCount;
	}
	public long getPublishMessageSuccessCount() {
		return mPublishMessageSuccessCount;
	}
	public void setPublishMessageSuccessCount(long aPublishMessageSuccessCount) {
		this.mPublishMessageSuccessCount = aPublishMessageSuccessCount;
	}
	public long getPublishMessageFailCount() {
		return mPublishMessageFailCount;
	}
	public void setPublishMessageFailCount(long aPublishMessageFailCount) {
		this.mPublishMessageFailCount = aPublishMessageFailCount;
	}
	public boolean isTopicAlive() {
		return mTopicStatus;
	}
	public void setTopicStatus(boolean aStatus) {
		this.mTopicStatus = aStatus;
	}
	/**
	 * Lists all six fields in declaration-like order; for a live topic with 3 subscriptions the
	 * output ends with SubscriptionCount=3,TopicStatus=true].
	 */
	public String toString(){
		
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
				append("TopicName", this.mTopicName).
				append("TenantId", this.mTenantId).
				append("PublishMessageSuccessCount", this.mPublishMessageSuccessCount).
				append("PublishMessageFailCount", this.mPublishMessageFailCount).
				append("SubscriptionCount", this.mSubscriptionCount).
				append("TopicStatus", this.mTopicStatus).toString();
	}
	

}
