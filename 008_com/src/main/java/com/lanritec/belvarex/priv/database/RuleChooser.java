/*
 * Single-method predicate: implementations inspect a RuleCharacteristics and return true when that
 * rule applies.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface RuleChooser
{
    static final String VERSION = ModuleVersion.register("$Id: RuleChooser.java 69724 2013-09-24 19:19:02Z UserAlpha $");

    public boolean ruleApplies(RuleCharacteristics ruleCharacteristics);
}
