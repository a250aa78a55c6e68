/*
 * Mutable holder for message size statistics of publishing for one tenant and topic key: minimum
 * and maximum as whole numbers and the average as a double. Tenant and topic key are fixed by the
 * only constructor. The three sizes start at 0 and are set independently, so nothing here keeps
 * the minimum at or below the average or the maximum.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PRNodeNotificationPublishStatistics {
	private static final String VERSION = ModuleVersion.register("$Id: PRNodeNotificationPublishStatistics.java 207033 2016-08-05 08:35:45Z JaneSample $");
	
	private long mMinMsgSize;
	private long mMaxMsgSize;
	/**
	 * A double so that an average such as (3 + 4) / 2 = 3.5 is held without truncation.
	 */
	private double mAvgMsgSize;
	
	private String mTenantName;
	
	private String mTopicKey;
	
	public String getTenantName(){
		return mTenantName;
	}
	
	public String getTopicKey(){
		return mTopicKey;
	}
	
	public PRNodeNotificationPublishStatistics(String aTenantId, String aTopickey){
		mTenantName = aTenantId;
		mTopicKey  = aTopickey;
	}
	
	
	public long getMinMsgSize() {
		return mMinMsgSize;
	}
	
	public void setMinMsgSize(long aMinSize) {
		this.mMinMsgSize = aMinSize;
	}
	
	public long getMaxMsgSize() {
		return mMaxMsgSize;
	}
	
	public void setMaxMsgSize(long aMaxSize) {
		this.mMaxMsgSize = aMaxSize;
	}
	
	public double getAvgMsgSize() {
		return mAvgMsgSize;
	}
	
	public void setAvgMsgSize(double aAvgSize) {
		this.mAvgMsgSize = aAvgSize;
	}
	
	/**
	 * Includes the tenant name and the three sizes but not the topic key.
	 */
	public String toString(){
		return new ToStringBuilder(this,ToStringStyle.SHORT_PREFIX_STYLE)
				.append("TenantName", this.mTenantName)
				.append("Minimum Message Size", this.mMinMsgSize)
				.append("Maximum Message Size", this.mMaxMsgSize)
				.append("Average Message Size", this.mAvgMsgSize).toString();
			
	}
}
