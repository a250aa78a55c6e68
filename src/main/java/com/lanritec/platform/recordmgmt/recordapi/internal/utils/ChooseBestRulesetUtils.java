/*
 * Works out which ruleset and version a record can be written to, always reporting failure as an
 * invalid RulesetVersionPair instead of throwing. chooseBestRuleSetVersion finds an unlocked
 * version of a ruleset listed in the user's stack. chooseBestBranchRulesetVersion validates a
 * branch choice, then opens or creates the branch ruleset at version 01-01-01 and rejects it when
 * it is secured and the record is not a data type. allowsRecordInRuleSet decides whether a ruleset
 * may hold a class's records, using the personal ruleset, class restrictions, the class's own
 * ruleset, or the prerequisite chain. handleBranchFailure can add a status to the activity status.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.recordmgmt.internal.utils.BranchUtils;
import com.lanritec.platform.recordmgmt.internal.utils.RulesetUtils;
import com.lanritec.platform.recordmgmt.recordapi.internal.RecordAPIStatus;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IUserRulesetInfo;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.RulesetVersionPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseBestRulesetUtils
{

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final Logger slf4jLog = LoggerFactory.getLogger(ChooseBestRulesetUtils.class);

  private final BranchUtils branchUtils;

  private final RulesetUtils rulesetUtils;

  @Inject
  ChooseBestRulesetUtils(BranchUtils branchUtils, RulesetUtils rulesetUtils)
  {

    this.branchUtils = branchUtils;
    this.rulesetUtils = rulesetUtils;
  }

  public RulesetUtils getRulesetUtils()
  {

    return this.rulesetUtils;
  }

  public boolean isRulesetVersionLocked(PegaAPI aTools, String rs, String version)
  {

    // A blank or malformed version is reported as locked without reading the database.
    if (StringUtils.isBlank(version) || !this.rulesetUtils.isValidRulesetVersion(version))
    {
      return true;
    }

    // The temporary key page carries the name and version for the lookup. The finally block
    // removes it on every path out of the try, including the early returns.
    ClipboardPage stepPage = aTools.createPage("Rule-RuleSet-Version", "tempKeyPage");

    stepPage.putString("pyRuleSetName", rs);
    stepPage.putString("pyRuleSetVersionID", version);

    try
    {
      PegaDatabase database = (PegaDatabase) aTools.getDatabase();

      // Only the pyVersionSecure column is read.
      ClipboardPage pgRuleSetVersion = database.openSelectedColumns(stepPage, new String[] { "pyVersionSecure" });

      // A version with no row counts as locked.
      if (pgRuleSetVersion == null)
      {
        return true;
      }

      return pgRuleSetVersion.getBoolean("pyVersionSecure");
    }
    catch (DatabaseException dbe)
    {
      // After logging, control falls through to the final return, so a database error also counts
      // as locked.
      slf4jLog.error("openSelectedColumns failed for " + rs + ":" + version + ". " + dbe.toString());
    }
    finally
    {
      stepPage.removeFromClipboard();
    }

    return true;
  }

  public IRulesetVersionPair chooseBestRuleSetVersion(PegaAPI aTools, IUserRulesetInfo userRulesetInfo, String ruleset, boolean onlyHighest)
  {

    // A blank ruleset gives an invalid pair with an empty name and version.
    if (StringUtils.isBlank(ruleset))
    {
      return new RulesetVersionPair("", "", false);
    }

    String version = userRulesetInfo.getVersionForRuleset(ruleset);

    // A ruleset the user's stack has no version for gives an invalid pair that keeps the name.
    if (version == null)
    {
      return new RulesetVersionPair(ruleset, "", false);
    }

    String rsv = this.rulesetUtils.getUnlockedVersionForRuleset(aTools, ruleset, version, onlyHighest);

    // Validity follows whether an unlocked version came back. For example, a blank rsv gives
    // (ruleset, rsv, false).
    return new RulesetVersionPair(ruleset, rsv, StringUtils.isNotBlank(rsv));
  }

  public IRulesetVersionPair chooseBestBranchRulesetVersion(PegaAPI aTools, String currentRuleset, boolean isDataType,
          String branchID, String targetRuleset, boolean addFailStatus)
  {

    String branchRs;

    String localTargetRs = targetRuleset;

    // A blank target falls back to the record's current ruleset.
    if (StringUtils.isBlank(localTargetRs))
    {
      localTargetRs = currentRuleset;
    }

    // Any branch suffix is cut off, matched case-insensitively, to get the base ruleset. For
    // example, Sales_BRANCH_B1 becomes Sales, so the suffix built below is not doubled.
    int idxOfBranch = localTargetRs.toLowerCase().indexOf("_branch_");

    if (idxOfBranch != -1)
    {
      localTargetRs = localTargetRs.substring(0, idxOfBranch);
    }

    // A non-null status means the branch selection was rejected. That failure is reported against
    // the base name, not the branch name.
    RecordAPIStatus status = this.branchUtils.isBranchRulesetSelectionValid(currentRuleset, branchID, localTargetRs);

    if (status != null)
    {
      return handleBranchFailure(aTools, addFailStatus, status, localTargetRs);
    }

    // For example, base Sales and branch B1 give Sales_Branch_B1.
    branchRs = localTargetRs + "_Branch_" + branchID;

    ClipboardPage branchRulesetPg = null;

    try
    {
      // The branch is looked up at the fixed version 01-01-01, the same version returned on
      // success.
      HashStringMap rsMap = new HashStringMap();

      rsMap.putString("pxObjClass", "Rule-Ruleset-Version");
      rsMap.putString("pyRuleSetName", branchRs);
      rsMap.putString("pyRuleSetVersionID", "01-01-01");

      branchRulesetPg = aTools.getDatabase().open(rsMap, false);
    }
    catch (DatabaseException e)
    {
      slf4jLog.error("Failed to open branch ruleset: " + branchRs, e.toString());

      // A database failure is reported as BRANCH_EXCEPTION against the branch name.
      return handleBranchFailure(aTools, addFailStatus, RecordAPIStatus.BRANCH_EXCEPTION, branchRs);
    }

    if (branchRulesetPg != null)
    {
      // The secure flag is read before the page is removed from the clipboard.
      boolean isSecure = branchRulesetPg.getBoolean("pyVersionSecure");

      branchRulesetPg.removeFromClipboard();

      // A secured branch is rejected unless the record is a data type, which may still use it.
      if (isSecure && !isDataType)
      {
        return handleBranchFailure(aTools, addFailStatus, RecordAPIStatus.BRANCH_LOCKED, branchRs);
      }
    }
    else if (StringUtils.isBlank(this.branchUtils.createBranchInTransaction(aTools, localTargetRs, branchID)))
    {
      // Reached when the branch row was missing and creating the branch in the transaction
      // returned a blank result.
      return handleBranchFailure(aTools, addFailStatus, RecordAPIStatus.BRANCH_COULDNT_BE_CREATED, branchRs);
    }

    return new RulesetVersionPair(branchRs, "01-01-01", true);
  }

  IRulesetVersionPair handleBranchFailure(PegaAPI aTools, boolean addFailStatus, RecordAPIStatus status, String ruleset)
  {

    // The status is added only when asked, but the returned pair is invalid in every case, with an
    // empty version and the given name.
    if (addFailStatus)
    {
      aTools.getActivityStatus().add(status.getStatus(), status.getMessage(), "");
    }

    return new RulesetVersionPair(ruleset, "", false);
  }

  public boolean allowsRecordInRuleSet(PegaAPI aTools, String objClass, String className, String ruleSet)
  {

    // Both class names are required, otherwise the ruleset is not allowed.
    if (StringUtils.isBlank(objClass) || StringUtils.isBlank(className))
    {
      return false;
    }

    ParameterPage params = new ParameterPage();
    params.putString("ClassName", objClass);
    // Class records come from the D_pzClassRecord data page.
    ClipboardPage objPage = aTools.findPage("D_pzClassRecord", params, false);

    // The object class is checked with class restrictions skipped. Only the second check, against
    // className, applies them, and both checks must pass.
    boolean allowedInObjClass = allowsRecordInRuleSet(aTools, objPage, ruleSet, true);

    if (!allowedInObjClass)
    {
      return false;
    }

    // A fresh parameter page keeps the earlier ClassName value from being reused.
    params = new ParameterPage();
    params.putString("ClassName", className);
    ClipboardPage classPage = aTools.findPage("D_pzClassRecord", params, false);

    return allowsRecordInRuleSet(aTools, classPage, ruleSet, false);
  }

  public boolean allowsRecordInRuleSet(PegaAPI aTools, ClipboardPage myStepPage, String ruleSet, boolean skipRSRestrictionsCheck)
  {

    List<String> rsvList = new ArrayList<>();

    // ruleSet may be a bare name or name:version, and the name part is taken first. A blank name
    // is never allowed.
    String rsFromName = this.rulesetUtils.getRulesetFromRsvString(ruleSet);

    if (StringUtils.isBlank(rsFromName))
    {
      return false;
    }

    // With an explicit version, only that version is checked later. Otherwise every version of the
    // ruleset is collected, one entry per version page.
    if (ruleSet.indexOf(':') != -1)
    {
      rsvList.add(this.rulesetUtils.getVersionFromRsvString(ruleSet));
    }
    else
    {
      List<ClipboardPage> versions = this.rulesetUtils.getVersionsForRuleset(aTools, rsFromName, "", 0, false);

      for (ClipboardPage version : versions)
      {
        rsvList.add(version.getString("pyRuleSetVersionID"));
      }
    }

    // The user's personal ruleset, read from the thread's security snapshot, is always allowed,
    // before any restriction check.
    if (rsFromName.equals(aTools.findPage("pxThread").getProperty("pxSecuritySnapshot").getStringValue("pxPersonalRuleSetName")))
    {
      return true;
    }

    // When restrictions are checked and the class has them, they alone decide the answer.
    if (!skipRSRestrictionsCheck)
    {
      if (this.rulesetUtils.doesClassHaveRulesetRestrictions(myStepPage))
      {
        return this.rulesetUtils.isRulesetValidForClassRestrictions(rsFromName, myStepPage);
      }
    }

    // A ruleset equal to the class's own ruleset is allowed.
    String ruleSetOfTheClass = myStepPage.getString("pyRuleSet");

    if (ruleSetOfTheClass.equals(rsFromName))
    {
      return true;
    }

    // Each version is checked in turn, and the ruleset is allowed as soon as the class's ruleset
    // lies in that version's prerequisite chain. Null prerequisites or either exception end the
    // check with false at once, without trying the other versions.
    for (String rsFromVersion : rsvList)
    {
      try
      {
        Collection<RuleSetSpecification> preRequisites = aTools.getRuleSetPrerequisites(rsFromName + ":" + rsFromVersion);

        if (preRequisites == null)
        {
          return false;
        }

        if (this.rulesetUtils.isRulesetInDependencyChain(preRequisites, ruleSetOfTheClass))
        {
          return true;
        }
      }
      catch (BadRulesetException brse)
      {
        slf4jLog.error("The ruleset provided was in an invalid format", brse);
        return false;
      }
      catch (DatabaseException e)
      {
        slf4jLog.error("An exception occurred in database processing", e);
        return false;
      }
    }

    // A branch ruleset without any versions is still accepted
    return rsvList.isEmpty() && rsFromName.contains("_Branch_");
  }

}
