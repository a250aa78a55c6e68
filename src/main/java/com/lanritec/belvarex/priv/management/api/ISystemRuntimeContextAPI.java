package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

/**
 * An interface to query the system runtime context as a whole.
 *
 */
public interface ISystemRuntimeContextAPI
{
  /**
   * constant for versioning
   */
  String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * <p> 
   * Given a ruleType and rule name and ruleSet, if we were to do a declare of that rule type, could we find that rule?  
   * </p>
   * 
   * @param ruleType The type of rule to look for
   * @param ruleName The rule name
   * @param ruleSet The ruleSetList to search in
   * 
   * @return true if the rule is resolvable by ruleSet version and false if it is not.
   * 
   */
  public boolean isRuleResolvable(String ruleType, String ruleName, String ruleSet);

  /**
   * Overload of isRuleResolvable that takes the lookup context as a StringMap instead of a
   * separate rule name and ruleset.
   */
  public boolean isRuleResolvable(String ruleType, StringMap context);
  
  
  /**
   * Returns the rulesets of the current context as a list of names.
   */
  public List<String> getRuleSetsFromContext();
  
  
  /**
   * Return true if the application name passes the specified MBO test.
   * 
   * @param applicationName
   * @param mboName
   * 
   * @return true if the application passes the MBO test and false if it does not.
   * 
   * @deprecated replaced by validateApplication(applicationName, mbo);
   */
  @Deprecated
  public boolean applicationPassesMBO(String applicationName, String mboName);
  
  /**
   * Return true if the application name passes the specified MBO test.
   * 
   * @param applicationName
   * @param mbo
   * 
   * @return true if the application passes the MBO test and false if it does not.
   * 
   */
  public boolean validateApplication(String applicationName, String mbo);
  
  
  /**
   * This method performs multiple checks in order to validate the
   * application-version stack of the current Requestor.
   * It is expected that it would be called from the requestor when entering the portal
   * (eg. Dev Studio)
   * @return null if the system is valid; else a description of any errors.
   */
  public String validateSystemRuntimeContext();
  
  /**
   * This method serializes the current system runtime context as an application instance
   * that can be shared with the rest of the cluster. This is meant to be used for test rules
   * It is expected that it would be called from the requestor
   * (eg. rule creator.)
   * @return the system runtime context as an application page
   * @throws DatabaseException 
   */
  public ClipboardPage getSystemRuntimeContextAsApplication() throws DatabaseException;
}
