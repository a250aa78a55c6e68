/*
 * Mutable holder for two receive-side counts on a node, messages received and messages dropped,
 * both starting at 0.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PRNodeNotificationReceiveMetrics {
	
	private static final String VERSION = ModuleVersion.register("$Id: PRNodeNotificationReceiveMetrics.java 207033 2016-08-05 08:35:45Z JaneSample $");
	
	private long mMsgReceiveCount;
	private long mDroppedMsgCount;
	public long getMsgReceiveCount() {
		return mMsgReceiveCount;
	}
	public void setMsgReceiveCount(long mMsgReceiveCount) {
		this.mMsgReceiveCount = mMsgReceiveCount;
	}
	public long getDroppedMsgCount() {
		return mDroppedMsgCount;
	}
	/**
	 * Writes the dropped count, so a value passed here is what getDroppedMsgCount returns and what
	 * toString prints as Dropped Messages Count.
	 */
	public void setMsgOverflowCount(long aMsgOverflowCount) {
		this.mDroppedMsgCount = aMsgOverflowCount;
	}
	
	/**
	 * Prints both counts, for example 10 received and 2 dropped as Messages Received
	 * Count=10,Dropped Messages Count=2 inside the class-name prefix.
	 */
	public String toString(){
		
		return new ToStringBuilder(this,ToStringStyle.SHORT_PREFIX_STYLE).
				append("Messages Received Count",this.mMsgReceiveCount).
				append("Dropped Messages Count", this.mDroppedMsgCount).toString();
	}
	

}
