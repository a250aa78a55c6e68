/*
 * Mutable holder for a single cluster-wide figure, the topic count, set and read through its
 * accessors and rendered by toString.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PRClusterNotificationStatistics {

	private static final String VERSION = ModuleVersion.register("$Id: PRClusterNotificationStatistics.java 207033 2016-08-05 08:35:45Z JaneSample $");
	
	private long mTopicCount;

	public long getTopicCount() {
		return mTopicCount;
	}

	public void setTopicCount(long aTopicCount) {
		this.mTopicCount = aTopicCount;
	}
	
	/**
	 * SHORT_PREFIX_STYLE puts the short class name first, so a count of 5 prints as
	 * PRClusterNotificationStatistics[TopicCount=5].
	 */
	public String toString(){
		
		return new ToStringBuilder(this,ToStringStyle.SHORT_PREFIX_STYLE).
				append("TopicCount", this.mTopicCount).toString();
	}
}
