package com.lanritec.platform.search.dispatcher;

/**
 * Defines contract for <code>com.lanritec.belvarex.search.external.dispatcher.QueueDispatcher Strategies</code>
 *
 * @param <Q> queue item (Entity or Queue Operation)
 *
 */
public interface IndexingStrategy<Q> {

    /**
     *$Id:$
     */
    String VERSION = "$Id:$";

    /**
     * Verifies whether strategy accepts given queue item
     *
     * @param item queue item
     * @return <code>true</code> strategy accepts item
     */
    boolean accepts(final Q item);

    /**
     * Process given queue item in particular way
     *
     * @param item queue item
     */
    void processQueueItem(final Q item);
    
}
