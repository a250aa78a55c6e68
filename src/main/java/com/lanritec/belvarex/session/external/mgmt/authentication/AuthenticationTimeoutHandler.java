/*
 * Serializable contract for authentication timeouts: updateNextTimeout takes a start time, and
 * getNextTimeout reports the next timeout.
 */
package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public interface AuthenticationTimeoutHandler extends Serializable{

	static final String VERSION = ModuleVersion.register("$Id: $");

	public void updateNextTimeout(long startTime);

	public long getNextTimeout();
	
}
