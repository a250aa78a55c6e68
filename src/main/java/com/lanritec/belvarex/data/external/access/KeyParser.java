package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface to expose a keyParser.
 *
 */
public interface KeyParser {
    /**
     * The registered string only identifies the source revision.
     */
    static final String VERSION = ModuleVersion.register("$Id: KeyParser.java 28680 2012-06-04 11:39:03Z RileyQuinn $");
    /**
     * @return the className
     */
    public String getClassName();

    /**
     * Returns the rule name as stored in the Rule_HandleKey column
     */
    public String getRuleName();
    /**
     * @return returns the ruleSetList
     */
    public String getRuleSetList();

    /**
     * This is part of the parsed key, alongside the class name and rule name.
     */
    public String getAppNameAndVersion();

    /**
     * This combines the application version with the ruleset hash into a single key component.
     */
    public String getRuleAppVersionAndRuleSetsHash();
}
