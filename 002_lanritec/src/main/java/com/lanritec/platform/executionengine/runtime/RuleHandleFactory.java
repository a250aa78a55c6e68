package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A RuleHandleFactory returns handles to rule classes.
 */
public interface RuleHandleFactory {
    /**
     * The current version of this interface.
     */
    public final static String VERSION = ModuleVersion.register("$Id: RuleHandleFactory.java 0 2019-10-10 14:59:57Z - $");

    /**
     * The copyright notice.
     */
    public final static String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";

    //---------------------------------------- PUBLIC METHODS ----------------------------------------

     /**
     * Return a RuleHandle for the specified rule
     *
     * @param aClass The class name
     * @param className The name of the rule class
     * @return A RuleHandle
     */
    RuleHandle create(String aClass, String className);

    /**
     * Return a RuleHandle for the specified rule
     *
     * @param sDefRulesetVer The context string in the form ruleset_version
     * @param aClass The class name
     * @param className The name of the rule class
     * @return A RuleHandle
     */
    RuleHandle create(String sDefRulesetVer, String aClass, String className);

}
