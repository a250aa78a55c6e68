/*
 * Walks a collection of delayed queue items and hands out their instance keys in arrays of at most
 * batchSize. Each array is sized from the count remaining, so no slot is left null.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Iterator;

/**
 * Class to iterate over collection of DelayedQueueItem's as partition array of pzInskeys
 *
 */
public class DelayedQueueItemBatchIterator {

	private static final String	VERSION	= ModuleVersion.register("$Id: DelayedQueueItemBatchIterator.java 202460 2016-07-08 08:57:48Z JaneDoe $");

	private final int batchSize;
	private int currentCount;
	private final int size;

	private Iterator<DelayedQueueItem> iterator;

	public DelayedQueueItemBatchIterator(final Collection<DelayedQueueItem> items, final int batchSize) {
		if (items == null) {
			throw new IllegalArgumentException("DelayedQueueItem collection is null");
		}

		this.batchSize = batchSize;

		// The size is captured once; the arrays assume the collection does not change during
		// iteration.
		size = items.size();
		iterator = items.iterator();
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public String[] next() {
		final String[] partition = preparePartition();
		int i = 0;

		while (iterator.hasNext() && i < batchSize) {
			partition[i++] = iterator.next().getInsKey();
			currentCount++;
		}

		return partition;
	}

	private String[] preparePartition() {
		// Example: 5 items with batchSize 2 give arrays of length 2, 2 and then 5 - 4 = 1.
		return new String[size - currentCount > batchSize ? batchSize : size - currentCount];
	}


}
