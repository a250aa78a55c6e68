/*
 * Wraps a fixed string as a sequenced entry that records its last-use time in milliseconds;
 * toString returns the wrapped value.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

public class SequenceString implements SequencedEntry {
	private static final String VERSION = ModuleVersion.register("$Id: SequenceString.java 69724 2013-09-24 19:19:02Z mjones $");
	/**
	 * Zero until touch first runs.
	 */
	private volatile long mLastUse;
	private String mValue;
	
	public SequenceString(String aValue) {
		mValue = aValue;
	}
	
	public String toString() {
		return mValue;
	}
	
	public void touch() {
		mLastUse = System.currentTimeMillis();
	}
	
	public long getAccessedTime() {
		return mLastUse;
	}
	
	/**
	 * The entry may always be dropped.
	 */
	public boolean dropEntry() {
		return true;
	}
}
