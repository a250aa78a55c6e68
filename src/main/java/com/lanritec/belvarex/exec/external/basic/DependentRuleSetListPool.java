/*
 * Declares a pool whose get-style methods each take a RuleSetSpecification and an EngineDatabase
 * and return a DependentRuleSetList. The variants add either a DefineTimeWrapper or an explicit
 * list of specifications. prime takes a requestor, noteChange takes a ruleset name, and
 * addDependentRulesets supplies a list of specifications for an owning ruleset.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.DefineTimeWrapper;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.List;

public abstract interface DependentRuleSetListPool
{
  public static final String VERSION = ModuleVersion.register("$Id: DependentRuleSetListPool.java 139820 2015-06-11 18:04:18Z SamLee $");

  public abstract void prime(IPRRequestor aRequestor);

  public abstract DependentRuleSetList get(RuleSetSpecification aRuleSet, EngineDatabase aDB);

  public abstract DependentRuleSetList getDependentRulesetList(RuleSetSpecification ruleset, DefineTimeWrapper timeWrapper, EngineDatabase engineDatabase);

  public abstract DependentRuleSetList get(RuleSetSpecification aRuleSet, List<RuleSetSpecification> listOfRSS, EngineDatabase aDB);

  public abstract void noteChange(String ruleset, String UNUSED2, String UNUSED3);

  public abstract void addDependentRulesets(RuleSetSpecification owningRuleset, DefineTimeWrapper timeWrapper, List<RuleSetSpecification> rulesetlist, EngineDatabase engineDatabase);
}
