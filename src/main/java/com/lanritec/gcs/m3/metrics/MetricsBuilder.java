package com.lanritec.gcs.m3.metrics;

import com.lanritec.gcs.m3.M3Session;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Each build returns one shared M3Metrics per session; settings made after the first build do not
 * take effect.
 */
public class MetricsBuilder {
	public final static Duration MAX_RETENTION = Duration.of(10, ChronoUnit.MINUTES);
	private static final long MAX_RETENTION_MILLIS = MAX_RETENTION.toMillis();
	
	/**
	 * 600000 ms / 10 = 60000 ms.
	 */
	private long retentionMillis = MAX_RETENTION_MILLIS/10; //1 min by default
	private final List<Tag> commonTags = new ArrayList<>();
	private final List<Duration> serviceLevelObjectives = new ArrayList<>();
	private final List<Double> percentiles = new ArrayList<>();
	private Consumer<String> metricsConsumer;
	private boolean enableExtendedMetrics = true;
	private boolean enableThreadMetrics = false;
	private boolean enableContinuousPoolsUsageMonitoring = false;
	private MemoryPoolsSamplingPolicy poolsUsageSamplingPolicy = MemoryPoolsSamplingPolicy.ENABLED;
	
	public static MetricsBuilder getInstance() {
		return new MetricsBuilder();
	}
	private MetricsBuilder() {}
	
	/**
	 * Rejects values above ten minutes; zero and negative durations are not checked here.
	 */
	public MetricsBuilder withPublishingRate(TemporalUnit timeUnit, int duration) {
		long millis = Duration.of(duration, timeUnit).toMillis();
		if (millis > MAX_RETENTION_MILLIS) {
			throw new IllegalArgumentException("publishing rate exceeds max retention period of " + MAX_RETENTION.toString());
		}
		this.retentionMillis = millis;
		return this;
	}

	public MetricsBuilder withTag(String key, String value) {
		this.commonTags.add(Tag.of(key, value)); 
		return this;
	}
	
	public MetricsBuilder withTags(String... tags) {
		// Tags.of expects key, value pairs, so an odd number of strings fails there.
		this.commonTags.addAll(Tags.of(tags).stream().collect(Collectors.toList())); 
		return this;
	}

	public MetricsBuilder withServiceLevelObjective(Duration slo) {
		this.serviceLevelObjectives.add(slo);
		return this;
	}
	
	/**
	 * deprecated synonym for service level objective
	 */
	@Deprecated
	public MetricsBuilder withSLA(Duration sla) {
		this.serviceLevelObjectives.add(sla);
		return this;
	}
	
	/**
	 * Deprecated synonym for withServiceLevelObjectives.
	 */
	@Deprecated
	public MetricsBuilder withSLAs(Duration... sla) {
		this.serviceLevelObjectives.addAll(Arrays.asList(sla));
		return this;
	}
	
	public MetricsBuilder withServiceLevelObjectives(Duration... sLOs) {
		this.serviceLevelObjectives.addAll(Arrays.asList(sLOs));
		return this;
	}
	
	public MetricsBuilder withPercentiles(double... percentiles) {
		this.percentiles.addAll(Arrays.stream(percentiles).boxed().collect(Collectors.toList()));
		return this;
	}
	
	/**
	 * Specifies custom output destination for collected metrics.
	 */
	public MetricsBuilder withMetricsConsumer(Consumer<String> metricsConsumer) {
		this.metricsConsumer = metricsConsumer;
		return this;
	}
	
	public MetricsBuilder withExtendedMetricsDisabled() {
		this.enableExtendedMetrics = false;
		return this;
	}
	
	public MetricsBuilder withThreadMetricsEnabled() {
		this.enableThreadMetrics = true;
		return this;
	}
	
	/**
	 * Will sample and publish pools usage with other gauges. Equivalent to withContinuousPoolsUsageMonitoring(MemoryPoolsSamplingPolicy.DISABLED)
	 */
	public MetricsBuilder withContinuousPoolsUsageMonitoring() {
		// Monitoring is switched on, but the policy is set to DISABLED.
		return withContinuousPoolsUsageMonitoring(MemoryPoolsSamplingPolicy.DISABLED);
	}
	
	/**
	 * Will sample and publish pools usage with other gauges according to the given sampling policy.  
	 * 
	 * @param samplingPolicy
	 *  <ul>
	 *  <li>FILL_GAPS - missing values are interpolated by carrying the previous sample forward.</li>
	 *  <li>ENABLED - sample values are published with the rest of the gauges, 
	 *  but additionally with timestamps of measurement, so that missing or infrequent values can be interpolated on the server side.</li>
	 *  </ul>
	 */
	public MetricsBuilder withContinuousPoolsUsageMonitoring(MemoryPoolsSamplingPolicy samplingPolicy) {
		this.enableContinuousPoolsUsageMonitoring = true;
		this.poolsUsageSamplingPolicy = samplingPolicy;
		return this;
	}
	
	public M3Metrics build()
	{
		// Default tags are added only when the caller set none; the node id is the first 8
		// characters of a random UUID, so it differs on each build.
		if (commonTags.isEmpty()) { //require common tags for all metrics
			this.withTag("sysName", "MyApp") //some friendly names not specified by user
				.withTag("nodeId", UUID.randomUUID().toString().substring(0, 8))
				.withTag("env", "DevTest")
				.withTag("client", "MyCO");
		}
		
		// The factory runs only when no M3Metrics singleton exists yet, so the builder's lists are
		// captured then and not copied.
		return M3Session.buildSingleton(M3Metrics.class, () -> 
			new M3Metrics(Duration.ofMillis(retentionMillis), commonTags, percentiles, serviceLevelObjectives,
					metricsConsumer, enableExtendedMetrics, enableThreadMetrics, enableContinuousPoolsUsageMonitoring, poolsUsageSamplingPolicy));
	}
}
