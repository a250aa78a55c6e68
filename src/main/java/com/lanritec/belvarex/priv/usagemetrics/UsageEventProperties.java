/*
 * Plain holder for three event properties: object class, instance key and rule set. Each stays
 * null until its setter is called. The public constants hold the property name strings, which this
 * class does not use itself.
 */
package com.lanritec.belvarex.priv.usagemetrics;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Bean holding event properties
 */
public class UsageEventProperties
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    public static final String PZINSKEY_STR = "pzInsKey";
    public static final String PXOBJCLASS_STR = "pxObjClass";
    public static final String PYRULESET_STR = "pyRuleSet";
    public static final String PYRULESETNAME_STR = "pyRuleSetName";

    private String objClass;
    private String insKey;
    private String ruleSet;

    /**
     * The setter names use lowercase objclass, inskey and ruleset, while the getters use camel
     * case.
     */
    public void setObjclass(String objclass) 
    {
        this.objClass = objclass;
    }
    public void setInskey(String inskey) 
    {
        this.insKey = inskey;
    }
    public void setRuleset(String ruleset) 
    {
        this.ruleSet = ruleset;        
    }

    public String getInsKey() 
    {
        return insKey;
    }
    public String getObjClass() 
    {
        return objClass;
    }
    public String getRuleSet()
    {
        return ruleSet;
    }
}
