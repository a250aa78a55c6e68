/*
 * Forwards every queue call to the wrapped queue except offer(E), which becomes a blocking put.
 */
package com.lanritec.decision.common.concurrent;

import com.google.common.util.concurrent.ForwardingBlockingQueue;

import java.util.concurrent.BlockingQueue;

/**
 * A blocking queue whose {@link #offer(Object)} waits for space instead of failing when the queue is full.
 * Given to a thread pool executor, a submitter then waits for queue space instead of the task being
 * rejected.
 *
 * @param <E> the element type
 */
public final class BlockOnOfferQueue<E> extends ForwardingBlockingQueue<E> {

	private final BlockingQueue<E> delegate;

	private BlockOnOfferQueue(BlockingQueue<E> delegate) {
		this.delegate = delegate;
	}

	/**
	 * Wraps the queue so that offering an element blocks until there is space.
	 */
	public static <E> BlockingQueue<E> blockOnOffer(BlockingQueue<E> queue) {
		return new BlockOnOfferQueue<>(queue);
	}

	@Override
	protected BlockingQueue<E> delegate() {
		return delegate;
	}

	/**
	 * Waits until there is space for the element.
	 *
	 * @return true once the element is queued, false when the waiting thread is interrupted
	 */
	@Override
	public boolean offer(E e) {
		try {
			// A thread pool executor offers to its queue before it adds threads beyond the core
			// size; since this offer returns false only on interrupt, such a pool does not grow
			// past its core size.
			delegate.put(e);
			return true;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			// An interrupted waiter gets false and keeps its interrupt flag, so an executor treats
			// the task as if the queue were full.
			return false;
		}
	}
}
