/*
 * Declares lookups that turn a ruleset name into a RuleSetSpecification, optionally with a
 * version, a Database or a noCheck flag, each declaring BadRulesetException. It also declares two
 * noteRuleSetNameChange hooks that return a String.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

public interface RuleSetSpecificationCache
{
  public static final String VERSION = ModuleVersion.register("$Id: RuleSetSpecificationCache.java 28680 2012-06-04 11:39:03Z JohnDoe $");

  /**
   * This is the widest overload; the others drop the database, the version, the flag, or a
   * combination of these.
   */
  public abstract RuleSetSpecification getInstance(Database database, String ruleSetName, String ruleSetVersion, boolean noCheck)
    throws BadRulesetException;

  public abstract RuleSetSpecification getInstance(String ruleSetName, String ruleSetVersion)
    throws BadRulesetException;

  /**
   * Differs from getInstance(String, String) only by the extra label argument.
   */
  public abstract RuleSetSpecification getInstanceDuringInstall(String ruleSetName, String ruleSetVersion, String label)
    throws BadRulesetException;

  public abstract RuleSetSpecification getInstance(Database database, String ruleSetName, String ruleSetVersion)
    throws BadRulesetException;

  public abstract RuleSetSpecification getInstance(String ruleSetName)
    throws BadRulesetException;

  public abstract RuleSetSpecification getInstance(Database database, String ruleSetName)
    throws BadRulesetException;

  /**
   * One overload takes a clipboard page and a cancelWaits flag, the other an extra token string;
   * both take the calling thread.
   */
  public abstract String noteRuleSetNameChange(PRThread thread, ClipboardPage page, boolean cancelWaits);

  public abstract String noteRuleSetNameChange(PRThread thread, String extraTokenToNotify);

  public abstract RuleSetSpecification getInstance(String ruleSetName, boolean noCheck)
    throws BadRulesetException;
}
