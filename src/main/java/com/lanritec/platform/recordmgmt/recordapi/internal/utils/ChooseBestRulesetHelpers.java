/*
 * Wraps ChooseBestRulesetUtils with the steps used while choosing a record's ruleset:
 * unlocked-version lookups, branch ruleset checks against a shared candidate set, applying an API
 * status to a page, and finding applications on the application stack. Branch checks build the
 * branch name and reject names missing from the candidates. They mark a candidate invalid when the
 * utilities return an invalid pair. Application lookups walk the D_ApplicationStack data page in
 * order and load each entry's page from D_Application by name and version. They return the first
 * match, or null.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.recordmgmt.recordapi.internal.RecordAPIStatus;
import com.lanritec.platform.recordmgmt.recordapi.internal.constraints.IRecordConstraints;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.ICandidateRulesets;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordContainer;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordInformation;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IUserRulesetInfo;

import javax.inject.Inject;

public class ChooseBestRulesetHelpers
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Every version lookup and branch failure in this class is handled by these utilities.
   */
  private final ChooseBestRulesetUtils cbrUtils;

  @Inject
  public ChooseBestRulesetHelpers(ChooseBestRulesetUtils cbrUtils)
  {

    this.cbrUtils = cbrUtils;
  }

  public ChooseBestRulesetUtils getCbrUtils()
  {

    return this.cbrUtils;
  }

  /**
   *
   * Is the incoming ruleset the highest unlocked version
   */
  public IRulesetVersionPair isHighestVersionedUnlocked(PegaAPI aTools, IUserRulesetInfo userRulesetInfo, String rs)
  {

    return this.cbrUtils.chooseBestRuleSetVersion(aTools, userRulesetInfo, rs, true);
  }

  /**
   * Same as isHighestVersionedUnlocked but passes false for onlyHighest, so the lookup is not
   * limited to the highest version.
   */
  public IRulesetVersionPair isAnyVersionUnlocked(PegaAPI aTools, IUserRulesetInfo userRulesetInfo, String rs)
  {

    return this.cbrUtils.chooseBestRuleSetVersion(aTools, userRulesetInfo, rs, false);
  }

  /**
   * Is the incoming ruleset listed and valid
   */
  public IRulesetVersionPair checkRulesetOrBranchValid(String rs, String branchID, IRecordConstraints constraints)
  {

    // With a branch ID, rs is checked as a branch ruleset against the record's current ruleset and
    // data-object flag, with no failure status added. Without one, the constraints decide.
    if (StringUtils.isNotBlank(branchID))
    {
      IRecordContainer container = constraints.getContainer();

      IRecordInformation recordInfo = container.getRecordInfo();

      return checkBranchRulesetVersion(constraints.getTools(), container.getCandidates(), recordInfo.getRuleset(),
              recordInfo.isDataObject(), branchID, rs, false);
    }

    return constraints.isRulesetValid(rs);
  }

  public IRulesetVersionPair checkBranchRulesetVersion(PegaAPI aTools, ICandidateRulesets candidates, String currentRuleset,
          boolean isDatatype, String branchID, String targetRuleset, boolean addFailStatus)
  {

    // Appends the branch suffix unless the name already holds one, compared case-insensitively.
    // For example, Sales with branch B1 gives Sales_Branch_B1, Sales_BRANCH_B1 stays as is, and a
    // blank branch ID leaves the name unchanged.
    String rsToCheck = !StringUtils.isBlank(branchID) && !targetRuleset.toLowerCase().contains("_branch_")
            ? (targetRuleset + "_Branch_" + branchID) : targetRuleset;

    // A branch name that is not a candidate fails at once, with no database access.
    if (!candidates.isRulesetValid(rsToCheck))
    {
      return this.cbrUtils.handleBranchFailure(aTools, addFailStatus, RecordAPIStatus.BRANCH_RS_NOT_CANDIDATE, rsToCheck);
    }

    IRulesetVersionPair pair = this.cbrUtils.chooseBestBranchRulesetVersion(aTools, currentRuleset, isDatatype, branchID, rsToCheck,
            addFailStatus);

    // Only an invalid pair marks the candidate, so a branch that was opened or created stays valid
    // in the shared set.
    if (!pair.isValid())
    {
      candidates.markCandidateInvalid(rsToCheck);
    }

    return pair;
  }

  public void applyAPIStatus(PegaAPI aTools, ClipboardPage thePage)
  {

    // Runs the pzApplyRecordAPIStatus activity on thePage, naming pxChooseBestRuleSet as the API
    // method and asking for the message to be applied to the page on failure.
    ParameterPage params = new ParameterPage();

    params.putString("APIMethod", "pxChooseBestRuleSet");
    params.putString("ApplyMessageToPageOnFail", "true");

    StringMap keys = new HashStringMap();
    keys.putString("pyActivityName", "pzApplyRecordAPIStatus");

    aTools.doActivity(keys, thePage, params);
  }

  /**
   * Retrieve Application from ruleset. Iterate the application
   * stack. For each application, load the Application page and check if its
   * ruleset list or prod ruleset list contains the incoming ruleset.
   * Return the first found.
   */
  public ClipboardPage retrieveApplicationFromRuleset(PegaAPI aTools, String rs)
  {

    ClipboardPage applicationStack = aTools.findPage("D_ApplicationStack");

    ClipboardProperty results = applicationStack.getProperty("pxResults");

    for (Object result1 : results)
    {
      ClipboardProperty result = (ClipboardProperty) result1;

      ClipboardPage resultPage = result.getPageValue();

      ClipboardPage appPage = getApplicationPage(aTools, resultPage.getString("pyProductName"), resultPage.getString("pyProductVersion"));

      // A match in either the ruleset list or the production ruleset list is enough. Because the
      // stack is walked in order, an earlier application wins over a later one that also lists rs.
      if (this.cbrUtils.getRulesetUtils().isRulesetInRulesetValueList(rs, appPage.getProperty("pyRuleSetList"))
              || this.cbrUtils.getRulesetUtils().isRulesetInRulesetValueList(rs, appPage.getProperty("pyProdRuleSetList")))
      {
        return appPage;
      }
    }

    // Null when no application on the stack lists rs.
    return null;
  }

  /**
   * Cycle through the application stack and return the Application page
   * of the first entry with the given application name.
   */
  public ClipboardPage retrieveApplicationFromName(PegaAPI aTools, String appName)
  {

    ClipboardPage applicationStack = aTools.findPage("D_ApplicationStack");

    ClipboardProperty results = applicationStack.getProperty("pxResults");

    for (Object result1 : results)
    {
      ClipboardProperty result = (ClipboardProperty) result1;

      ClipboardPage resultPage = result.getPageValue();

      // The name comparison ignores case, and the version is taken from the same stack entry.
      if (resultPage.getString("pyProductName").equalsIgnoreCase(appName))
      {
        return getApplicationPage(aTools, appName, resultPage.getString("pyProductVersion"));
      }
    }

    // Null when no stack entry has the given name.
    return null;
  }

  /**
   * Loads the application page from the D_Application data page, keyed by name and version.
   */
  private ClipboardPage getApplicationPage(PegaAPI aTools, String appName, String appVersion)
  {

    ParameterPage paramsPage = new ParameterPage();

    paramsPage.putParamValue("AppName", appName);

    paramsPage.putParamValue("AppVersion", appVersion);

    return aTools.findPage("D_Application", paramsPage);
  }

}
