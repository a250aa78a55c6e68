/*
 * Mutable holder for one per-node figure, a subscriptions count, which stays 0 until
 * setSubscriptionsCount is called.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PRNodeNotificaitonStatistics {

	private static final String VERSION = ModuleVersion.register("$Id: PRNodeNotificaitonStatistics.java 207033 2016-08-05 08:35:45Z JaneSample $");
	
	private long mSubscriptionsCount;

	public long getSubscriptionsCount() {
		return mSubscriptionsCount;
	}

	public void setSubscriptionsCount(long aSubscriptionsCount) {
		this.mSubscriptionsCount = aSubscriptionsCount;
	}
	
	/**
	 * With SHORT_PREFIX_STYLE, a count of 12 prints as
	 * PRNodeNotificaitonStatistics[SubscriptionsCount=12].
	 */
	public String toString(){
		
		return new ToStringBuilder(this,ToStringStyle.SHORT_PREFIX_STYLE).
				append("SubscriptionsCount",this.mSubscriptionsCount).toString();
	}
}
