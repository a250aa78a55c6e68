package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.DedicatedQueueProcessor;

import java.util.List;

/**
 * Adds access to this queue's deferred message pages on top of the public dedicated queue
 * processor interface.
 */
public interface DedicatedQueueProcessorInternal extends DedicatedQueueProcessor{
	static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * returns list of deferred message pages for this dedicated queue
	 */
	List<ClipboardPage> getDeferredMessages();

	/**
	 * Removes deferred message pages for the given dedicated queue processor
	 */
	void removeDeferredMessages();
}
