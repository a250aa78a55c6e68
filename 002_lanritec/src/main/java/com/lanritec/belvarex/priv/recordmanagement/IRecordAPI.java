/*
 * Declares how to choose a ruleset and version for a record, including a branch ruleset for an
 * application, and how to check whether a ruleset version is locked or accepts records of a class.
 */
package com.lanritec.belvarex.priv.recordmanagement;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface for RecordAPI.
 */

public interface IRecordAPI 
{
	
	 public abstract IRulesetVersionPair chooseBestRuleSet(PegaAPI aTools, ClipboardPage pgRecord, String objClass, boolean isNew, boolean isBranch, boolean allowLocked, boolean allowAny);

	 public abstract boolean isRuleSetVersionLocked(PegaAPI aTools, String ruleSetName, String ruleSetVersion);

	 public abstract IRulesetVersionPair chooseBestBranchRuleSetVersion(PegaAPI aTools, String applicationName, String applicationVersion);
	 
	 public abstract String chooseBestRuleSetVersion(PegaAPI aTools, String ruleSet);

	 public abstract boolean allowsRecordInRuleSet(PegaAPI aTools, String classToChk, String ruleSetName, String ruleSetVersion);
	 
	 /**
	  * This overload takes the class page instead of a class name, and isNew instead of a version.
	  */
	 public abstract boolean allowsRecordInRuleSet(PegaAPI aTools, ClipboardPage pgClass, String ruleSetName, boolean isNew);
}
