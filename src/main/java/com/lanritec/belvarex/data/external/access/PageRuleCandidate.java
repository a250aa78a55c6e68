/*
 * Adds no members to RuleCandidate beyond a version string registered with ModuleVersion.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface PageRuleCandidate extends RuleCandidate {

  static final String VERSION = ModuleVersion.register("$Id: PageRuleCandidate.java 61014 2013-07-02 14:21:47Z DrewSutton $");
  
}
