package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The class is used to define optional lightweight property description for
 * a class.
 */
public class LiteweightPropertyDefinition {

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: LiteweightPropertyDefinition.java 0 2019-10-10 14:59:55Z - $");

  // The AppliesTo and PropertyName are fixed at construction.
  private final String mAppliesTo;
  private final String mPropertyName;
  /**
   * The fields below are package-private and mutable, so code in this package can change them
   * without going through the setters.
   */
  String mEntryCode;
  boolean mIsModifiable;
  boolean mIsSpecial;
  boolean mUseForLocalization;
  String mRuleHTMLProperty;
  String[] mRuleHTMLPropParamNames;
  String[] mRuleHTMLPropParamValues;

  /**
   * Default constructor
   */
  public LiteweightPropertyDefinition() {
    // With this constructor both final identity fields stay null for the life of the object, since
    // no setter exists for them.
    mAppliesTo = null;
    mPropertyName = null;
  }

  /**
   * Constructor
   */
  public LiteweightPropertyDefinition(String aAppliesToClass, String aPropertyName, String aEntryCode, boolean aIsSpecial,
                                      boolean aIsModifiable, String aRuleHTMLProperty, boolean aUseForLocalization) {
    // Here the parameter arrays are left null. Only the nine-argument constructor or the setters
    // fill them.
    mAppliesTo = aAppliesToClass;
    mPropertyName = aPropertyName;
    mEntryCode = aEntryCode;
    mIsSpecial = aIsSpecial;
    mIsModifiable = aIsModifiable;
    mRuleHTMLProperty = aRuleHTMLProperty;
    mUseForLocalization = aUseForLocalization;
  }

  /**
   * Constructor
   */
  public LiteweightPropertyDefinition(String aAppliesToClass, String aPropertyName, String aEntryCode, boolean aIsSpecial,
                                      boolean aIsModifiable, String aRuleHTMLProperty, boolean aUseForLocalization,
                                      String[] aRuleHTMLPropParamNames, String[] aRuleHTMLPropParamValues) {
    mAppliesTo = aAppliesToClass;
    mPropertyName = aPropertyName;
    mEntryCode = aEntryCode;
    mIsSpecial = aIsSpecial;
    mIsModifiable = aIsModifiable;
    mRuleHTMLProperty = aRuleHTMLProperty;
    mUseForLocalization = aUseForLocalization;
    // Both arrays are cloned here, so later changes to the caller's arrays do not reach this
    // definition. Names and values are stored separately and their lengths are never checked
    // against each other.
    mRuleHTMLPropParamNames = aRuleHTMLPropParamNames != null ? (String[])aRuleHTMLPropParamNames.clone() : null;
    mRuleHTMLPropParamValues = aRuleHTMLPropParamValues != null ? (String[])aRuleHTMLPropParamValues.clone() : null;
  }
  
  /**
   * get the "AppliesTo" class that this description works with.
   */
  public String getAppliesTo(){
    return mAppliesTo;
  }

  /**
   * get the property for which this description works.
   */
  public String getPropertyName(){
    return mPropertyName;
  }
  
  public void setUseForLocalization(boolean aUseForLocalization) { mUseForLocalization = aUseForLocalization; }
  public boolean getUseForLocalization() { return mUseForLocalization; }

  /**
   * Set entry code for the property.
   */
  public void setEntryCode(String aEntryCode) { mEntryCode = aEntryCode; }

  /**
   * Get entry code for the property.
   */
  public String getEntryCode() { return mEntryCode; }

  /**
   * Set whether the property can be modified or not.
   */
  public void setIsModifiable(boolean aIsModifiable) { mIsModifiable = aIsModifiable; }

  /**
   * Get Modifiable value.
   */
  public boolean getIsModifiable() { return mIsModifiable; }

  /**
   * Set whether the property is to be modified by a "special" assembler or not
   */
  public void setIsSpecial(boolean aIsSpecial) { mIsSpecial = aIsSpecial; }

  /**
   * Get whether the property is "Special" or not
   */
  public boolean getIsSpecial() { return mIsSpecial; }

  /**
   * set the property name which represents name of the property as represent in a
   * given rule.
   */
  public void setRuleHTMLProperty(String aRuleHTMLProperty) { mRuleHTMLProperty = aRuleHTMLProperty; }
  
  /**
   * Return the property name in a given rule which is used for HTML property.
   */
  public String getRuleHTMLProperty() { return mRuleHTMLProperty; }
  
  /**
   * Set the function parameters names; a null argument is ignored.
   */
  public void setRuleHTMLPropParamNames(String[] aRuleHTMLPropParamNames)
  {
    // A null argument leaves the current names in place, so this setter cannot clear them once
    // they are set.
    if (aRuleHTMLPropParamNames != null)
    mRuleHTMLPropParamNames = aRuleHTMLPropParamNames.clone();
  }
  
  /**
   * Return a copy of the function parameters names, or null if none are set.
   */
  public String[] getRuleHTMLPropParamNames()
  {
    // A copy is returned so that callers cannot change the stored names through the returned
    // array.
    return (mRuleHTMLPropParamNames == null ? null :  (String [])mRuleHTMLPropParamNames.clone());
  }

  /**
   * Set the function parameters values; a null argument is ignored.
   */
  public void setRuleHTMLPropParamValues(String[] aRuleHTMLPropParamValues) 
  {
    // As with the names, null is ignored and a non-null array is copied, so the stored values
    // cannot be cleared here.
    if (aRuleHTMLPropParamValues != null)
    mRuleHTMLPropParamValues = aRuleHTMLPropParamValues.clone();
  }
  
  /**
   * Return a copy of the function parameters values, or null if none are set.
   */
  public String[] getRuleHTMLPropParamValues()
  {
    // A copy is returned so that changing the result leaves the stored values as they are.
    return (mRuleHTMLPropParamValues == null ? null :  (String [])mRuleHTMLPropParamValues.clone());
  }

}
