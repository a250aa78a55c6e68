/*
 * Mutable holder for publish outcome counts, successes and failures, optionally tagged with a
 * tenant and a topic key. The tenant and topic key are set only at construction and have getters
 * but no setters. Both counts start at 0 and change only through their setters.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PRNodeNotificationPublishMetrics {
	
	private static final String VERSION = ModuleVersion.register("$Id: PRNodeNotificationPublishMetrics.java 207033 2016-08-05 08:35:45Z JaneSample $");
	
	private long mSuccessMsgCount;
	private long mFailureMsgCount;
	
	private String mTenantName;
	private String mTopicKey;
	
	
	/**
	 * Stores the tenant id argument in the field that getTenantName reads back.
	 */
	public PRNodeNotificationPublishMetrics(String aTenantId, String aTopickey){
		mTenantName = aTenantId;
		mTopicKey  = aTopickey;
	}
	
	/**
	 * Leaves tenant name and topic key null, so their getters return null for metrics built this
	 * way.
	 */
	public PRNodeNotificationPublishMetrics(){
		
	}
	
	public long getSuccessMsgCount() {
		return mSuccessMsgCount;
	}
	
	public void setSuccessMsgCount(long mSuccessMsgCount) {
		this.mSuccessMsgCount = mSuccessMsgCount;
	}
	
	public long getFailureMsgCount() {
		return mFailureMsgCount;
	}
	
	public void setFailureMsgCount(long mFailureMsgCount) {
		this.mFailureMsgCount = mFailureMsgCount;
	}
	
	public String getTenantName(){
		return mTenantName;
	}

	public String getTopicKey() {
		return mTopicKey;
	}

	/**
	 * Prints only the two counts, not the tenant name or topic key, so two instances for different
	 * topics can print identically.
	 */
	public String toString(){
		return new ToStringBuilder(this,ToStringStyle.SHORT_PREFIX_STYLE).
				append("Success Message Count", this.mSuccessMsgCount).
				append("Failure Message Count", this.mFailureMsgCount).toString();
		
	}
	

}
