package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Implementations return the name of the enqueued message.
 */
public interface StandardQueueProcessor {


	  /**
	   * Version string
	   */
	  public static final String VERSION = ModuleVersion.register("$Id: StandardQueueProcessor.java 0 2019-10-10 14:59:54Z - $");

	  /**
	   * This function enqueue messages for standard processing
	   * @param clipboardpage queued page
	   * @param workgroup workgroup of work to be associated with operation
	   * @param config stores configurable parameters for in memory enqueue and engine lock
	   * @return Name of enqueued message
	   */
	  public String enqueue(String workgroup, ClipboardPage clipboardpage, EnqueueOperationConfig config);
}
