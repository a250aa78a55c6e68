/*
 * A single test of whether a rule with the given RuleCharacteristics applies; instances come from
 * PegaDatabase.getRuleChooser.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface RuleChooser {
   String VERSION = ModuleVersion.register("$Id: RuleChooser.java 0 2019-10-10 14:59:42Z - $");
   String COPYRIGHT = "Copyright (c) 2003  Acme Software";

   boolean ruleApplies(RuleCharacteristics characteristics);
}
