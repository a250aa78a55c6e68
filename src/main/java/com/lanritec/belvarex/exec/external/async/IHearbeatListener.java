/*
 * Declares a callback handed an IServiceEvent, whose hasNext and next let the listener walk the
 * evicted services.
 */
package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface IHearbeatListener
{
	public static final String VERSION = ModuleVersion.register("$Id: IHearbeatListener.java 123587 2015-02-09 09:25:31Z JaneRoe $");

	/**
	 * @param aServiceEvents
	 */
	public void onServiceEvict(IServiceEvent aServiceEvents);
}
