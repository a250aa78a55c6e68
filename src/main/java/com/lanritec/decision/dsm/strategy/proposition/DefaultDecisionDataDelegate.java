/*
 * Fetches versioned propositions for one issue or group by running that group's
 * decision-parameters rule. Each public method fills a fresh ParameterPage with a Param_Type mode
 * (whole list or one key) and runs the rule through the platform action API. It then reads the
 * answer back from the same page, under a key named like the mode. The rule also receives a
 * transform function that stamps each proposition it returns with an identifier and validity data.
 * The type holds no fields, so the single INSTANCE serves every caller.
 */
package com.lanritec.decision.dsm.strategy.proposition;

import com.google.common.base.Function;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPegaAPI;
import com.lanritec.decision.dsm.strategy.proposition.CacheData.DecisionDataDelegate;
import com.lanritec.decision.dsm.strategy.proposition.PropositionTools.IssueGroupInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.List;

final class DefaultDecisionDataDelegate implements DecisionDataDelegate {


  public static final String COPYRIGHT = "Copyright (c) 2015  Example Vendor";
  public static final String VERSION = ModuleVersion.register ("$Id: DefaultDecisionDataDelegate.java 0 2019-10-10 14:59:40Z - $");
  private static final LogHelper oLog = new LogHelper(DefaultDecisionDataDelegate.class);
  
  private static final String KEY_DECISION_DATA = "DecisionDataKey";
  private static final String PARAM_PARAM_TYPE = "Param_Type";
  private static final String VALUE_DATA_FOR_KEY = "GetDataForKey";
  private static final String VALUE_DECISION_PARAMETERS_AS_LIST = "GetDecisionParametersAsList";
  private static final String TRANSFORM_FUNCTION = "TransformFuntion";

  /**
   * Only instance, since the constructor is private.
   */
  static DefaultDecisionDataDelegate INSTANCE = new DefaultDecisionDataDelegate();

  private DefaultDecisionDataDelegate() {
  }

  @Override
  public void addVersionedPropositionsTo(
      DSMPegaAPI dsmTools,
      final IssueGroupInfo info,
      List<ClipboardPage> accumulator) {

    ParameterPage paramPage = new ParameterPage();
    paramPage.putString(PARAM_PARAM_TYPE, VALUE_DECISION_PARAMETERS_AS_LIST);
    runDecisionParametersRule(dsmTools, paramPage, info);
    // The cast is unchecked. The entry is null when the rule was not found, because that exception
    // is only logged, or when the rule stored no list; the accumulator is then left unchanged.
    List<ClipboardPage> propositions = (List<ClipboardPage>) paramPage.get(VALUE_DECISION_PARAMETERS_AS_LIST);
    if (propositions != null) {
      accumulator.addAll(propositions);
    }

  }
  
  

  @Override
  public ClipboardPage getVersionedProposition(
      DSMPegaAPI dsmTools,
      IssueGroupInfo info,
      String name) {

    ParameterPage paramPage = new ParameterPage();
    paramPage.putString(PARAM_PARAM_TYPE, VALUE_DATA_FOR_KEY);
    paramPage.putString(KEY_DECISION_DATA, name);
    runDecisionParametersRule(dsmTools, paramPage, info);
    // Returns null when the rule is missing or produced nothing for this name.
    return (ClipboardPage) paramPage.get(VALUE_DATA_FOR_KEY);

  }

  /**
   * Finds the rule by three keys: the rule class, the group's decision data rule name as purpose,
   * and the group class. Guava's Optional.get throws on an absent value, so callers must pass a
   * group that has a rule. Results come back only through paramPage.
   */
  private static void runDecisionParametersRule(
      DSMPegaAPI dsmTools,
      ParameterPage paramPage,
      IssueGroupInfo info) {
    
    String className = info.className ();
    String ruleName = info.decisionDataRule().get ();
    HashStringMap keys = new HashStringMap();
    keys.put("pxObjClass", "Rule-Decision-DecisionParameters");
    keys.put("pyPurpose", ruleName);
    keys.put("pyClassName", className);          

    /* sets the identifier and the validity on each proposition the rule returns */
    paramPage.putObject(TRANSFORM_FUNCTION, new Function<ClipboardPage, ClipboardPage>() {
      @Override
      public ClipboardPage apply(ClipboardPage proposition) {
        getIdentifierFunction().apply(proposition);
        
        PropositionValidityUtil.getPropositionValidityFunction().apply(proposition);
        
        return proposition;
      }
    });
    
    PublicAPI pegaTools = dsmTools.getDelegate ();
    // A temporary page of the group class is the step page for the action. It is taken off the
    // clipboard once the action returns or the rule is reported missing.
    ClipboardPage cp = pegaTools.createPage(className, "");
    try {
      pegaTools.doAction (keys, cp, paramPage);
    } catch (RuleNotFoundException e) {
      oLog.error (ruleName + " not found" + e.getMessage ());
    }
    
    if (cp != null) {
      cp.removeFromClipboard ();
    }
  }
  
  /**
   * Builds pxIdentifier from issue, group and name; for example pyIssue "Sales", pyGroup "Cards"
   * and pyName "Gold" give "/Sales/Cards/Gold". The page is changed in place and returned.
   */
  private static Function<ClipboardPage, ClipboardPage> getIdentifierFunction () {
    Function<ClipboardPage, ClipboardPage> updateIndetifier = new Function<ClipboardPage, ClipboardPage>() {
      public ClipboardPage apply(ClipboardPage myStepPage) {
        String pxIdentifier = "/" + myStepPage.getString("pyIssue") + "/" + myStepPage.getString("pyGroup") + "/" + myStepPage.getString("pyName");
        myStepPage.putString("pxIdentifier", pxIdentifier);
        return myStepPage;
      }
    };
    return updateIndetifier;
  }
}
