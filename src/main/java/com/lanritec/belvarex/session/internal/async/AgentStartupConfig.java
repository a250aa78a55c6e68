/*
 * Parses startup settings that name agents to include or exclude and an access group for each
 * ruleset, then validates them before exposing them by ruleset name. The constructor picks the
 * mode from which agent string is given, and all parse and validation messages go into one shared
 * builder. Invalid entries are dropped and reported in a single logged error, so construction
 * itself does not fail. Lookups upper-case the ruleset name and return an empty set or an empty
 * string rather than null.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class AgentStartupConfig {

  private static final String VERSION = ModuleVersion.register("$Id: AgentStartupConfig.java 164271 2015-11-19 09:23:43Z DevUserThree $");

  private static final LogHelper oLog = new LogHelper(AgentStartupConfig.class);

  public enum MODE {
    NONE, INCLUDE_AGENTS, EXCLUDE_AGENTS;
  };

  // <Ruleset-Name, Set-of-IncludedOrExcludedAgents>
  private Map mAgentsMap = null;

  // <ruleset-name IncludeInAccessGroupParam>
  private Map mAccessGroupMap = null;

  private MODE mMode = MODE.NONE;

  public AgentStartupConfig(PRThread aThread, String aIncludeAgentsStr, String aExcludeAgentsStr, String aAccessGroupForAgentsStr) {

    // The builder is shared by the parsing calls and the validation step, and
    // validateAndRemoveInvalidEntries hands it back through exchangeForString, so it must not be
    // used after that call.
    StringBuilder errorMessages = StringBuilderFactory.acquire(400);

    mAccessGroupMap = AgentStartupConfigUtils.getMapFromString(aAccessGroupForAgentsStr, false, errorMessages);

    // When both strings are given, neither is applied: the map stays null and the mode stays NONE.
    if ((aExcludeAgentsStr != null) && (aIncludeAgentsStr != null)) {
      errorMessages.append("IncludeAgents and ExcludeAgents cannot be specified together. Please specify only " +
      "one of IncludeAgents or ExcludeAgents. Ignoring the -D parameters IncludeAgents and ExcludeAgents").append(", ");

      mAgentsMap = null;
    }
    else {
      if (aExcludeAgentsStr != null) {
        mMode = MODE.EXCLUDE_AGENTS;
        mAgentsMap = AgentStartupConfigUtils.getMapFromString(aExcludeAgentsStr, true, errorMessages);
      }
      // Inside this branch at most one of the two strings is non-null, so only one of the two
      // assignments ever runs.
      if (aIncludeAgentsStr != null) {
        mMode = MODE.INCLUDE_AGENTS;
        mAgentsMap = AgentStartupConfigUtils.getMapFromString(aIncludeAgentsStr, true, errorMessages);
      }
    }

    // The exception only carries the collected messages; the cleaned maps are already assigned, so
    // logging it and going on keeps the valid entries.
    try {
      validateAndRemoveInvalidEntries(aThread, errorMessages);
    }
    catch (PRRuntimeException ex) {
      oLog.error(ex, "Invalid entries present in agent startup parameters. Ignoring the invalid entries");
    }

  }

  public MODE getMode() {
    return mMode;
  }

  public Map getAgentsMap() {
    return mAgentsMap;
  }

  public Map getAgentsAccessGroupMap() {
    return mAccessGroupMap;
  }

  /**
   * Upper-cases the name before lookup, so only keys stored in upper case match. Returns the empty
   * set, never null, when there is no map or no entry.
   */
  public Set getAgentsListForRuleset(String aRuleSetName) {
    String ruleSetName = aRuleSetName.toUpperCase();

    if (mAgentsMap != null) {
      return (mAgentsMap.get(ruleSetName) != null) ? (Set) mAgentsMap.get(ruleSetName) : Collections.EMPTY_SET;
    }

    return Collections.EMPTY_SET;
  }

  public String getAccessGroupForRuleset(String aRuleSetName) {
    String ruleSetName = aRuleSetName.toUpperCase();

    if (mAccessGroupMap != null) {
      return (mAccessGroupMap.get(ruleSetName) != null) ? (String) mAccessGroupMap.get(ruleSetName) : "";
    }
    return "";
  }

  private void validateAndRemoveInvalidEntries(PRThread aThread, StringBuilder aErrors) {

    mAgentsMap = AgentStartupConfigUtils.validateAgents(aThread, mAgentsMap, aErrors);

    // When validation leaves no agent map, the mode is reset to NONE so callers do not filter
    // agents against a missing list.
    if (mAgentsMap == null) {
      mMode = MODE.NONE;
    }

    mAccessGroupMap = AgentStartupConfigUtils.validateAccessGroup(aThread, mAccessGroupMap, aErrors);

    String errors = StringBuilderFactory.exchangeForString(aErrors).trim();

    if (!StringUtils.isBlank(errors)) {
      // Messages are joined with ", ", so after trimming a message like "a, b, " ends in a comma,
      // which is cut to give "a, b".
      if (errors.charAt(errors.length() - 1) == ',') {
        errors = errors.substring(0, errors.length() - 1);
      }
      throw new PRRuntimeException("Invalid entries in agent startup parameters. " + errors);
    }

  }

}
