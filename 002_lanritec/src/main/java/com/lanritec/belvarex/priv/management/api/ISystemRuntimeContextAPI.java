/*
 * Declares checks against the system runtime context: whether a rule resolves, which rulesets the
 * context holds, and whether an application validates. It also reads the context back as an
 * application page.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

public interface ISystemRuntimeContextAPI
{
  static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
  static final String VERSION = ModuleVersion.register("$Id: ISystemRuntimeContextAPI.java" +
                                                         " 0 2019-10-10 14:59:46Z - $");

  boolean isRuleResolvable(final String className, final String ruleName, final String ruleSet);

  /**
   * Overload that identifies the rule through a StringMap of purpose keys instead of separate rule
   * name and ruleset strings.
   */
  boolean isRuleResolvable(String className, com.lanritec.belvarex.pub.util.StringMap rulePurposesFragment);

  List<String> getRuleSetsFromContext();

  @Deprecated
  boolean applicationPassesMBO(String cmdbAppId, String mboId);

  boolean validateApplication(String appCmdbId, String appVersion);

  String validateSystemRuntimeContext();

  /**
   * The only method here that declares a checked exception, so callers must handle
   * DatabaseException.
   */
  ClipboardPage getSystemRuntimeContextAsApplication() throws DatabaseException;

}
