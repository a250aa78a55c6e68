package com.lanritec.belvarex.priv.ui.componentusage.component;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.IFormatAndRules;
import com.lanritec.belvarex.priv.ui.componentusage.ITraversalReportItem;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 *
 * Public interface for type IComponent, which allows a caller to access
 * information about a component as used in the current application context.
 *
 *
 */
public interface IComponent
{
  /**
   * Registration records this file's revision string with the module version registry when the
   * interface is loaded.
   */
  public static final String VERSION = ModuleVersion.register("$Id: IComponent.java 0 2019-10-10 14:59:51Z - $");

  /**
   * Get the id for the component.
   *
   * @return id for the component
   */
  String id();

  /**
   * Component classification.
   * @return This component is a Control instance
   */
  boolean isControl();

  /**
   * Component classification.
   * @return This component is a Layout instance
   */
  boolean isLayout();

  /**
   * Component classification.
   * @return This component is a Action instance
   */
  boolean isAction();

    /**
     * Component classification.
     * @return This component is a Rule instance
     */
  boolean isRule();
  
  /**
   * Component classification.
   * @return This component is a Process instance
   */
  boolean isProcess();
  
  /**
   * Returns the category of this component.
   *
   * @return Component's category
   */
  ComponentStore.ComponentCategory getCategory();
  
  /** Get the pxInsName of the Pega-UIComponent instance for this component.
   * @return the pxInsName of record that backs this component if available otherwise null
   */
  String uiComponentDefinitionPxInsName();

  /** Get the pzInsKey (InsHandle) of the Pega-UIComponent instance for this component.
   * @return the InsHandle of record that backs this component if available otherwise null
   */
  String uiComponentDefinitionPzInsKey();

  /** Get the pyCategory property value of a record that backs this component if available.
   * @return the pyCategory of record that backs this component if available otherwise null
   */
  String uiComponentDefinitionPyCategory();

  /** Get the pyPurpose property value of a record that backs this component if available.
   * @return the pyPurpose of record that backs this component if available otherwise null
   */
  String uiComponentDefinitionPyPurpose();

  /** Get the pxObjClass property value of a record that backs this component.
   * @return the pxObjClass for record that backs this component
   */
  String uiComponentDefinitionPxObjClass();

  /**
   * Get number of times the component was used in the current application.
   *
   * @return number of uses
   */
  int getUsedCount();

  /**
   * Check if the component is used in the current application.
   *
   * @return true if the component is used, otherwise false
   */
  boolean isUsed();

  /**
   * Get the set of unique CSS formats used by this component.
   * @return A set of unique format names.
   */
  Set<String> getCSSFormats();
   
  /** Are there used formats/CSS classes for this component?
   * Use of this method prevents a spin-through-contents situation in a getter.
   * @return  True if one or more formats/CSS classes are defined for this component.
   */
  boolean hasUsedFormats();
  
  /**
   * Get entire collection of unique formats (with sources) used by this component.
   * @see com.lanritec.belvarex.priv.ui.componentusage.component.IComponent#getCSSFormats()
   * @return A collection of unique formats enumerated to type IFormatAndRules.
   */
  Collection<IFormatAndRules> getCSSFormatsWithSource();

  /** Get a CSS Format with source for component (with sources) used by this component.
   * @param cssFormat Search term to get an @see IFormatAndRules set of infromation containing the source (or usage) of a CSS Format or Other style format.
   * @return IFormatAndRules object found.
   */
   IFormatAndRules getCSSFormatWithSource(String cssFormat);
   
   /**
   * Get entire collection of rules where this component was used.
   * @return The set of rules using the component.
   */
    Set<ITraversalReportItem> getRules();

  /**
   * Get map of features used by this component.
   * @return Map of feature names to usage counts.
   */
  Map<String,Integer> getFeatures();

  /**
   * Are there used features for this component?
   * Use of this method prevents a spin-through-contents situation in a getter.
   * @return  True if one or more features are used by this component.
   */
  boolean hasUsedFeatures();

  /**
   * Mark component as being a blocked component.  Blocked components are included separate from usable or unusable components.
   *
   * @param blocked Set to true for component to be considered blocked.
   */
  void setBlocked(boolean blocked);


}
