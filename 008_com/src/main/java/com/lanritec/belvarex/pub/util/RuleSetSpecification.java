package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Specification of a RuleSet: name, branch, version and type.
 */
public interface RuleSetSpecification extends Comparable
{

  public static final String VERSION =
      ModuleVersion.register("$Id: RuleSetSpecification.java 116126 2014-12-10 17:26:49Z DevUserF $");

  /**
   * Name of the base ruleset.
   */
  public static final String sBaseRulesetName = "Pega-RULES";

  /** Ruleset name. */
  public String getName();

  /** Branch name, if any */
  public String getBranchName();

  /** Full branch origin (base ruleset and branch name) */
  public String getBranchOriginName();

  /** Major version */
  public int getMajorVersion();

  /** Minor version */
  public int getMinorVersion();

  /** Revision */
  public int getRevision();

  /** True for personal rulesets */
  public boolean isPersonal();

  /** Natural order */
  public int compareTo(Object obj);

  /** compare name & majorVersion. */
  public boolean compareNameAndMajorVersion(Object obj);

  /** Natural equality */
  public boolean equals(Object obj);

  /** true if aOther is included in this RuleSet */
  public boolean isRulesetIncluded(RuleSetSpecification aOther);

  /**
   * Version text built from major, minor and revision.
   */
  public String getVersionString();

  public boolean isTypeOverride();

  public boolean isTypeBranch();

  public boolean isTypeStandard();

  /**
   * Type name; the isType methods test for the individual types.
   */
  public String getRuleSetType();

  public boolean isSystemSpecific();

  public boolean isTypeShared();

  public boolean isTypeComponent();

  public boolean isTypePega();

  /*
   * This method should be called only for pyiRuleset. If the given ruleset instance is called from other places through
   * this method, can lead to unexpected behaviours.
   */
  public boolean isTypePegaFW();

  public boolean isTypeProduction();

  public boolean isTypeBranchPegaOrPega();

  public boolean isLocalized();

  public boolean isMobilized();

  public String getLocalePattern();

  public boolean isRulesetApplicationBasedValidation();

}
