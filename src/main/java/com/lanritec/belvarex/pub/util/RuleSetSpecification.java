package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Name, branch, version numbers and type of a ruleset, with ordering and matching.
 */
public interface RuleSetSpecification extends Comparable 
{
  
	public static final String VERSION =         ModuleVersion.register("$Id: RuleSetSpecification.java 0 2019-10-10 14:59:57Z - $");
  public static final String COPYRIGHT =       "Copyright (c) 2003  Pegasystems Inc.";

  /**
   * The base ruleset name, available to implementations without qualification.
   */
  static final String sBaseRulesetName = "Pega-RULES";
  /**
   * Getter for the name portion of the ruleset version
   * 
   * @return The name of ruleset version
   */
  public String getName();

  /**
   * Getter for the branch portion of the ruleset version
   * 
   * @return The branch portion of a ruleset version
   */
  public String getBranchName(); 
  
  /**
   * The name of the ruleset this branch was taken from.
   */
  public String getBranchOriginName();
  
  /**
   * Getter for the major version number
   * 
   * @return The major version number of the ruleset version
   */
  public int getMajorVersion();

  /**
   * Getter for the minor version number
   * 
   * @return The minor version number of the ruleset version
   */
  public int getMinorVersion();

  /**
   * Getter for the revision field
   * 
   * @return The revision field of ruleset version
   */
  public int getRevision();
  
  /**
   * Whether the ruleset is for personal (local) purpose or not.
   * @return true for a personal ruleset, false otherwise
   */
  public boolean isPersonal();

  public boolean isSystemSpecific();
  
  /**
   * Compares this object with the specified object for order. Returns a
   * negative integer, zero, or a positive integer as this object is less than,
   * equal to, or greater than the specified object.
   * 
   * @param aOther
   *            RuleSetVersion to be compared.
   * @return a negative integer, zero, or a positive integer as this object is
   *         less than, equal to, or greater than the specified object.
   * 
   * @exception ClassCastException
   *                if the specified object's type prevents it from being
   *                compared to this Object.
   */
  public int compareTo(Object aOther);

  /**
   * Compare the ruleset names and MAJOR version number
   */
  public boolean compareNameAndMajorVersion(Object aOther);
  
  /**
   * Overridden equals method
   * 
   * @return True if the name and version number match
   */
  public boolean equals(Object aOther);

  /**
   * Gets a string of the form [name]:[major]-[minor]-[revision]
   * 
   * @return Returns the ruleset version
   */
  public String getVersionString();

  /**
   * Determines if this ruleset specification includes the given one
   * @param aRuleSet - ruleset specification
   * @return boolean indicating whether this ruleset specification includes the given one
   */
  public boolean isRulesetIncluded(RuleSetSpecification aRuleSet);
   
  /**
   * Checks if the ruleset is of the type - Override
   * @return True, if this ruleset specification represents an override version of the ruleset
   */
  public boolean isTypeOverride();
  
  /**
   * Checks if the ruleset is of the type - Branch
   * @return True, if this ruleset specification represents Branched version of the ruleset
   */
  public boolean isTypeBranch();

  
  /**
   * Checks if the ruleset is of the type - Standard
   * @return True, if this ruleset specification represents Normal version of the ruleset
   */
  public boolean isTypeStandard();
  
  
  /**
   * Determine the ruleset type
   * @return <code>String</code> - the ruleSetType
   */
  public String getRuleSetType();
  
  /**
   * Determine if the Ruleset is one of type shared
   * @return true if the ruleset is shared
   */
  public boolean isTypeShared();

  /**
   * Determine if the Ruleset is a component ruleset
   * @return true if the ruleset is a component ruleset
   */
  public boolean isTypeComponent();
  
  /**
   * Determines if the RuleSetSpecification represents a Pega ruleset
   * @return true if the RuleSetSpecification represents a Pega ruleset 
   */
  public boolean isTypePega();
  
  /**
   * Determines if the RuleSetSpecification represents a Pega Framework ruleset
   * @return true if the RuleSetSpecification represents a Pega Framework ruleset 
   */
  public boolean isTypePegaFW();
  
  /**
   * Determines if the RuleSetSpecification represents user application ruleset
   * @return true if the RuleSetSpecification represents a user application ruleset
   */
  public boolean isTypeProduction();
  
  /**
   * Determines if the RuleSetSpecification represents branch of Pega ruleset
   * or Pega ruleset itself
   * @return true if the RuleSetSpecification represents a branch of Pega ruleset or a Pega ruleset
   */
  public boolean isTypeBranchPegaOrPega();
  
  /**
   * Determines if the RuleSetSpecification represents the localized ruleset
   * @return true if the RuleSetSpecification represents a localized ruleset 
   */
  public boolean isLocalized();
  
  /**
   * Determines if the RuleSetSpecification represents a mobilized ruleset
   * @return true if the RuleSetSpecification represents a mobilized ruleset
   */
  public boolean isMobilized();
  
  /**
   * Returns the suffix for the ruleset name, used to determine the locale suffix and the mobile suffix. 
   * @return the suffix for the ruleset name 
   */
  public String getLocalePattern();
  
  /**
   * @return true if RuleSet is an Application validation ruleSet. False otherwise.
   */
  public boolean isRulesetApplicationBasedValidation();
  
}
