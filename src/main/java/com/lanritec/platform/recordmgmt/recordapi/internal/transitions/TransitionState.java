/*
 * Runs the ruleset choice as a state machine. runTransition records a state in the container and
 * calls its next, which reads the container through the constraints, may set the final pair or add
 * a status, and returns the following state. Steps run in the order START, BYPASS, CURRENT,
 * PREFERENCES, CANDIDATES, CHECK_CANDIDATES. Any step can jump to FOUND through found or to FAILED
 * through fail, and PREFERENCES may also jump to CANDIDATES through unsettled. FOUND and FAILED
 * put the API status on the record page and return null.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.transitions;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.recordmgmt.recordapi.internal.RecordAPIStatus;
import com.lanritec.platform.recordmgmt.recordapi.internal.constraints.IRecordConstraints;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IAPIParameters;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.ICandidateRulesets;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IDeveloperPreferences;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordContainer;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordInformation;
import com.lanritec.platform.recordmgmt.recordapi.internal.utils.ChooseBestRulesetHelpers;

/**
 * The steps of choosing the ruleset and version a record is saved into. Each step reads and
 * updates the container of the constraints and names the next step; {@link #FOUND} and
 * {@link #FAILED} end the run (the next step is null).
 * <ol>
 * <li>START: a class without keys can have no instances.</li>
 * <li>BYPASS: when the call bypasses the choice, the record's own ruleset must do.</li>
 * <li>CURRENT: when the call asks for it, the record's current ruleset is kept if still valid;
 * a record that cannot change its ruleset fails here.</li>
 * <li>PREFERENCES: the developer's ruleset, then application, preference; when they do not settle
 * it and the preferences do not fall back to the automatic choice, the run fails.</li>
 * <li>CANDIDATES and CHECK_CANDIDATES: the record's ruleset, its class's ruleset and the
 * requestor's stack, first valid one wins.</li>
 * </ol>
 * A failing step adds its status to the activity status.
 */
public enum TransitionState
{
  START
  {
    @Override
    TransitionState next(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints)
    {
      // Checked before anything else, so classes without keys fail even when the call bypasses the
      // choice.
      if (!constraints.getContainer().getRecordInfo().doesClassHaveKeys())
      {
        return fail(constraints, RecordAPIStatus.CANNOT_HAVE_INSTANCES);
      }
      return BYPASS;
    }
  },

  BYPASS
  {
    @Override
    TransitionState next(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints)
    {
      IRecordContainer container = constraints.getContainer();
      if (!container.getParameters().isByPassingBestRuleSet())
      {
        // Without the bypass flag this step does nothing.
        return CURRENT;
      }
      String rs = container.getRecordInfo().getRuleset();
      if (StringUtils.isBlank(rs))
      {
        return fail(constraints, RecordAPIStatus.CANNOT_USE_SPECIFIED);
      }
      // This path calls checkRulesetOrBranchValid directly, without the isRulesetAllowed test that
      // the other paths make first.
      IRulesetVersionPair pair = helpers.checkRulesetOrBranchValid(rs, container.getParameters().getBranchID(), constraints);
      return pair.isValid() ? found(constraints, pair) : fail(constraints, RecordAPIStatus.CANNOT_USE_SPECIFIED);
    }
  },

  CURRENT
  {
    @Override
    TransitionState next(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints)
    {
      IRecordContainer container = constraints.getContainer();
      IRecordInformation recordInfo = container.getRecordInfo();
      String rs = recordInfo.getRuleset();
      boolean exists = recordInfo.doesObjectExist();
      // The current ruleset is tested when the call asks for it or when the record may not move; a
      // new record that may move, with the flag off, goes on to PREFERENCES untested.
      if (StringUtils.isNotBlank(rs) && (container.getParameters().isCheckingValidityOfCurrentRuleset() || !constraints.canRulesetBeChanged()))
      {
        if (constraints.isRulesetAllowed(rs))
        {
          IRulesetVersionPair pair = helpers.checkRulesetOrBranchValid(rs, container.getParameters().getBranchID(), constraints);
          if (pair.isValid())
          {
            return found(constraints, pair);
          }
        }
        // Marking it lets CHECK_CANDIDATES skip it, even though CANDIDATES adds the record's
        // ruleset first.
        container.getCandidates().markCandidateInvalid(rs);
      }
      // An existing non-data, non-versioned rule whose ruleset no longer passes, for example,
      // cannot move and fails with NON_VERSIONED_DIFFERENT; an existing record with no ruleset, a
      // data instance or a versioned rule gets RULESET_CANNOT_CHANGE instead.
      if (exists && !constraints.canRulesetBeChanged())
      {
        if (StringUtils.isNotBlank(rs) && !recordInfo.isDataObject() && !recordInfo.isVersioned())
        {
          return fail(constraints, RecordAPIStatus.NON_VERSIONED_DIFFERENT);
        }
        return fail(constraints, RecordAPIStatus.RULESET_CANNOT_CHANGE);
      }
      return PREFERENCES;
    }
  },

  PREFERENCES
  {
    @Override
    TransitionState next(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints)
    {
      IRecordContainer container = constraints.getContainer();
      IDeveloperPreferences prefs = container.getPreferences();
      // Without preferences the run goes straight to the candidates and no status is added.
      if (!prefs.supplied())
      {
        return CANDIDATES;
      }
      PegaAPI tools = constraints.getTools();
      if (!prefs.areValid(tools))
      {
        return unsettled(constraints, RecordAPIStatus.DEV_PREFERENCES_INVALID);
      }
      // The call's branch ID wins over the preferred branch; the later candidate search uses only
      // the call's branch ID.
      String branchID = StringUtils.isNotBlank(container.getParameters().getBranchID())
          ? container.getParameters().getBranchID() : prefs.getBranchPreference();

      String rsPref = prefs.getRulesetPreference();
      // A ruleset preference settles or ends this step by itself, so the application preference is
      // never looked at when one is given.
      if (StringUtils.isNotBlank(rsPref))
      {
        if (!constraints.isRulesetAllowed(rsPref))
        {
          return unsettled(constraints, RecordAPIStatus.RULESET_PREF_NOT_ALLOWED);
        }
        IRulesetVersionPair pair = helpers.checkRulesetOrBranchValid(rsPref, branchID, constraints);
        if (pair.isValid())
        {
          return found(constraints, pair);
        }
        return unsettled(constraints, RecordAPIStatus.RULESET_PREF_NOT_VALID);
      }

      String appPref = prefs.getApplicationPreference();
      if (StringUtils.isNotBlank(appPref) && !prefs.isApplicationPreferenceChecked())
      {
        // Flagged before the lookup, so an application that cannot be found still counts as tried.
        prefs.setApplicationPreferenceChecked();
        ClipboardPage appPage = helpers.retrieveApplicationFromName(tools, appPref);
        if (appPage == null)
        {
          return unsettled(constraints, RecordAPIStatus.APP_PREF_NOT_VALID);
        }
        // Tries the application's non-blank rulesets in list order; the first allowed one with a
        // valid pair wins.
        for (String rs : helpers.getCbrUtils().getRulesetUtils().getRulesetsFromRulesetValueList(appPage.getProperty("pyRuleSetList"), StringUtils::isNotBlank))
        {
          if (constraints.isRulesetAllowed(rs))
          {
            IRulesetVersionPair pair = helpers.checkRulesetOrBranchValid(rs, branchID, constraints);
            if (pair.isValid())
            {
              return found(constraints, pair);
            }
          }
        }
        return unsettled(constraints, RecordAPIStatus.APP_PREF_INVALID_RULESETS);
      }
      // Reached when only a branch preference is given or when the application preference has
      // already been tried.
      return CANDIDATES;
    }
  },

  CANDIDATES
  {
    @Override
    TransitionState next(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints)
    {
      ICandidateRulesets candidates = constraints.getContainer().getCandidates();
      // The order of the adds is the order of trial: the record's ruleset, its class's ruleset,
      // then the stack from the top, with duplicates keeping their first place.
      candidates.addCurrentRulesetOfObject(constraints);
      candidates.addRulesetOfAppliesToClass(constraints);
      candidates.addRulesetsFromStack(constraints);
      return CHECK_CANDIDATES;
    }
  },

  CHECK_CANDIDATES
  {
    @Override
    TransitionState next(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints)
    {
      ICandidateRulesets candidates = constraints.getContainer().getCandidates();
      // Ends without asking the helpers when nothing is left to try.
      if (candidates.getSize() == 0 || candidates.areAllCandidatesInvalid())
      {
        return fail(constraints, RecordAPIStatus.NO_RULESETVERSION_FOUND);
      }
      IRulesetVersionPair pair = candidates.checkRemainingCandidates(helpers, constraints);
      return pair.isValid() ? found(constraints, pair) : fail(constraints, RecordAPIStatus.NO_RULESETVERSION_FOUND);
    }
  },

  /**
   * The pair is chosen: it is applied to the record page when the call asks for it, and the API
   * status is put on the page.
   */
  FOUND
  {
    @Override
    TransitionState next(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints)
    {
      IRecordContainer container = constraints.getContainer();
      IRulesetVersionPair pair = container.getFinalPair();
      IRecordInformation recordInfo = container.getRecordInfo();
      // Data instances get only pyRuleSetName, with no version written; rules get both the ruleset
      // and the version.
      if (container.getParameters().applyNewRuleset())
      {
        ClipboardPage page = recordInfo.getPage();
        if (recordInfo.isDataObject())
        {
          page.putString("pyRuleSetName", pair.getRuleset());
        }
        else
        {
          page.putString("pyRuleSet", pair.getRuleset());
          page.putString("pyRuleSetVersion", pair.getVersion());
        }
      }
      // The status is applied whether or not the page was changed.
      helpers.applyAPIStatus(constraints.getTools(), recordInfo.getPage());
      return null;
    }
  },

  /**
   * No pair could be chosen; the container keeps an invalid pair and the API status, with the
   * message of the failure, is put on the page.
   */
  FAILED
  {
    @Override
    TransitionState next(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints)
    {
      helpers.applyAPIStatus(constraints.getTools(), constraints.getContainer().getRecordInfo().getPage());
      return null;
    }
  };

  private static final String VERSION = ModuleVersion.register("$Id:$");

  abstract TransitionState next(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints);

  /**
   * Runs one step and returns the next, or null after a final step. Each step is noted among the
   * container's visited states.
   */
  public static TransitionState runTransition(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints, TransitionState state)
  {
    // The state is added before its step runs, so the final FOUND or FAILED also appears. A new
    // versioned rule with no flags, no preferences and a valid first candidate visits START,
    // BYPASS, CURRENT, PREFERENCES, CANDIDATES, CHECK_CANDIDATES and FOUND, seven entries in all.
    constraints.getContainer().getVisitedStates().add(state);
    return state.next(helpers, constraints);
  }

  private static TransitionState found(IRecordConstraints constraints, IRulesetVersionPair pair)
  {
    // Every call within this enum passes a valid pair, so the container's pair is valid whenever
    // FOUND runs.
    constraints.getContainer().setRulesetAndVersion(pair);
    return FOUND;
  }

  private static TransitionState fail(IRecordConstraints constraints, RecordAPIStatus status)
  {
    // Each run adds at most one status here, because every fail ends the run; unsettled adds none
    // when it falls back.
    constraints.getTools().getActivityStatus().add(status.getStatus(), status.getMessage(), "");
    return FAILED;
  }

  /**
   * Preferences that do not settle the choice end it, unless the preferences fall back to the
   * automatic choice from the candidates.
   */
  private static TransitionState unsettled(IRecordConstraints constraints, RecordAPIStatus status)
  {
    // With fallback, a preference that does not settle the choice leaves no status at all, and the
    // search goes on over the candidates.
    if (constraints.getContainer().getPreferences().fallbackToCBR())
    {
      return CANDIDATES;
    }
    return fail(constraints, status);
  }
}
