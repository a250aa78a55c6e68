/*
 * Internal contract for authorization contexts that adds operations beyond the public interface.
 * It covers changing a part of the rule-set list, reporting deleted and dirty state, registering
 * and deregistering use, and reading the work-object id map and the rule-set-list update behavior.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.internal.authorization.SessionAuthorization;

import java.util.List;
import java.util.Map;

/**
 * Provides the interface for implementations of Context.
 */
public interface IContextInternal extends IAuthorizationContext
{
  static final String VERSION = ModuleVersion.register("$Id: IContextInternal.java 192380 2016-05-11 21:17:38Z JaneDoe $");

  /**
   * The same '!' character that separates the readable name from the version in the define-time
   * hash strings.
   */
  static final char CLEAR_SEPARATOR = '!';

  public boolean alterRuleSetList(int rsPart, List<String> rulesetsString, AlterRulesetListPersonalRulesetTreatment perTreat);

  public boolean isDeleted();

  public boolean isDirty();

  public boolean registerUse();

  public void deregisterUse(boolean saveCache);

  /**
   * Return map of work object Ids
   *
   * @return map of work object class name / workId
   */
  public Map<String, String> getWorkIdMap();

  public SessionAuthorization.RuleSetListUpdateBehavior getRuleSetListUpdateBehavior();

  /**
   * Passed to alterRuleSetList to select how personal rule sets are handled when the list changes.
   */
  public static enum AlterRulesetListPersonalRulesetTreatment
  {
    STRIP_PERSONAL, KEEP_PERSONAL, ALLOW_DIFFERENT_PERSONAL
  }

}
