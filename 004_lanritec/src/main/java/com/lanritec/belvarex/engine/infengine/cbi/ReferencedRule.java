/*
 * Holds three strings describing a rule: its object class, what it applies to and its purpose.
 * They are set once in the constructor and only read back through getters.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ReferencedRule {
    public static final String COPYRIGHT="Copyright (c) 2006  Example Corp."; 
    public static final String VERSION=ModuleVersion.register("$Id: ReferencedRule.java,v 1.1 2007/02/26 13:36:10 jdoe Exp $");

    /**
     * The constructor stores its arguments as given, with no checks, so any of these may be null.
     */
    private final String mRuleObjClass;    
    private final String mRuleAppliesTo;
    private final String mRulePurpose;
    
    public ReferencedRule(String aObjClass, String aAppliesTo, String aPurpose) {
        mRuleObjClass=aObjClass;
        mRuleAppliesTo=aAppliesTo;
        mRulePurpose=aPurpose;
    }
    
    public String getObjClass() {
        return mRuleObjClass;
    }
    public String getAppliesTo() {
        return mRuleAppliesTo;
    }
    public String getPurpose() {
        return mRulePurpose;
    }
}
