/*
 * A contract for resolving message text. getMessage takes a numeric id and three string
 * parameters. The getRuleMessage overloads accept either a raw parameter List or a message ID with
 * dependency context, plus an optional default value and translate flag. getLocalizedText takes a
 * message and a Database.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;

import java.util.List;

public abstract interface IMessageEvaluator
{
  static final String VERSION = ModuleVersion.register("$Id: IMessageEvaluator.java 116231 2014-12-11 08:48:31Z TaylorQuinn $");

  public abstract String getMessage(int mid, String param1, String param2, String param3);

  public abstract String getRuleMessage(List messageParams);

  /**
   * With a String messageID, the overloads cover all four combinations of an optional String
   * defaultValue and a boolean translate.
   */
  public abstract String getRuleMessage(String messageID, RuleDependencyInformation dependencyContext);

  public abstract String getRuleMessage(String messageID, RuleDependencyInformation dependencyContext, boolean translate);

  public abstract String getRuleMessage(String messageID, RuleDependencyInformation dependencyContext, String defaultValue);

  public abstract String getRuleMessage(String messageID, RuleDependencyInformation dependencyContext, String defaultValue, boolean translate);

  public abstract String getLocalizedText(String message, Database disableMsgFormatting);

  void setDisableRuleMessage(boolean disableMsgFormatting);
}
