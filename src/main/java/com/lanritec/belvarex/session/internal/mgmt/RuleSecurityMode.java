/*
 * Lists the three rule security modes an access group can hold, in order of increasing strictness.
 */
package com.lanritec.belvarex.session.internal.mgmt;

/**
 * The rule security mode of an access group (pyRuleSecurityMode), compared ignoring case:
 * ALLOW runs rules that name no privilege, WARN runs them and logs, DENY refuses them.
 */
public enum RuleSecurityMode
{
  ALLOW,
  WARN,
  DENY
}
