package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * 
 * <!-- REGISTER_VERSION --><br>
 * $Id: ISectionRuntime.java 203715 2016-07-15 09:35:05Z $
 */
public interface ISectionRuntime extends IAutoStreamRuleRuntime
{

  /**
   * Holds the value ModuleVersion.register returns for this file's revision string, registered
   * when the interface is initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id: ISectionRuntime.java 203715 2016-07-15 09:35:05Z DevUserF $");

  /**
   * Get the current label style of the section
   * 
   * @return a style string
   */
  String getLabelStyle();

  /**
   * Get the current value style of the section
   * 
   * @return a style string
   */
  String getValueStyle();

  /**
   * Get the current separator style of the section
   * 
   * @return a style string
   */
  String getSeparatorStyle();

  /**
   * Get the current repeat style of the section
   * 
   * @return a style string
   */
  String getRepeatStyle();

  /**
   * Get the current repeat per page style of the section
   * 
   * @return a style string
   */
  String getRepeatPageStyle();

  /**
   * Get the current labelFor style of the section
   * 
   * @return a style string
   */
  String getLabelForStyle();

  /**
   * Get a custom style that is applied on the section
   * 
   * @param includeMargin
   *            A boolean to include the margins information in this style
   * @param backgroundProp
   *            The name of the background property for this section
   * @param backgroundColor
   *            The name of the background-color property for this section
   * @param backgroundImage
   *            The name of the background-image property for this section
   * @return A custom style string
   */
  String getCustomStyle(boolean includeMargin, String backgroundProp, String backgroundColor, String backgroundImage);

  /**
   * Include the information for the "show/hide" expressions in this section
   */
  void includeExpressions();

  /**
   * Returns the layout runtime in section
   * 
   * @return A layout instance
   */
  ILayoutRuntime getLayout();

  /**
   * Returns the control runtime in section
   * 
   * @return A control instance
   */
  IControlRuntime getControl();

  /**
   * Returns the cell runtime for the section. It sits alongside getLayout and getControl.
   */
  ICellRuntime getCell();

  /**
   * Get all of the dynamic attributes of the runtime section tag
   * 
   * @return A string containing all of the dynamic attributes
   */
  String getDynamicAttributes();

  /**
   * Delete the old advanced parameters
   * 
   * @param advParams
   */
  void deleteOldAdvParams(ClipboardProperty advParams);

  /**
   * Get the string used to write test data for the current section
   * 
   * @return A string describing the current section
   */
  String getInspectorData();

  /**
   * Get the string used to write test data for the current section
   * 
   * @param target
   *            The target
   * @return A string describing the current section
   */
  String getInspectorData(String target);

  /**
   * Begin the tag that describes the section to UIInspector
   * 
   * @param sectionName
   *            The current section name
   * @param layoutIndex
   *            The current layout index
   * @param referencedSection
   *            Rule name if this section refers to any other section
   */
  void beginSection(String sectionName, int layoutIndex, String referencedSection);

  /**
   * Begin the tag that describes the section to UIInspector
   * 
   * @param sectionName
   *            The current section name
   * @param layoutIndex
   *            The current layout index
   * @param referencedSection
   *            Rule name if this section refers to any other section
   * @param isFlowSection
   *            Tells if the section is part of a flow
   */
  void beginSection(String sectionName, int layoutIndex, String referencedSection, String isFlowSection);

  /**
   * Close the description tag for this section
   */
  void endSection();

  /**
   * Close all of the information displayed inside a gadget
   */
  void endGadget();

  /**
   * Method used when the rendering for the current section has to be stopped
   */
  void abortComponent();

  /**
   * Emit the JS needed for including a new gadget
   * 
   * @param sectionName
   *            The name of the current section
   * @param className
   *            The classname of the current section
   * @param layoutIndex
   *            The current layout index
   */
  void includeGadget(String sectionName, String className, Integer layoutIndex);

  /**
   * Emit the JS needed for including a new gadget
   * 
   * @param sectionName
   *            The name of the current section
   * @param className
   *            The classname of the current section
   * @param layoutIndex
   *            The current layout index
   * @param nodeName
   *            The current pyNodeName
   */
  void includeGadget(String sectionName, String className, Integer layoutIndex, String nodeName);

  /**
   * Get the unique identifier used by the current section
   * 
   * @return current section id
   */
  String getSectionUniqueId();

  /**
   * Tells whether this section refers back to itself through its includes. Check it before
   * rendering nested content.
   */
  boolean isCircularReferenced();

  /**
   * Perform any final steps for the current gadget
   */
  void postGadgetInclude();

  /**
   * Emit JS needed inside a gadget
   */
  void preGadgetInclude();

}
