/*
 * The interface through which ruleset-choosing code reaches the platform tools and the record's
 * container, and asks whether a ruleset may be changed, is allowed, or is valid.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.constraints;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordContainer;

public interface IRecordConstraints
{

  PegaAPI getTools();

  IRecordContainer getContainer();

  boolean canRulesetBeChanged();

  IRulesetVersionPair isRulesetValid(String rs);

  boolean isRulesetAllowed(String rs);
}
