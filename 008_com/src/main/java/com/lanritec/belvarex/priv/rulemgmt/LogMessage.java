/*
 * Reports an operation's state as one of three statuses, a completion figure and an error text.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface LogMessage 
{
	static final String VERSION = ModuleVersion.register ("$Id: LogMessage.java 122400 2015-01-29 20:54:43Z JohnDoe $");
	
	enum StatusMessage
	{
		FAILED("Failed"),
		COMPLETED("Completed"),
		IN_PROGRESS("In-Progress");

		private final String mStatus;

		private StatusMessage(String status)
		{
			mStatus = status;
		}
		/**
		 * Yields the label, so IN_PROGRESS prints as In-Progress, not as its constant name.
		 */
		@Override
		public String toString()
		{
			return mStatus;
		}
	}

	public StatusMessage getStatus();

	public float getPercentComplete();
	
	public String getErrorMessage();
}
