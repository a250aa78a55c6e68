/*
 * Picks one IRecordConstraints implementation per kind of record, which the ruleset selection
 * steps then ask whether a ruleset may hold the record, whether the record may move, and which
 * version a ruleset offers. getSpecificRecordConstraints reads the container's record information
 * to choose, and each constraints object keeps the container, utilities and helpers for its
 * lifetime. The shared base class applies the name, "Pega-" and class checks, and the subclasses
 * narrow isRulesetAllowed, canRulesetBeChanged and isRulesetValid. Version lookups go through the
 * helpers against the requestor's ruleset stack.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.constraints;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.recordmgmt.internal.utils.IRecordManagementUtils;
import com.lanritec.platform.recordmgmt.internal.utils.RulesetUtils;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordContainer;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordInformation;
import com.lanritec.platform.recordmgmt.recordapi.internal.utils.ChooseBestRulesetHelpers;

/**
 * Chooses the ruleset rules that apply to the kind of record in the container:
 * <ul>
 * <li>test cases may only be saved into test case rulesets;</li>
 * <li>records saved with their class's ruleset (Rule-Declare-Pages, Rule-DataObject) only into
 * that ruleset, which they cannot leave;</li>
 * <li>data instances and rules that do not use rule resolution into any unlocked version of a
 * ruleset, and an existing non-versioned rule stays in its ruleset;</li>
 * <li>versioned rules into the highest version of a ruleset, which must be unlocked.</li>
 * </ul>
 * In every case the record's class must allow the ruleset, and Pega- rulesets are only taken when
 * the call asks for them.
 */
public final class ConstraintsFactory
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Matched case-sensitively with startsWith, so only names beginning exactly with "Pega-" are
   * filtered.
   */
  private static final String PEGA_DASH = "Pega-";

  private ConstraintsFactory()
  {
  }

  public static IRecordConstraints getSpecificRecordConstraints(IRecordContainer container, IRecordManagementUtils utils,
      ChooseBestRulesetHelpers helpers)
  {
    IRecordInformation recordInfo = container.getRecordInfo();
    // The order of the checks decides the kind: a test case is handled as one even when its class
    // would also apply the class ruleset, and a data instance counts as non-versioned whatever
    // isVersioned says.
    if (recordInfo.isTestCaseRule())
    {
      return new TestCaseConstraints(container, utils, helpers);
    }
    if (recordInfo.shouldApplyClassRuleset())
    {
      return new ClassRulesetConstraints(container, utils, helpers);
    }
    if (recordInfo.isDataObject() || !recordInfo.isVersioned())
    {
      return new NonVersionedConstraints(container, utils, helpers);
    }
    // Reached by rules that are versioned, are not test cases, are not data instances and do not
    // use the class ruleset.
    return new VersionedRuleConstraints(container, utils, helpers);
  }

  /**
   * What every kind of record shares: the ruleset must be named, be a Pega- ruleset only when the
   * call returns those, and be allowed by the record's class and applies-to class.
   */
  private abstract static class RecordConstraints implements IRecordConstraints
  {
    final IRecordContainer container;
    final IRecordManagementUtils utils;
    final ChooseBestRulesetHelpers helpers;

    RecordConstraints(IRecordContainer container, IRecordManagementUtils utils, ChooseBestRulesetHelpers helpers)
    {
      this.container = container;
      this.utils = utils;
      this.helpers = helpers;
    }

    @Override
    public PegaAPI getTools()
    {
      return utils.getTools();
    }

    @Override
    public IRecordContainer getContainer()
    {
      return container;
    }

    @Override
    public boolean canRulesetBeChanged()
    {
      // The base class allows moving; NonVersionedConstraints and ClassRulesetConstraints restrict
      // it, which makes TransitionState.CURRENT test the current ruleset even when the call did
      // not ask for that.
      return true;
    }

    @Override
    public boolean isRulesetAllowed(String rs)
    {
      // Blank or null names are rejected before any lookup.
      if (StringUtils.isBlank(rs))
      {
        return false;
      }
      // A ruleset named "Pega-X", for example, is refused unless the call's parameters ask for
      // such rulesets.
      if (rs.startsWith(PEGA_DASH) && !container.getParameters().isReturningPegaDashRulesets())
      {
        return false;
      }
      IRecordInformation recordInfo = container.getRecordInfo();
      String objClass = recordInfo.getObjClass();
      // A blank applies-to class falls back to the object class, so a record of class C with no
      // pyClassName is checked as C applying to C.
      String appliesTo = StringUtils.isBlank(recordInfo.getAppliesToClass()) ? objClass : recordInfo.getAppliesToClass();
      return helpers.getCbrUtils().allowsRecordInRuleSet(getTools(), objClass, appliesTo, rs);
    }

    /** The highest version of the ruleset on the requestor's stack, when it is unlocked. */
    IRulesetVersionPair highestUnlocked(String rs)
    {
      return helpers.isHighestVersionedUnlocked(getTools(), container.getUserRulesetInfo(), rs);
    }

    /** Any unlocked version of the ruleset on the requestor's stack. */
    IRulesetVersionPair anyUnlocked(String rs)
    {
      return helpers.isAnyVersionUnlocked(getTools(), container.getUserRulesetInfo(), rs);
    }
  }

  private static final class VersionedRuleConstraints extends RecordConstraints
  {
    VersionedRuleConstraints(IRecordContainer container, IRecordManagementUtils utils, ChooseBestRulesetHelpers helpers)
    {
      super(container, utils, helpers);
    }

    @Override
    public IRulesetVersionPair isRulesetValid(String rs)
    {
      return highestUnlocked(rs);
    }
  }

  private static final class NonVersionedConstraints extends RecordConstraints
  {
    NonVersionedConstraints(IRecordContainer container, IRecordManagementUtils utils, ChooseBestRulesetHelpers helpers)
    {
      super(container, utils, helpers);
    }

    /**
     * A saved rule without versions has one instance, which cannot move to another ruleset; data
     * instances can.
     */
    @Override
    public boolean canRulesetBeChanged()
    {
      IRecordInformation recordInfo = container.getRecordInfo();
      // An existing non-data rule cannot move, while a new one can; data instances can move
      // whether they exist or not.
      return recordInfo.isDataObject() || !recordInfo.doesObjectExist();
    }

    @Override
    public IRulesetVersionPair isRulesetValid(String rs)
    {
      // Non-versioned records accept any unlocked version, not only the highest.
      return anyUnlocked(rs);
    }
  }

  private static final class ClassRulesetConstraints extends RecordConstraints
  {
    ClassRulesetConstraints(IRecordContainer container, IRecordManagementUtils utils, ChooseBestRulesetHelpers helpers)
    {
      super(container, utils, helpers);
    }

    @Override
    public boolean canRulesetBeChanged()
    {
      // Because this is always false, TransitionState.CURRENT always tests the current ruleset and
      // fails an existing record whose ruleset no longer passes.
      return false;
    }

    @Override
    public boolean isRulesetAllowed(String rs)
    {
      // The ruleset must equal the applies-to class's ruleset exactly; the null check keeps equals
      // from being called on null, and the base checks run only after the match.
      return rs != null && rs.equals(container.getRecordInfo().getRulesetOfAppliesToClass()) && super.isRulesetAllowed(rs);
    }

    @Override
    public IRulesetVersionPair isRulesetValid(String rs)
    {
      return highestUnlocked(rs);
    }
  }

  private static final class TestCaseConstraints extends RecordConstraints
  {
    TestCaseConstraints(IRecordContainer container, IRecordManagementUtils utils, ChooseBestRulesetHelpers helpers)
    {
      super(container, utils, helpers);
    }

    @Override
    public boolean isRulesetAllowed(String rs)
    {
      // The base checks run first, so the ruleset page is only read for names that passed them.
      if (!super.isRulesetAllowed(rs))
      {
        return false;
      }
      RulesetUtils rulesetUtils = helpers.getCbrUtils().getRulesetUtils();
      return rulesetUtils.isATestCaseRuleset(rulesetUtils.getRuleSetPage(getTools(), rs));
    }

    @Override
    public IRulesetVersionPair isRulesetValid(String rs)
    {
      // Test cases, like versioned rules and class-ruleset records, need the highest version to be
      // unlocked.
      return highestUnlocked(rs);
    }
  }
}
