/*
 * Declares iteration over queue items returned by the PRQueueManager iterator methods; the first
 * overloads and the flagged next return ClipboardPage items, while the no-argument next returns a
 * plain Object.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface PRQueueIterator {
	static final String VERSION = ModuleVersion.register( "$Id: PRQueueIterator.java 28678 2012-06-04 11:27:29Z DevUserK $" );
	public ClipboardPage next( boolean autoCommit);
	public Object next();
	public ClipboardPage first(boolean includeCompleted);
	public ClipboardPage first();
}
