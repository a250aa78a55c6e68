/*
 * Identifies a single case data flow by ruleset, ruleset version, applies-to class and rule name,
 * all taken from a run config by from. Equality and hashing cover all four fields and tolerate
 * nulls, so equal keys share map entries. getLockString joins the fields into the text that lock
 * names are built from.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

public class SingleCaseDFKey implements Serializable {
  private static final long serialVersionUID = -6897922835003501840L;

  private final String ruleset;

  private final String rulesetVersion;

  private final String appliesToClass;

  private final String dfRuleName;

  private SingleCaseDFKey(String ruleset, String rulesetVersion, String appliesToClass, String dfRuleName) {
    this.ruleset = ruleset;
    this.rulesetVersion = rulesetVersion;
    this.appliesToClass = appliesToClass;
    this.dfRuleName = dfRuleName;
  }

  public static SingleCaseDFKey from(SingleCaseDataFlowRunConfig runConfig) {
    return new SingleCaseDFKey(
        runConfig.getDataFlowRuleset(),
        runConfig.getDataFlowRulesetVersion(),
        runConfig.getAppliesToClass(),
        runConfig.getRuleName()
    );
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(ruleset, rulesetVersion, appliesToClass, dfRuleName);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (!(other instanceof SingleCaseDFKey)) {
      return false;
    }
    SingleCaseDFKey otherKey = (SingleCaseDFKey) other;
    return Objects.equal(ruleset, otherKey.ruleset) &&
        Objects.equal(rulesetVersion, otherKey.rulesetVersion) &&
        Objects.equal(appliesToClass, otherKey.appliesToClass) &&
        Objects.equal(dfRuleName, otherKey.dfRuleName);
  }

  @Override
  public String toString() {
    MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
    // Guava's helper prints each entry as name=value, so these labels ending in a colon appear as
    // ruleset:=value.
    toStringHelper.add("ruleset:", ruleset);
    toStringHelper.add("rulesetVersion:", rulesetVersion);
    toStringHelper.add("appliesToClass:", appliesToClass);
    toStringHelper.add("dfRuleName:", dfRuleName);
    return toStringHelper.toString();
  }

  String getLockString() {
    // Joined with underscores, so R, 01, C and DF become R_01_C_DF; Guava's Joiner throws
    // NullPointerException if any part is null.
    return Joiner.on('_').join(ruleset, rulesetVersion, appliesToClass, dfRuleName);
  }
}
