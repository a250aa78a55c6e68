/*
 * Carries a RuleCacheOperation fixed at construction, plus an optional rule type, rule name and
 * ruleInsKey filled in later by setters. Fields that are never set stay null. Because the setters
 * can run at any time, the rule fields must be set before the job reads them.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Job input to invoke rule cache operations
 */


public class RuleCacheJobInput extends SystemOperationsJobInput {

 private static final long serialVersionUID = 3543056938583552676L;
 private static final String VERSION = ModuleVersion.register("$Id:$");
 private RuleCacheOperation operationName;
 private String ruleType;
 /**
  * Which of ruleType, ruleName and ruleInsKey matter depends on the operation the job runs.
  * Nothing here checks that the needed ones were set, so a missing value reaches the job as null.
  */
 private String ruleName;
 private String ruleInsKey;
 
 public RuleCacheJobInput(RuleCacheOperation operationName) {
     this.operationName = operationName;
 }

 public RuleCacheOperation getRuleCacheOperation() {
	    return operationName;
 }
 
public String getRuleType() {
	return ruleType;
}

public String getRuleName() {
	return ruleName;
}

public String getRuleInsKey() {
	return ruleInsKey;
}

public void setRuleType(String ruleType) {
	this.ruleType = ruleType;
}

public void setRuleName(String ruleName) {
	this.ruleName = ruleName;
}

public void setRuleInsKey(String ruleInsKey) {
	this.ruleInsKey = ruleInsKey;
} 


 /** Names the rule cache operation the job runs. */
 public enum RuleCacheOperation
 {
  RULE_CACHE_SUMMARY,
  RULE_CACHE_DETAIL,
  RULE_TYPE_SUMMARY,
  CLEAR_CACHE_BY_NAME,
  CLEAR_ENTIRE_CACHE,
  ENABLE_CACHE
 }
}
