package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * LiteweightPropertyDefinition is used to define the name of a property and any special attributes which may be use
 * when displaying it.
 *  
 */
public class LiteweightPropertyDefinition 
{
  /**
   * Registers this file's revision string with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id: LiteweightPropertyDefinition.java 4543 2010-04-19 20:26:20Z usrcd $");

  //Class Attributes
  private final String  mAppliesTo;
  /**
   * mAppliesTo and mPropertyName are final, so they are fixed by the constructor and have no
   * setters; the other fields stay mutable.
   */
  private final String  mPropertyName;
  /**
   * Fields without a modifier are visible to the whole package, which can change them directly
   * without the copying setters.
   */
  String  mEntryCode;
  boolean mIsModifiable;
  boolean mIsSpecial;
  boolean mUseForLocalization; //For the localizable flag
  String  mRuleHTMLProperty; //The HTML control property
  /**
   * Names and values are parallel arrays: the value at index i belongs to the name at index i;
   * nothing here checks that their lengths match.
   */
  String[] mRuleHTMLPropParamNames; //Names of any control parameters
  String[] mRuleHTMLPropParamValues; //Values of the similarly defined control parameters
  
  /**
   * Construct an empty Lightweight Property Definition.
   */
  public LiteweightPropertyDefinition( ) {
    // The empty definition has a null class and property name, and these can never be set later
    // because the fields are final.
    mAppliesTo = null;
    mPropertyName = null;
  }

  /**
   * Construct a property definition without control parameters.
   * @param aAppliesToClass - the class in which to apply aPropertyName
   * @param aPropertyName - the name of the property
   * @param aEntryCode - the entry code
   * @param aIsSpecial - flag to indicate special definition
   * @param aIsModifiable - flag to indicate the property is modifiable
   * @param aRuleHTMLProperty - the HTML control property
   * @param aUseForLocalization - whether the property aPropertyName should be used for localization
   */
  public LiteweightPropertyDefinition( String aAppliesToClass, String aPropertyName, String aEntryCode, boolean aIsSpecial, boolean aIsModifiable, String aRuleHTMLProperty, boolean aUseForLocalization ) {
    
    // This constructor leaves both control parameter arrays null.
    mAppliesTo = aAppliesToClass;
    mPropertyName = aPropertyName;
    mEntryCode = aEntryCode;
    mIsSpecial = aIsSpecial;
    mIsModifiable = aIsModifiable;
    mRuleHTMLProperty = aRuleHTMLProperty;
    mUseForLocalization = aUseForLocalization;
  }
  
  /**
   * Construct a property definition with control parameter names and values; the arrays are copied.
   */
  public LiteweightPropertyDefinition( String aAppliesToClass, String aPropertyName, String aEntryCode, boolean aIsSpecial, boolean aIsModifiable, String aRuleHTMLProperty, boolean aUseForLocalization,
                            String[] aRuleHTMLPropParamNames, String[] aRuleHTMLPropParamValues ) {

    mAppliesTo = aAppliesToClass;
    mPropertyName = aPropertyName;
    mEntryCode = aEntryCode;
    mIsSpecial = aIsSpecial;
    mIsModifiable = aIsModifiable;
    mRuleHTMLProperty = aRuleHTMLProperty;
    mUseForLocalization = aUseForLocalization;
    // Arrays are cloned so later changes to the caller's array do not change this definition; null
    // stays null.
    mRuleHTMLPropParamNames = aRuleHTMLPropParamNames != null ? (String[])aRuleHTMLPropParamNames.clone() : null;
    mRuleHTMLPropParamValues = aRuleHTMLPropParamValues != null ? (String[])aRuleHTMLPropParamValues.clone() : null;
  }

  /**
   * Returns the value fixed at construction; it is null for the no-argument form.
   */
  public String getAppliesTo()
  {
    return mAppliesTo;
  }

  public String getPropertyName()
  {
    return mPropertyName;
  }

  /**
   * Only the localization flag has a setter among the constructor's boolean values besides
   * modifiable and special.
   */
  public void setUseForLocalization( boolean aUseForLocalization )
  {
    mUseForLocalization = aUseForLocalization;
  }

  public boolean getUseForLocalization()
  {
    return mUseForLocalization;
  }

  /**
   * @param aEntryCode the mEntryCode to set
   */
  public void setEntryCode(String aEntryCode) {
    this.mEntryCode = aEntryCode;
  }

  /**
   * @return the mEntryCode
   */
  public String getEntryCode() {
    return mEntryCode;
  }

  /**
   * @param aIsModifiable the mIsModifiable to set
   */
  public void setIsModifiable(boolean aIsModifiable) {
    this.mIsModifiable = aIsModifiable;
  }

  /**
   * @return the mIsModifiable
   */
  public boolean getIsModifiable() {
    return mIsModifiable;
  }

  /**
   * @param aIsSpecial the mIsSpecial to set
   */
  public void setIsSpecial(boolean aIsSpecial) {
    this.mIsSpecial = aIsSpecial;
  }

  /**
   * @return the mIsSpecial
   */
  public boolean getIsSpecial() {
    return mIsSpecial;
  }

  /**
   * @param aRuleHTMLProperty the mRuleHTMLProperty to set
   */
  public void setRuleHTMLProperty(String aRuleHTMLProperty) {
    this.mRuleHTMLProperty = aRuleHTMLProperty;
  }

  /**
   * @return the mRuleHTMLProperty
   */
  public String getRuleHTMLProperty() {
    return mRuleHTMLProperty;
  }

  /**
   * @param aRuleHTMLPropParamNames the mRuleHTMLPropParamNames to set
   */
  public void setRuleHTMLPropParamNames(String[] aRuleHTMLPropParamNames) {
    // A null argument is ignored, so once set the names can never be cleared back to null through
    // this setter.
    if ( aRuleHTMLPropParamNames != null )
    {
      this.mRuleHTMLPropParamNames = (String[])aRuleHTMLPropParamNames.clone();
    }
  }

  /**
   * @return the mRuleHTMLPropParamNames
   */
  public String[] getRuleHTMLPropParamNames() {
    // Returns a copy, so callers cannot change the stored names; null is returned when none were
    // set.
    return mRuleHTMLPropParamNames == null ? null : (String[])mRuleHTMLPropParamNames.clone();
  }

  /**
   * @param aRuleHTMLPropParamValues the mRuleHTMLPropParamValues to set
   */
  public void setRuleHTMLPropParamValues(String[] aRuleHTMLPropParamValues) {
    // A null argument is ignored, so the values cannot be cleared back to null through this
    // setter.
    if ( aRuleHTMLPropParamValues != null )
    {
      this.mRuleHTMLPropParamValues = (String[])aRuleHTMLPropParamValues.clone();
    }
  }

  /**
   * @return the mRuleHTMLPropParamValues
   */
  public String[] getRuleHTMLPropParamValues() {
    // Returns a copy so callers cannot change the stored values; null when none were set.
    return mRuleHTMLPropParamValues == null ? null : (String[])mRuleHTMLPropParamValues.clone();
  }
}
