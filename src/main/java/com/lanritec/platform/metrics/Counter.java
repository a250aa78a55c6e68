/*
 * Counts events in an AtomicLong that changes only by adding a signed delta. Every increment and
 * decrement routes through inc(long), which does nothing while the configuration reports the
 * metric disabled. Instances come only from the Builder, which can set a starting value. snapshot
 * copies the current value into a Snapshot that exposes a single "value" measurement.
 */
package com.lanritec.platform.metrics;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.lanritec.platform.metrics.snapshot.Measurement;
import com.lanritec.platform.metrics.snapshot.MetricSnapshot;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A class mainly used to count various events. The main difference from a
 * {@link Gauge} is that a counter can only be incremented or decremented, but
 * not set. <br/>
 * This class is thread safe, any method can be called within any thread.
 * 
 *
 */
@SuppressWarnings("PMD.UseAtomicGetAndAddInsteadOfIncrement")
public class Counter extends AbstractMetric<MetricConfiguration> {

	private static final String VERSION = "$Id:$";

	private final AtomicLong count;

	private Counter(Builder builder) {
		super(new MetricConfiguration(builder));
		count = new AtomicLong(builder.initialValue);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * With the count at 5, inc(3) returns 8. While disabled the count is untouched and 0 is
	 * returned, which looks the same as a real total of 0. addAndGet wraps around silently on long
	 * overflow.
	 */
	public long inc(long value) {
		if (enabled()) {
			return count.addAndGet(value);
		}
		return 0;
	}

	public long value() {
		return count.get();
	}

	/**
	 * Sets 0 even while disabled and ignores the initial value, so a counter built with
	 * initialValue 10 resets to 0, not 10.
	 */
	public void reset() {
		count.set(0);
	}

	public long inc() {
		return inc(1);
	}

	public long dec() {
		return inc(-1);
	}

	/**
	 * Negation wraps for Long.MIN_VALUE, so dec(Long.MIN_VALUE) adds Long.MIN_VALUE.
	 */
	public long dec(long value) {
		return inc(-value);
	}

	@Override
	public Snapshot snapshot() {
		return new Snapshot(this);
	}

	public static class Snapshot extends MetricSnapshot {

		private final long value;

		Snapshot(Counter counter) {
			super(counter.configuration().name());
			// Reads the value once, so the snapshot stays fixed while the counter keeps changing.
			value = counter.value();
		}

		public long value() {
			return value;
		}

		@Override
		public List<Measurement> measurements() {
			return ImmutableList.of(Measurement.measurement("value", value));
		}

		/**
		 * Compares only the value, not the name, so snapshots of two different counters with equal
		 * counts are equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			Snapshot snapshot = (Snapshot) o;
			return value == snapshot.value;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(value);
		}

	}

	public static final class Builder extends MetricBuilder<Counter, Builder> {
		/**
		 * Starts at 0 when initialValue is never called.
		 */
		private long initialValue;

		private Builder() {
		}

		public Builder initialValue(long initialValue) {
			this.initialValue = initialValue;
			return this;
		}

		@Override
		public Counter create() {
			return new Counter(this);
		}
	}
}
