/*
 * Reads six named string entries from a definition map: the class, object class and purpose being
 * looked for, plus the requesting rule's key, rule set and rule set version. From these it builds
 * one descriptive string. That string is the object's identity for equals, hashCode and toString.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

public class RequiredRuleReference {
    public static final String COPYRIGHT="Copyright (c) 2006  Example Corp."; 
    public static final String VERSION=ModuleVersion.register("$Id: RequiredRuleReference.java,v 1.2 2007/04/24 21:29:13 asmith Exp $");

    private final String mChangeClass;    
    private final String mChangeObjClass;
    private final String mChangePurpose;
    
    private final String mRuleInsKey;
    private final String mRuleSet;
    private final String mRuleSetVersion;
    
    private final String mStringRep;

    public RequiredRuleReference(StringMap aDefinition) {
        mChangeClass = aDefinition.getString("pxChangeClass");
        mChangeObjClass = aDefinition.getString("pxChangeObjClass");
        mChangePurpose = aDefinition.getString("pxChangePurpose");
        mRuleInsKey = aDefinition.getString("pxRuleKey");
        mRuleSet = aDefinition.getString("pxRuleSet");
        mRuleSetVersion = aDefinition.getString("pxRuleSetVersion");
        
        // A missing map entry, if returned as null, appears here as the text "null" rather than
        // failing. Two references match exactly when all six values render the same.
        mStringRep = mRuleInsKey + "[" + mRuleSet + ":" + mRuleSetVersion + "] is looking for a " + mChangeObjClass + " named \"" + mChangePurpose + "\", with a base definition on " + mChangeClass + ".";
    }
    
    /**
     * Compares against the other object's toString, so any object whose text equals mStringRep
     * counts as equal, whatever its type.
     */
    public final boolean equals(Object aInput) {
        if (aInput==null) return false;
        return mStringRep.equals(aInput.toString());
    }

    /**
     * Stays consistent with equals because both depend only on mStringRep.
     */
    public final int hashCode() {
        return mStringRep.hashCode();
    }
    
    public final String toString() {
        return mStringRep;
    }
    
    public String getRequiredRuleObjClass() {
        return mChangeObjClass;
    }
    public String getRequiredRulePurpose() {
        return mChangePurpose;
    }
    public String getSourceRuleInsKey() {
        return mRuleInsKey;
    }
}
