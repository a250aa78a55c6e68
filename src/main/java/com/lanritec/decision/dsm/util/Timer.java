/*
 * Times actions against a Watch and leaves it to subclasses to decide how to react to the measured
 * span. Each check overload wraps its action in a Function and passes it to time, which takes a
 * new watch from the injected WatchFactory, starts it, applies the function and stops the watch in
 * a finally block. The action runs first and reactTo follows while the watch is still running, so
 * subclasses read an elapsed time that covers the whole action. The payload overloads call the
 * three-argument reactTo.
 */
package com.lanritec.decision.dsm.util;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

public abstract class Timer implements SLACheck {

	public static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: Timer.java 0 2019-10-10 14:59:40Z - $");

	private final WatchFactory watchFactory;

	protected Timer(WatchFactory watchFactory) {
		this.watchFactory = watchFactory;
	}

	@Override
	public <T> T check(final Supplier<T> action, final String actionDescription) {
		return time(actionDescription, new Function<Watch, T>() {
			@Override
			public T apply(Watch watch) {
				T result = action.get();
				// reactTo is skipped when the action throws, so only completed actions are
				// reported.
				reactTo(watch, actionDescription);
				return result;
			}
		});
	}

	@Override
	public <T> T check(final Supplier<T> action, final String actionDescription,
			final Serializable actionPayload) {
		return time(actionDescription, new Function<Watch, T>() {
			@Override
			public T apply(Watch watch) {
				T result = action.get();
				reactTo(watch, actionDescription, actionPayload);
				return result;
			}
		});

	}

	@Override
	public void check(final Runnable action, final String actionDescription) {
		time(actionDescription, new Function<Watch, Void>() {
			@Override
			public Void apply(Watch watch) {
				action.run();
				reactTo(watch, actionDescription);
				return null;
			}
		});
	}

	@Override
	public void
			check(final Runnable action, final String actionDescription, final Serializable actionPayload) {
		time(actionDescription, new Function<Watch, Void>() {
			@Override
			public Void apply(Watch watch) {
				action.run();
				reactTo(watch, actionDescription, actionPayload);
				return null;
			}
		});
	}

	protected abstract void reactTo(Watch watch, String actionDescription);

	protected abstract void reactTo(Watch watch, String actionDescription, Serializable actionPayload);

	private <T> T time(String actionDescription, Function<Watch, T> function) {
		Watch watch = watchFactory.get();
		try {
			watch.start();
			//apply the function with stopwatch
			return function.apply(watch);
		} catch (Exception e) {
			// Any exception from the action or from reactTo is rethrown as a RuntimeException
			// carrying the description, and the watch is still stopped.
			throw new RuntimeException("Exception while timing [" + actionDescription + "]:", e);
		} finally {
			watch.stop();
		}
	}

}
