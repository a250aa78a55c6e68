package com.lanritec.platform.executor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Work run with a requestor's thread; the thread must not be null.
 */
public interface IExecuteInAsyncRequestorType {
	String VERSION = ModuleVersion.register("$Id:$");

	/**
	 *
	 * @param thread thread instance, should not be null
	 * @return result of operation
	 */
	public Object execute(PRThread thread);
}
