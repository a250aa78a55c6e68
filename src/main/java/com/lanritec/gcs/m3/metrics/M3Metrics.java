/*
 * Records GC events into a Micrometer registry whose output goes as strings to a consumer. The
 * package-private constructor, reached from MetricsBuilder.build, configures the registry,
 * registers throughput gauges and byte counters, and optionally binds JVM, OS and thread binders;
 * it also adds the registry to Micrometer's global composite. Each accept call records a pause or
 * concurrent-phase timer, updates the counters and pause sums, then forwards the event to the
 * registry. Young-pool usage after each GC is kept between calls, so each event's allocation
 * figure depends on the event before it.
 */
package com.lanritec.gcs.m3.metrics;

import com.lanritec.gcs.m3.GCEvent;
import com.lanritec.gcs.m3.Utils;
import com.lanritec.gcs.m3.metrics.jvm.MemoryMXBeanMetrics;
import com.lanritec.gcs.m3.metrics.system.OSMetrics;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmCompilationMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.core.instrument.config.NamingConvention;
import io.micrometer.core.instrument.distribution.DistributionStatisticConfig;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3Metrics extends SimpleEventsRecorder {
	private static final Logger log = LogManager.getLogger(M3Metrics.class);
	
	private final JsonMeterRegistry registry;
	
	/**
	 * Running sums of event durations in milliseconds: the total is never reset, and the period
	 * sum is reset whenever the period throughput gauge is read.
	 */
	private final LongAdder totalGCPauses = new LongAdder();
	private final LongAdder periodGCPauses = new LongAdder();
	private final long startTime;
	
	/**
	 * Young-pool used bytes after the previous GC, starting at 0; it is the baseline for the next
	 * event's allocated-bytes figure.
	 */
	private final AtomicLong youngGenSizeAfter;
	private final Counter promotedBytes;
	private final Counter allocatedBytes;
	private final Counter reclaimedBytes;
	
	M3Metrics(Duration retentionPeriod, List<Tag> commonTags, List<Double> percentiles,  List<Duration> slos, 
			Consumer<String> metricsConsumer, boolean enableExtendedMetrics,  boolean enableThreadMetrics, boolean enableIntermediateEventsCollection, 
			MemoryPoolsSamplingPolicy poolsUsageSamplingPolicy) {
		long intervalInMillis = retentionPeriod.toMillis();
		
		// The config lookup answers only the key m3.step, the key M3MeterConfig.step reads, with
		// the ISO-8601 form of the retention period, for example PT1M for 60000 ms; every other
		// key gets null.
		registry = new JsonMeterRegistry(k -> {
				if ("m3.step".equals(k)) {
					return retentionPeriod.toString();
				} else {
					return null;
				}				
			},
			Clock.SYSTEM,
			metricsConsumer, enableIntermediateEventsCollection, poolsUsageSamplingPolicy, commonTags);
		
		registry.config().commonTags(commonTags);
		registry.config().namingConvention(NamingConvention.identity); //use default naming without modifications
		// Applies to every meter in the registry: in the merge, the percentiles, percentile
		// histogram and SLO boundaries set here take precedence, and the meter's own config only
		// fills options left unset. SLOs are given in nanoseconds, so a 100 ms objective becomes
		// 100000000.
		registry.config().meterFilter(new MeterFilter() {
		    @Override
		    public DistributionStatisticConfig configure(Meter.Id id, DistributionStatisticConfig config) {
		    	return DistributionStatisticConfig.builder()
		                .percentiles(percentiles.stream().mapToDouble(Double::doubleValue).toArray())
		                .percentilesHistogram(true)
		                .serviceLevelObjectives(slos.stream().mapToDouble(Duration::toNanos).toArray()) //SLO settings go here
		                .build()
		                .merge(config);
		    }
		});
		// Adding the registry to the global composite lets meters created through Metrics reach it
		// too; close removes it again.
		Metrics.addRegistry(registry);
				
		// Whole-run throughput: pause time summed since construction, set against the time elapsed
		// since startTime.
		Gauge.builder("jvm.gc.throughput", () -> Utils.getThroughput(getRunningTime(), totalGCPauses.sum()))
			.baseUnit("percent")
			.description("Percent of time spent doing useful work")
			.register(registry);

		// Same name as the gauge above, told apart by the period tag. Each read takes and resets
		// the period sum against the fixed retention interval, so a second read within the same
		// step sees only the pauses added since the first.
		Gauge.builder("jvm.gc.throughput", () -> Utils.getThroughput(intervalInMillis, periodGCPauses.sumThenReset()))
			.tag("period", retentionPeriod.toString())
			.baseUnit("percent")
			.description("Percent of time spent doing useful work")
			.register(registry);

		// The three counters only ever receive positive amounts, since a Micrometer counter must
		// not decrease.
		promotedBytes = 
			Counter.builder("jvm.gc.memory.promoted")
				.baseUnit("bytes")
				.description("Count of positive increases in the size of the old generation memory pool before GC to after GC")
				.register(registry);

		allocatedBytes = 
			Counter.builder("jvm.gc.memory.allocated")
				.baseUnit("bytes")
				.description("Count of positive increases in the size of the young generation memory pool after one GC to before the next")
				.register(registry);

		reclaimedBytes = 
			Counter.builder("jvm.gc.memory.reclaimed")
				.baseUnit("bytes")
				.description("Count of bytes freed after every GC")
				.register(registry);

		youngGenSizeAfter = new AtomicLong(0L); //not parameterized

		// Class loader, memory MX bean, JVM memory pools tagged source=mbean, OS and JIT
		// compilation meters; MetricsBuilder leaves these on unless disabled.
		if (enableExtendedMetrics) {
			new ClassLoaderMetrics().bindTo(registry);
			new MemoryMXBeanMetrics().bindTo(registry);
			
			new JvmMemoryMetrics(Tags.of("source", "mbean")).bindTo(registry);
			new OSMetrics().bindTo(registry);
			new JvmCompilationMetrics().bindTo(registry);
		}
		if (enableThreadMetrics) {
			new JvmThreadMetrics().bindTo(registry);
		}
		
		// Taken after all registration, so the whole-run throughput gauge measures running time
		// from this point.
		startTime = System.currentTimeMillis();
	}

	@Override
	public void accept(GCEvent event) {
		log.debug("observing event {}", event);
		
		super.accept(event);
		
		long duration = event.getDurationInMillis();
		// Timer.builder(...).register returns the timer already registered under the same name and
		// tags, so each action and cause pair keeps one timer that collects all its events.
		if (event.isConcurrent()) {
			Timer.builder("jvm.gc.concurrent.phase.time")
				.tags("action", event.getEventName(), "cause", event.getCause())
				.description("Time spent in concurrent phase")
				.register(registry)
				.record(duration, TimeUnit.MILLISECONDS);
		} else {			
			Timer.builder("jvm.gc.pause")
				.tags("action", event.getEventName(), "cause", event.getCause())
				.description("Time spent in GC pauses")
				.register(registry)
				.record(duration, TimeUnit.MILLISECONDS);
		}
		
		long bytesPromoted = event.getPromotedBytes(); //old pool is not parameterized!
		if (bytesPromoted > 0) {
			promotedBytes.increment(bytesPromoted);
		}
		
		//find difference between eden pools space before and after GC
		long bytesAllocated =  event.getAllocatedBytes(youngGenSizeAfter.get());
		if (bytesAllocated > 0) {
			allocatedBytes.increment(bytesAllocated);
		}
		
		long bytesReclaimed = event.getReclaimedBytes();
		if (bytesReclaimed > 0) {
			reclaimedBytes.increment(bytesReclaimed);
		}
		
		//the change of the eden pools before and after GC may be zero, so we need to keep value in case the next GC happens after allocation of more memory in eden pool
		youngGenSizeAfter.set(event.getUsedBytesAfterGC(YOUNG_POOL)); //eden pools is not parameterized!
				
		// Durations are added whether the event was a pause or a concurrent phase, so both
		// throughput gauges count concurrent time as well.
		totalGCPauses.add(duration);
		periodGCPauses.add(duration);
		
		// The registry receives the event only after the counters and sums above have been
		// updated.
		registry.accept(event);
	}
	
	private long getRunningTime() {
		return System.currentTimeMillis() - startTime;
	}
	
	@Override
	public String getMetricsSnapshot() {
		return registry.getMetricsSnapshot();
	}
	
	@Override
	public void close() {
		// The recorder's remembered events are cleared first, then the registry is closed and
		// finally removed from the global composite, so later Metrics calls no longer reach it.
		super.close();
		registry.close();
		Metrics.removeRegistry(registry); //remove M3 reporter
	}

}
