package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds identifying fields of one rule instance; the fields are public and set directly by
 * callers.
 */
public class RuleDependencyInformation {

   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

   public static final String VERSION = ModuleVersion.register("$Id: RuleDependencyInformation.java,v 1.2 2006/04/26 21:10:20 builder Exp $");

   public String mInsKey, mRuleSet, mUpdateDateTime, mObjClass, mFamilyName;

   /**
    * Indicates whether the data is populated completely like we need.
    * All properties of the rule instance must be populated. 
    * @return true indicates that the info is complete. false indicates that
    * it isn't because some information is missing.
    */
   public boolean isComplete() {
      // A field holding an empty string counts as present; only null makes the info incomplete.
      return mObjClass != null && mFamilyName != null && mInsKey != null && mRuleSet != null && mUpdateDateTime != null;
   }

   /**
    * Clears the information held by this object. All fields are set to null.
    */
   public void clear() {
      // After clear, isComplete returns false until every field is set again.
      mObjClass = null;
      mInsKey = null;
      mRuleSet = null;
      mFamilyName = null;
      mUpdateDateTime = null;
   }

}
