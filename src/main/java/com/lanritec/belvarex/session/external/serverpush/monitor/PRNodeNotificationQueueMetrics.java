/*
 * A mutable holder that the implementation fills through setQueueSize and callers read or log
 * through toString; the setter does no checks, so any int value is stored as given.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds a single queue size snapshot as an int, defaulting to zero when unset.
 */
public class PRNodeNotificationQueueMetrics {
	
	private static final String VERSION = ModuleVersion.register("$Id: PRNodeNotificationQueueMetrics.java 207033 2016-08-05 08:35:45Z JaneSample $");
	
	/**
	 * As an int, this size is capped at Integer.MAX_VALUE, unlike the long counts in the other
	 * holders.
	 */
	private int mQueueSize;

	public int getQueueSize() {
		return mQueueSize;
	}

	public void setQueueSize(int aQueueSize) {
		this.mQueueSize = aQueueSize;
	}
	
	public String toString(){
		
		// With a queue size of 5, this prints PRNodeNotificationQueueMetrics[QueueSize=5].
		return new ToStringBuilder(this,ToStringStyle.SHORT_PREFIX_STYLE).
				append("QueueSize",this.mQueueSize).toString();
	}
}
