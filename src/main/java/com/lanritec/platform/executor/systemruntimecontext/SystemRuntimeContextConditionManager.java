package com.lanritec.platform.executor.systemruntimecontext;

import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

/**
 * Reads and checks the System Runtime Context, which lists the applications and rulesets used for
 * background processing.
 */
public interface SystemRuntimeContextConditionManager 
{

  /**
   * Get rulesets associated with current System Runtime Context.
   *
   * @return list of ruleset names
   */
  List<String> getRulesetsFromContext();

  /**
   * Check if current application is listed in System Runtime Context.
   *
   * @param appName application name
   * @param appVersion application version
   * @return true if application exists in runtime context, false otherwise
   */
  boolean validateApplication(String appName, String appVersion);

  /**
   * Verifies System Runtime Context data in database and updates it if necessary.
   *
   * @throws InvalidConfigurationException in case initialization caused exception
   * @throws DatabaseException if unable to open database connection
   */
  void validateSystemRuntimeContext() throws InvalidConfigurationException, DatabaseException;

}
