package com.lanritec.belvarex.pub;

import com.google.common.base.Predicate;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Executes a {@link Task} repeatedly until it yields a result or the predicate stops the polling.<br/>
 * Polling continues as long as the Predicate's apply() returns true.
 * 
 */
public class PollForUpdate<R> {

	private static final String VERSION = ModuleVersion
			.register("$Id: $");

	Predicate<Long>	predicate;
	Long unit;
	Task<R>	task;
	
	public interface Task<R> {
		/** 
		 * Poll for the task to change state
		 *
		 * @return return a result if the task is finished
		 */
		R poll();
	}
	
	public interface CancelableTask<R> extends Task<R>, CancelToken{
	}

	/**
	 * @param task the task to poll
	 * @param predicate decides whether to poll again
	 * @param unit value passed to the predicate
	 */
	public PollForUpdate(Task<R> task, Predicate<Long> predicate, long unit) {
		this.task = task;
		this.predicate = predicate;
		this.unit = unit;
	}

	/**
	 * Execute polling as described by the predicate and the unit
	 * 
	 * @return the first non-null result polling gave, or null
	 */
	public R execute() {
		// Polls once before the predicate is consulted, so a task that is already finished returns
		// without waiting.
		R value = task.poll();
		if (value != null) {
			return value;
		}
		// The predicate receives the same unit value every time; it must block or keep its own
		// count, because nothing here sleeps or stops the loop.
		while (predicate.apply(unit)) {
			value = task.poll();
			if (value != null) {
				return value;
			}
		}
		// Null means the predicate ended polling before the task produced a result.
		return null;
	}

}
