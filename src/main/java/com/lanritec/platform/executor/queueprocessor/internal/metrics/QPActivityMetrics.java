/*
 * Extends the queue processor metrics with the identity of one activity: class, name, rule set
 * name and version, and circumstance. The Builder collects these through chained with-methods.
 * create() rejects the builder unless the first four are non-blank, then passes it to QPMetrics
 * for the shared part. A snapshot copies the five values and reports them ahead of the
 * measurements produced by QPMetrics.
 */
package com.lanritec.platform.executor.queueprocessor.internal.metrics;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.metrics.snapshot.Measurement;

import java.util.List;

public class QPActivityMetrics extends QPMetrics
{
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  protected final String activityClassName;
  protected final String activityName;
  protected final String activityRuleSetName;
  protected final String activityRuleSetVersion;
  /**
   * Circumstance is the one activity field that create() does not validate, so it may be null or
   * blank.
   */
  protected final String activityCircumstance;

  protected QPActivityMetrics(Builder builder)
  {
    super(builder);
    activityClassName = builder.activityClassName;
    activityName = builder.activityName;
    activityRuleSetName = builder.activityRuleSetName;
    activityRuleSetVersion = builder.activityRuleSetVersion;
    activityCircumstance = builder.activityCircumstance;
  }

  public static class Builder extends QPMetrics.AbstractBuilder<QPActivityMetrics>
  {
    private String activityClassName;
    private String activityName;
    private String activityRuleSetName;
    private String activityRuleSetVersion;
    private String activityCircumstance;

    public Builder withActivityClassName(String className)
    {
      this.activityClassName = className;
      return this;
    }

    public Builder withActivityName(String activityName)
    {
      this.activityName = activityName;
      return this;
    }

    /**
     * Name and version are set together, and calling this again replaces both.
     */
    public Builder withActivityRuleSet(String name, String version)
    {
      this.activityRuleSetName = name;
      this.activityRuleSetVersion = version;
      return this;
    }

    public Builder withActivityCircumstance(String circumstance)
    {
      this.activityCircumstance = circumstance;
      return this;
    }

    /**
     * Each check throws IllegalArgumentException without a message when its value fails
     * StringUtils.isNotBlank; for example, a builder never given withActivityName passes the first
     * check and fails the second.
     */
    protected void assertActivityContext()
    {
      Preconditions.checkArgument(StringUtils.isNotBlank(activityClassName));
      Preconditions.checkArgument(StringUtils.isNotBlank(activityName));
      Preconditions.checkArgument(StringUtils.isNotBlank(activityRuleSetName));
      Preconditions.checkArgument(StringUtils.isNotBlank(activityRuleSetVersion));
    }

    @Override
    public QPActivityMetrics create()
    {
      // Validation runs first, so an invalid builder never reaches the constructors.
      assertActivityContext();
      return new QPActivityMetrics(this);
    }
  }

  @Override
  public Snapshot snapshot()
  {
    return new Snapshot(this);
  }

  public static class Snapshot extends QPMetrics.AbstractSnapshot<QPActivityMetrics>
  {
    private final String activityClassName;
    private final String activityName;
    private final String activityRuleSetName;
    private final String activityRuleSetVersion;
    private final String activityCircumstance;

    protected Snapshot(QPActivityMetrics metrics)
    {
      // The activity values are read from the metric's final fields, so the snapshot matches what
      // the metric was built with.
      super(metrics);
      activityClassName = metrics.activityClassName;
      activityName = metrics.activityName;
      activityRuleSetName = metrics.activityRuleSetName;
      activityRuleSetVersion = metrics.activityRuleSetVersion;
      activityCircumstance = metrics.activityCircumstance;
    }

    @Override
    public List<Measurement> measurements()
    {
      // Activity fields come first in a fixed order, followed by everything the QPMetrics snapshot
      // reports; a null circumstance is passed on unchanged.
      ImmutableList.Builder<Measurement> builder = ImmutableList.<Measurement> builder()
          .add(Measurement.measurement("activityClassName", activityClassName))
          .add(Measurement.measurement("activityName", activityName))
          .add(Measurement.measurement("activityRuleSetName", activityRuleSetName))
          .add(Measurement.measurement("activityRuleSetVersion", activityRuleSetVersion))
          .add(Measurement.measurement("activityCircumstance", activityCircumstance));
      builder.addAll(super.measurements());
      return builder.build();
    }
  }
}
