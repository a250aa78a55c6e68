package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The class maintains an object that contains additional information 
 * complementing the search results for rule resolution (see #RuleResolutionCandidates#). 
 * <br><br>
 * See the <code>getXyz()</code> and <code>wereXyz()</code> methods in this class for the info available.
 */
public class RuleResolutionStatistics
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Acme Software Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleResolutionStatistics.java 0 2019-10-10 14:59:42Z - $");

  public enum CircumstanceType { 
    NONE,
    PROPERTY,
    TEMPLATE
  };
  
  /**
   * Starts true and only ever moves to false through setMultipleDefinedOnClasses(); nothing resets
   * it.
   */
  protected boolean mWereCandidatesDefinedOnSingleClass = true;
  
  /**
   * One name slot is shared by template and property circumstances, so the last non-null setter
   * call wins and replaces the type as well.
   */
  protected String mCircumstanceName = null;

  protected CircumstanceType mCircumstanceType = CircumstanceType.NONE;
  
  public boolean wereCandidatesDefinedOnSingleClass()
  {
    return mWereCandidatesDefinedOnSingleClass;
  }

  public void setMultipleDefinedOnClasses()
  {
    mWereCandidatesDefinedOnSingleClass = false;
  }

  public boolean hasAnyWithTemplateCircumstance()
  {
    return (mCircumstanceType == CircumstanceType.TEMPLATE);
  }

  public boolean hasAnyWithPropertyCircumstance()
  {
    return (mCircumstanceType == CircumstanceType.PROPERTY);
  }

  /**
   * Returns the enum constant name, for example "NONE" when neither setter received a non-null
   * name.
   */
  public String getCircumstanceType() {
    return mCircumstanceType.toString();
  }
  
  /**
   * Set the template name with which the search was done.
   */
  public void setCircumstanceTemplateName(String aTemplateName) {
    // A null name is ignored, leaving any earlier name and type in place.
    if (aTemplateName != null) {
      mCircumstanceName = aTemplateName;
      mCircumstanceType = CircumstanceType.TEMPLATE;
    }
  }

  /**
   * Set the property name with which the search was done.
   */
  public void setCircumstancePropertyName(String aPropertyName){
    if (aPropertyName != null) {
      mCircumstanceName = aPropertyName;
      mCircumstanceType = CircumstanceType.PROPERTY;
    }
  }
  
  private String getCircumstanceName() {
    return mCircumstanceName;
  }

  /**
   * Returns the shared name whatever the type, so check hasAnyWithTemplateCircumstance() first or
   * this may be a property name.
   */
  public String getTemplateName() {
    return getCircumstanceName();
  }

  /**
   * Same shared value as getTemplateName(); check hasAnyWithPropertyCircumstance() first.
   */
  public String getPropertyName() {
    return getCircumstanceName();
  }
}
