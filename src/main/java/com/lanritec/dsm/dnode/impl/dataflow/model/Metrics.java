/*
 * Immutable record of the metrics JSON that one node reported for a run, with the time of that
 * report. MetricsBuilder takes the run id and node up front and the JSON and update time
 * optionally; build() passes the builder to the private constructor.
 */
package com.lanritec.dsm.dnode.impl.dataflow.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public class Metrics {
  private final String runId;
  private final String node;
  private final String metricsJson;
  private final long lastUpdateTime;

  public static MetricsBuilder newBuilder(String runId, String node) {
    return new MetricsBuilder(runId, node);
  }

  private Metrics(MetricsBuilder builder) {
    this.runId = builder.runId;
    this.node = builder.node;
    this.metricsJson = builder.metricsJson;
    // An update time of 0 means none was given, so the current clock time is used; any other
    // value, including a negative one, is kept as given.
    this.lastUpdateTime = builder.lastUpdateTime == 0L ? System.currentTimeMillis() : builder.lastUpdateTime;
  }

  public String getRunId() {
    return runId;
  }

  public String getNode() {
    return node;
  }

  public long getLastUpdateTime() {
    return lastUpdateTime;
  }

  @Nullable
  public String getMetricsJson() {
    return metricsJson;
  }

  @Override
  public int hashCode() {
    // Leaves out lastUpdateTime although equals compares it; objects equal under equals still
    // share a hash, since the hash uses a subset of the same fields.
    return Objects.hashCode(runId, node, metricsJson);
  }

  @Override
  public boolean equals(Object object) {
    // Run id, node, JSON and update time must all match, so the same JSON stamped at 1000 and at
    // 2000 gives unequal objects.
    if (object instanceof Metrics) {
      Metrics that = (Metrics) object;
      return Objects.equal(this.runId, that.runId)
          && Objects.equal(this.node, that.node)
          && Objects.equal(this.lastUpdateTime, that.lastUpdateTime)
          && Objects.equal(this.metricsJson, that.metricsJson);
    }
    return false;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("runId", runId)
        .add("node", node)
        .add("lastUpdateTime", lastUpdateTime)
        .add("metricsJson", metricsJson)
        .omitNullValues()
        .toString();
  }

  public static class MetricsBuilder {
    private final String runId;
    private final String node;
    private long lastUpdateTime;
    private String metricsJson;

    public MetricsBuilder(String runId, String node) {
      this.runId = runId;
      this.node = node;
    }

    public MetricsBuilder withMetrics(String json) {
      this.metricsJson = json;
      return this;
    }

    public MetricsBuilder withMetricsUpdateTime(long lastUpdateTime) {
      this.lastUpdateTime = lastUpdateTime;
      return this;
    }

    public Metrics build() {
      return new Metrics(this);
    }
  }
}
