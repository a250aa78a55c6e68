/*
 * Declares the throughput contract: one method refreshes throughput through the public API, the
 * other reads a throughput details property into counts of records processed so far, keyed by
 * string.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.HashMap;

public interface QueueProcessorThroughputUtils {

	public static final String VERSION = ModuleVersion.register("$Id: $");

	void updateThroughput(PublicAPI tools);

	HashMap<String, Integer> getRecordsProcessedByAllQPsTillNow(PublicAPI aTools, ClipboardProperty throughputDetails);
}
