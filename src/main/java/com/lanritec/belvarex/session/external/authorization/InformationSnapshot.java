/*
 * Declares a read-only view of an access group, its stored ruleset list and an application path.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface InformationSnapshot
{
  public static final String VERSION = ModuleVersion.register("$Id: InformationSnapshot.java 28680 2012-06-04 11:39:03Z ChrisLee $");

  public String getAccessGroup();

  public RulesetList getStoredRuleSetList();

  public String getApplicationPath();


}
