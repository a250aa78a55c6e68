/*
 * Names the requestor that an interrupt job should act on. The constructor stores it once, and
 * getRequestorId reads it.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Job input to interrupt the requestor.
 *
 */
public class InterruptRequestorJobInput extends SystemOperationsJobInput {

	private static final String VERSION = ModuleVersion.register("$Id$");
	private static final long serialVersionUID = 1L;
	/**
	 * Not checked for null or empty here.
	 */
	private String mRequestorId;

	public InterruptRequestorJobInput(String aRequestorId) {
		this.mRequestorId = aRequestorId;
	}

	public String getRequestorId() {
		return mRequestorId;
	}
}
