package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

/**
 * This class stores information about how a rule was determined via first use
 * assembly.
 */
public class RuleDependencyInformationImpl implements RuleDependencyInformation
{
  private static final String VERSION = ModuleVersion.register(
                                                               "$Id: RuleDependencyInformationImpl.java 31293 2012-07-17 13:34:40Z pat.lee@company.example $" );
  public String mRequestedObjClass;
  public String mRequestedClassName;
  public String mRequestedFieldValue;
  public String mRequestedProperty;
  public String mFamilyName;
  public String mInsKey;
  public String mRuleSet;
  public String mRulesetVersion;
  public String mUpdateDateTime;

  private PageDescriptor mPageDescriptorUsedForRuleResolution;

  /**
   * Indicates if the fields of this object provide enough information to
   * uniquely identify a rule.
   *
   * @return true if a unique rule can be identified
   */
  public boolean identifiesSpecificRule()
  {
    return mRequestedObjClass != null && getFamilyName() != null && mInsKey != null && mRuleSet != null &&
           mUpdateDateTime != null;
  }

  /**
   * Resets every identifying field to null, so identifiesSpecificRule() is false afterwards; the
   * page descriptor is kept.
   */
  public void clear()
  {
    mRequestedObjClass = null;
    mRequestedClassName = null;
    mRequestedFieldValue = null;
    mRequestedProperty = null;
    mInsKey = null;
    mRuleSet = null;
    mRulesetVersion = null;
    // The family name goes through its setter, like the other family-name accesses in this class.
    setFamilyName( null );
    mUpdateDateTime = null;
  }

  /**
   * Sets the rule family name.
   *
   * @param aFamilyName family name of the rule we're looking for
   */
  public void setFamilyName( String aFamilyName )
  {
    mFamilyName = aFamilyName;
  }

  /**
   * Fetches the family name of the rule.
   *
   * @return the family name of the rule
   */
  public String getFamilyName()
  {
    return mFamilyName;
  }

  /**
   * Specific instance identifier for the rule.
   *
   * @param insKey instance key of the rule
   */
  public void setInsKey( String insKey )
  {
    mInsKey = insKey;
  }

  /**
   * Return the insKey of the rule we found
   *
   * @return instance key of the rule
   */
  public String getInsKey()
  {
    return mInsKey;
  }

  /**
   * Used for data that identifies the rule via its pyClass/pyFieldValue/
   * pyProperty values: the class making the request.
   *
   * @param requestedClassName class of requesting p*-Rule- like object
   */
  public void setRequestedClassName( String requestedClassName )
  {
    mRequestedClassName = requestedClassName;
  }

  /**
   * Get the class of requesting/originating p*-Rule- like object (such as
   * pyClassName)
   *
   * @return the requested class name
   */
  public String getRequestedClassName()
  {
    return mRequestedClassName;
  }

  /**
   * Used for data that identifies the rule via its pyClass/pyFieldValue/
   * pyProperty values: the value of Name (like pyName) that we requested
   *
   * @param requestedFieldValue value to resolve via "pyName value"
   */
  public void setRequestedFieldValue( String requestedFieldValue )
  {
    mRequestedFieldValue = requestedFieldValue;
  }

  /**
   * Return the particular value that we're searching for via "field value"
   *
   * @return the requested field value
   */
  public String getRequestedFieldValue()
  {
    return mRequestedFieldValue;
  }

  /**
   * Used for data that identifies the rule via its pyClass/pyFieldValue/
   * pyProperty values: pyClass of rule we're trying to find
   *
   * @param requestedObjClass objectclass of rule we want
   */
  public void setRequestedObjClass( String requestedObjClass )
  {
    mRequestedObjClass = requestedObjClass;
  }

  /**
   * Return the type of object we were trying to find
   *
   * @return the requested object class
   */
  public String getRequestedObjClass()
  {
    return mRequestedObjClass;
  }

  /**
   * Used for data that identifies the rule via its pyClass/pyFieldValue/
   * pyProperty values: property we're trying to resolve
   *
   * @param requestedProperty property of rule we were looking for
   */
  public void setRequestedProperty( String requestedProperty )
  {
    mRequestedProperty = requestedProperty;
  }

  /**
   * Return the PROPERTY that we're searching for via Requesting.pyClass
   * ".pyFieldValue" "pyProperty"
   *
   * @return the requested property
   */
  public String getRequestedProperty()
  {
    return mRequestedProperty;
  }

  /**
   * Sets the rule-set of which the rule is a member
   *
   * @param ruleSet rule set of the rule
   */
  public void setRuleSet( String ruleSet )
  {
    mRuleSet = ruleSet;
  }

  /**
   * Grab the stored ruleset
   *
   * @return string representing a ruleset
   */
  public String getRuleSet()
  {
    return mRuleSet;
  }

  /**
   * Sets updateDateTime of the rule.
   *
   * @param updateDateTime last update date-time of the rule
   */
  public void setUpdateDateTime( String updateDateTime )
  {
    mUpdateDateTime = updateDateTime;
  }

  /**
   * Grab the last update date of the rule being used
   *
   * @return the last update date-time
   */
  public String getUpdateDateTime()
  {
    return mUpdateDateTime;
  }

  /**
   * Sets the ruleset version of the rule.
   *
   * @param rulesetVersion ruleset version of the rule
   */
  public void setRulesetVersion( String rulesetVersion )
  {
    mRulesetVersion = rulesetVersion;
  }

  /**
   * Grab the ruleset version used for this rule
   *
   * @return the ruleset version
   */
  public String getRulesetVersion()
  {
    return mRulesetVersion;
  }

  /* Page descriptor that was used when resolving the rule */
  public void setPageDescriptorUsedForRuleResolution( PageDescriptor aPageDescriptor )
  {
    mPageDescriptorUsedForRuleResolution = aPageDescriptor;
  }

  public PageDescriptor getPageDescriptorUsedForRuleResolution()
  {
    return mPageDescriptorUsedForRuleResolution;
  }
}
