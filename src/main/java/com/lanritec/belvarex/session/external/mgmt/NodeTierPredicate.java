/*
 * apply streams the node types enabled on the current node and runs test, through this predicate,
 * on each. It returns true at the first one that equals the tier name ignoring case, so tier "Web"
 * matches "WEB", and false for an empty list. A null tier name never matches.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;

/**
 * Applies on a node of the given tier: a node whose enabled node types hold the tier name
 * (compared ignoring case).
 */
public class NodeTierPredicate implements ApplicabilityPredicate
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final long serialVersionUID = 1L;

  private final String mTierName;

  public NodeTierPredicate(String aTierName)
  {
    mTierName = aTierName;
  }

  @Override
  public boolean test(String aNodeType)
  {
    return mTierName != null && mTierName.equalsIgnoreCase(aNodeType);
  }

  @Override
  public boolean apply()
  {
    return PRModulesProvider.get().getEnvironment().getNodeClassification().getNodeTypesEnabledOnCurrentNode()
      .stream().anyMatch(this);
  }
}
