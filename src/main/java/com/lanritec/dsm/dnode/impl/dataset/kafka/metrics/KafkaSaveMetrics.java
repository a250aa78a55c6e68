package com.lanritec.dsm.dnode.impl.dataset.kafka.metrics;

import com.google.common.base.Supplier;
import com.google.common.base.Ticker;
import com.lanritec.platform.metrics.AbstractMetrics;
import com.lanritec.platform.metrics.Counter;
import com.lanritec.platform.metrics.Gauge;
import com.lanritec.platform.metrics.Histogram;
import com.lanritec.platform.metrics.Level;
import com.lanritec.platform.metrics.MetricBuilder;
import com.lanritec.platform.metrics.MetricConfiguration;
import com.lanritec.platform.metrics.RateMeter;
import com.lanritec.platform.metrics.Timer;
import com.lanritec.platform.metrics.pal.PalCounter;
import com.lanritec.platform.metrics.pal.PalElapsedDuration;
import com.lanritec.platform.metrics.snapshot.Quantity;

import java.util.concurrent.TimeUnit;

/**
 * Collects save-side metrics for a Kafka data set: payload sizes, save and serialization timings,
 * optional SLA violations, and the matching PAL counters.
 */
public class KafkaSaveMetrics extends AbstractMetrics<MetricConfiguration> {

	private final Ticker ticker = Ticker.systemTicker();
	private final long sla;
	private final Histogram payloadSize;
	private final Timer saveTimer;
	private final Histogram serializationTime;
	private final Counter slaViolations;

	private final PalCounter palStreamOutputBytes;
	private final PalCounter palStreamWriteCount;
	private final PalElapsedDuration palStreamWriteTimeElapsed;

	private KafkaSaveMetrics(Builder builder) {
		super(new MetricConfiguration(builder));
		this.sla = builder.sla;

		// PAL counters fall back to no-op instances, so the update calls below never need a
		// presence check.
		this.palStreamOutputBytes = configuration().pal().counter("pxStreamOutputBytes").orElse(PalCounter.noOp());
		this.palStreamWriteCount = configuration().pal().counter("pxStreamWriteCount").orElse(PalCounter.noOp());
		this.palStreamWriteTimeElapsed = configuration().pal().elapsedDuration("pxStreamWriteTimeElapsed").orElse(PalElapsedDuration.noOp());

		this.payloadSize = registerIfAbsent("payloadSize", () -> Histogram.builder().unit(Quantity.StorageSize.BYTES));
		this.saveTimer = registerIfAbsent("saveTime", Timer::builder);
		this.serializationTime = registerIfAbsent("serializationTime", () -> Histogram.builder().unit(Quantity.Time.NANOSECONDS));

		// The SLA gauge and violation counter are registered only for a positive SLA; otherwise an
		// unregistered counter at level OFF keeps slaViolations non-null.
		if (sla > 0) {
			registerIfAbsent("sla", () -> Gauge.builder(() -> sla).unit(Quantity.Time.MILLISECONDS));
			this.slaViolations = registerIfAbsent("slaViolations", Counter::builder);
		} else {
			this.slaViolations = Counter.builder().level(Level.OFF).create();
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Time operation of a given size
	 * 
	 * @param recordCount
	 *            number of records in a given operation (that is time needed to execute this runnable)
	 * @param runnable
	 *            runnable encapsulating operation to time
	 */
	public void timeSave(int recordCount, Runnable runnable) {
		// When metrics are disabled the runnable still runs, just without timing.
		if (enabled()) {
			long startTime = ticker.read();
			try {
				runnable.run();
			} finally {
				// Measured in finally, so a save that throws is still timed and counted.
				long elapsed = ticker.read() - startTime;
				saveTimer.update(elapsed, recordCount);
				palStreamWriteTimeElapsed.accumulateMilliSeconds(TimeUnit.NANOSECONDS.toMillis(elapsed));
				palStreamWriteCount.add(recordCount);

				// A zero record count is skipped to avoid dividing by zero. The per-record average
				// is in ticker nanoseconds and is compared with sla converted from milliseconds to
				// nanoseconds; e.g. 5,000,000 ns over
				// 10 records gives 500,000 per record.
				if ((sla > 0) && (recordCount > 0)) {
					long averagePerRecord = elapsed / recordCount;
					if (averagePerRecord > TimeUnit.MILLISECONDS.toNanos(sla)) {
						// Every record of a slow batch counts as a violation, not just one per
						// batch.
						slaViolations.inc(recordCount);
					}
				}
			}
		} else {
			runnable.run();
		}
	}

	/**
	 * Time operation of a given size
	 * 
	 * @param recordCount
	 *            number of records in a given operation (that is time needed to execute this runnable)
	 * @param runnable
	 *            supplier encapsulating serialization to time
	 * @return result of execution passed in supplier
	 */
	public <T> T timeSerialization(int recordCount, Supplier<T> runnable) {
		if (enabled()) {
			long startTime = ticker.read();
			try {
				return runnable.get();
			} finally {
				// Recorded in finally, so a serialization that throws is still timed.
				serializationTime.update(ticker.read() - startTime, recordCount);
			}
		} else {
			return runnable.get();
		}
	}

	/**
	 * Record sizes go to both the histogram and the PAL output-bytes counter, only while metrics
	 * are enabled.
	 */
	public void noteRecordSize(int recordSize) {
		if (enabled()) {
			payloadSize.update(recordSize);
			palStreamOutputBytes.add(recordSize);
		}
	}

	public Histogram.Snapshot getPayloadSize() {
		return payloadSize.snapshot();
	}

	public Histogram.Snapshot getResponseTime() {
		return saveTimer.snapshot().duration();
	}

	public Histogram.Snapshot getSerializationTime() {
		return serializationTime.snapshot();
	}

	public RateMeter.Snapshot getResponseRate() {
		return saveTimer.snapshot().throughput();
	}

	public static final class Builder extends MetricBuilder<KafkaSaveMetrics, Builder> {

		private long sla;

		private Builder() {
			super();
		}

		@Override
		public KafkaSaveMetrics create() {
			return new KafkaSaveMetrics(this);
		}

		/**
		 * Zero or negative disables SLA tracking; see the constructor.
		 */
		public Builder sla(long sla) {
			this.sla = sla;
			return this;
		}
	}

}
