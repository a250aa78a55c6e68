/*
 * Contract for dispatching one indexing queue item of type Q.
 */
package com.lanritec.belvarex.search.external.dispatcher;

public interface QueueDispatcher<Q>
{

	public static final String VERSION = "$Id:$";

	void dispatchIndexingQueueItem(Q clipboardPage);

}
