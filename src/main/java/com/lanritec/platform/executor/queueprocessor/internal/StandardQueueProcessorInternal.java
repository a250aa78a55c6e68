/*
 * Internal extension of StandardQueueProcessor that adds reading the deferred messages as
 * clipboard pages and removing them.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.StandardQueueProcessor;

import java.util.List;

public interface StandardQueueProcessorInternal extends StandardQueueProcessor{

	String VERSION = ModuleVersion.register("$Id:$");
	
	List <ClipboardPage> getDeferredMessages();
	void removeDeferredMessages();
	
}
