package com.lanritec.belvarex.monitor.internal.observability.pojo;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * Value object identifying a job scheduler rule; any field may be null, and nulls compare equal
 * through Objects.equals.
 */
public class JobSchedulerBasicInfo
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final String name;
  private final String ruleSetName;
  private final String ruleSetVersion;

  public JobSchedulerBasicInfo(String name, String ruleSetName, String ruleSetVersion)
  {
    this.name = name;
    this.ruleSetName = ruleSetName;
    this.ruleSetVersion = ruleSetVersion;
  }

  /**
   * Gets job scheduler rule name
   *
   * @return job scheduler rule name
   */
  public String getName()
  {
    return name;
  }

  /**
   * get rulset name where job scheduler rule is in.
   *
   * @return job scheduler rule set name
   */

  public String getRuleSetName()
  {
    return ruleSetName;
  }

  /**
   * get ruleset version where job scheduler rule is in.
   *
   * @return job scheduler ruleset version
   */
  public String getRuleSetVersion()
  {
    return ruleSetVersion;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    JobSchedulerBasicInfo that = (JobSchedulerBasicInfo) o;
    // All three fields must match, so the same rule name in a different ruleset version counts as
    // a different scheduler.
    return Objects.equals(name, that.name) && Objects.equals(ruleSetName, that.ruleSetName) && Objects.equals(ruleSetVersion, that.ruleSetVersion);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(name, ruleSetName, ruleSetVersion);
  }

  @Override
  public String toString()
  {
    return MoreObjects.toStringHelper(this)
            .add("name", name)
            .add("ruleSetName", ruleSetName)
            .add("ruleSetVersion", ruleSetVersion)
            .toString();
  }
}
