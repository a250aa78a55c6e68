/*
 * Holds the three preference strings, the fallback flag and one mutable flag that
 * TransitionState.PREFERENCES sets once it has tried the application preference. Null inputs
 * become empty strings, so the getters never return null. areValid checks that the named rulesets
 * exist before the preferences are used.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.platform.recordmgmt.internal.utils.RecordManagementUtils;

import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * The developer's record management preferences (D_pxGetRecordManagementPreferences): the
 * application, branch and ruleset new records should go to.
 */
public class DeveloperPreferences implements IDeveloperPreferences
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String applicationPreference;
  private final String branchPreference;
  private final String rulesetPreference;
  private final boolean fallbackToCBR;
  /**
   * Set once and never cleared, so the application preference of one object is tried at most one
   * time.
   */
  private boolean applicationPreferenceChecked = false;

  public DeveloperPreferences(String applicationPreference, String branchPreference, String rulesetPreference, boolean fallbackToCBR)
  {
    this.applicationPreference = (applicationPreference == null ? "" : applicationPreference);
    this.branchPreference = (branchPreference == null ? "" : branchPreference);
    this.rulesetPreference = (rulesetPreference == null ? "" : rulesetPreference);
    this.fallbackToCBR = fallbackToCBR;
  }

  @Override
  public String getBranchPreference()
  {
    return branchPreference;
  }

  @Override
  public String getApplicationPreference()
  {
    return applicationPreference;
  }

  @Override
  public String getRulesetPreference()
  {
    return rulesetPreference;
  }

  @Override
  public boolean fallbackToCBR()
  {
    // When true, preferences that do not settle the choice send TransitionState on to the
    // candidate search instead of failing the run.
    return fallbackToCBR;
  }

  /**
   * True when at least one preference is given.
   */
  @Override
  public boolean supplied()
  {
    // Only non-blank strings count; fallbackToCBR alone does not make preferences supplied.
    return StringUtils.isNotBlank(applicationPreference) || StringUtils.isNotBlank(branchPreference)
        || StringUtils.isNotBlank(rulesetPreference);
  }

  @Override
  public boolean isApplicationPreferenceChecked()
  {
    return applicationPreferenceChecked;
  }

  @Override
  public void setApplicationPreferenceChecked()
  {
    applicationPreferenceChecked = true;
  }

  /**
   * A given ruleset preference must name an existing ruleset, and a given branch preference
   * together with it an existing branch ruleset of that ruleset.
   */
  @Override
  public boolean areValid(PegaAPI aTools)
  {
    // A new utility object is built around the given tools on each call.
    RecordManagementUtils utils = new RecordManagementUtils(aTools);
    if (StringUtils.isNotBlank(rulesetPreference) && !utils.doesRulesetExist(rulesetPreference))
    {
      return false;
    }
    // Ruleset "Sales" with branch "Fix", for example, requires a ruleset named "Sales_Branch_Fix";
    // a branch given without a ruleset preference is not checked here.
    if (StringUtils.isNotBlank(branchPreference) && StringUtils.isNotBlank(rulesetPreference)
        && !utils.doesRulesetExist(rulesetPreference + "_Branch_" + branchPreference))
    {
      return false;
    }
    return true;
  }
}
