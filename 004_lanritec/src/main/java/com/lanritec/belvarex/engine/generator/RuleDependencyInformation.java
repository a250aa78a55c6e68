/*
 * Holds, in public mutable fields, what was requested and which rule instance it resolved to;
 * identifiesSpecificRule tests whether the resolved-instance fields are set, and clear resets all
 * eight fields to null for reuse.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Describes a requested item and the rule instance it resolved to.
 */
public class RuleDependencyInformation {
  public static final String COPYRIGHT =
     "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register(
     "$Id: RuleDependencyInformation.java,v 1.3 2007/02/01 22:40:22 asmith Exp $");

  public String mRequestedObjClass;
  public String mRequestedClassName;
  public String mRequestedFieldValue;
  public String mRequestedProperty;

  public String mFamilyName;
  public String mInsKey;
  public String mRuleSet;
  public String mUpdateDateTime;

  /*
   * @return true when all fields relating to rule instance are filled in
   */
  public boolean identifiesSpecificRule() {
    // Only the requested object class and the four resolved-instance fields are checked, so the
    // requested class name, field value and property may stay null and this still returns true.
    return mRequestedObjClass != null
      && mFamilyName          != null
      && mInsKey              != null
      && mRuleSet             != null
      && mUpdateDateTime      != null;
  }

  public void clear() {
    mRequestedObjClass = null;
    mRequestedClassName = null;
    mRequestedFieldValue = null;
    mRequestedProperty = null;
    mInsKey = null;
    mRuleSet = null;
    mFamilyName = null;
    mUpdateDateTime = null;
  }
}
