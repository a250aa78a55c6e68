package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * <!-- REGISTER_VERSION --><br>
 * $Id: ILayoutRuntime.java 99257 2014-07-25 15:22:39Z $
 */
public interface ILayoutRuntime
{

  /**
   * Holds the value ModuleVersion.register returns for this file's revision string, registered
   * when the interface is initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id: ILayoutRuntime.java 99257 2014-07-25 15:22:39Z DevUserC $");

  /**
   * Load the runtime information for the current layout and prepare the css and html framework for
   * the inclusion of the layout body.
   * 
   * @return loadLayoutBody
   */
  boolean loadLayoutBody();

  /**
   * Load the runtime information for the current layout and prepare the css and html framework for
   * the inclusion of the layout header.
   * 
   * @return loadLayoutHeader
   */
  boolean loadLayoutHeader();

  /**
   * Set the parameters that are needed by the layout in order to figure out its expanded/collapsed
   * state
   * 
   * @param sectionName
   *            The current section to which this layout belongs to
   * @param layoutName
   *            The name of the current layout
   * @param isDynamic
   *            Is this a dynamic layout
   */
  void setExpandParam(String sectionName, String layoutName, boolean isDynamic);

  /**
   * Get the current cell runtime
   * 
   * @return cell
   */
  ICellRuntime getCell();

  /**
   * Get the current control runtime
   * 
   * @return control
   */
  IControlRuntime getControl();

  /**
   * If the engine is running in a test runtime mode, get the test id for the data
   * 
   * @param data
   *            The data to inspect
   * @return runtime id for testing
   */
  String getTestIdIfEnabled(String data);

  /**
   * If the engine is running in a test runtime mode, get the test id for the data
   * 
   * @param data
   *            The data to inspect
   * @param isLayout
   *            Used to generate special id for layout data
   * @return runtime id for testing
   */
  String getTestIdIfEnabled(String data, boolean isLayout);

  /**
   * @param data
   *            The data to inspect
   * @return inspector data for the given data
   */
  String getInspectorData(String data);

  /**
   * @param data
   *            The data to inspect
   * @param targetID
   *            The target id
   * @return inspector data for the given data
   */
  String getInspectorData(String data, String targetID);

  /**
   * Create an expanded/collapsed image inside the layout header
   * 
   * @param isExpanded
   *            Is this layout currently expanded
   * @param imageId
   *            The name of the image to use for the icon
   * @param imageAltText
   *            The alt text of the image
   * @param useDblClick
   *            Should we use a double click on the header instead of a single click to expand/
   *            collapse the layout
   * @param isDynamic
   *            Is this a dynamic layout
   * @param invokeServer
   *            Should we invoke server on single click
   * @param tooltip
   *            The tooltip of the header
   * @param hasIcon
   *            Does the header contain an icon
   * @param explicitlyXSS
   *            Should the tooltip be xss'd or not
   * @param style
   *            The style to use for the tooltip
   */
  void createECImgForDivHeader(boolean isExpanded, String imageId, String imageAltText, boolean useDblClick, boolean isDynamic, boolean invokeServer, String tooltip, boolean hasIcon,
      boolean explicitlyXSS, String style);

  /**
   * Create an expanded/collapsed image inside the layout header
   * 
   * @param isExpanded
   *            Is this layout currently expanded
   * @param imageId
   *            The name of the image to use for the icon
   * @param useDblClick
   *            Should we use a double click on the header instead of a single click to expand/
   *            collapse the layout
   * @param isDynamic
   *            Is this a dynamic layout
   * @param invokeServer
   *            Should we invoke server on single click
   * @param tooltip
   *            The tooltip of the header
   * @param hasIcon
   *            Does the header contain an icon
   * @param style
   *            The style to use for the tooltip
   */
  void createECImgForDivHeader(boolean isExpanded, String imageId, boolean useDblClick, boolean isDynamic, boolean invokeServer, String tooltip, boolean hasIcon, String style);

  /**
   * Create an expanded/collapsed image inside the layout header
   * 
   * @param isExpanded
   *            Is this layout currently expanded
   * @param imageId
   *            The name of the image to use for the icon
   * @param imageAltText
   *            The alt text of the image
   * @param useDblClick
   *            Should we use a double click on the header instead of a single click to expand/
   *            collapse the layout
   * @param isDynamic
   *            Is this a dynamic layout
   * @param invokeServer
   *            Should we invoke server on single click
   * @param tooltip
   *            The tooltip of the header
   * @param hasIcon
   *            Does the header contain an icon
   * @param explicitlyXSS
   *            Should the tooltip be xss'd or not
   * @param style
   *            The style to use for the tooltip
   * @param additionalAttrs
   *            Additional attributes for the image
   */
  void createECImgForDivHeader(boolean isExpanded, String imageId, String imageAltText, boolean useDblClick, boolean isDynamic, boolean invokeServer, String tooltip, boolean hasIcon,
      boolean explicitlyXSS, String style, String additionalAttrs);

  /**
   * Create an expanded/collapsed image inside the table head
   * 
   * @param isExpanded
   *            is table head expanded
   * @param imageId
   *            The name of the image to use for the icon
   * @param imageAltText
   *            The alt text of the image
   * @param tooltip
   *            tooltip of the table head
   * @param isDynamic
   *            is this layout dynamic
   */
  void createECImgForTableHeader(boolean isExpanded, String imageId, String imageAltText, String tooltip, boolean isDynamic);

  /**
   * Create an expanded/collapsed image inside the table head
   * 
   * @param isExpanded
   *            is table head expanded
   * @param imageId
   *            The name of the image to use for the icon
   * @param imageAltText
   *            The alt text of the image
   * @param tooltip
   *            tooltip of the table head
   * @param isDynamic
   *            is this layout dynamic
   * @param style
   *            The style to use for the tooltip
   * @param explicitlyXSS
   *            Should the tooltip be xss'd or not
   */
  void createECImgForTableHeader(boolean isExpanded, String imageId, String imageAltText, String tooltip, boolean isDynamic, String style, boolean explicitlyXSS);

  /**
   * Get the actual string to describe the current layout state.
   * 
   * @param isExpanded
   *            Is this layout currently expanded
   * @return A string description of the layout state
   */
  String getLayoutState(boolean isExpanded);

  /**
   * Include the icon inside the header of the layout
   * 
   * @param headerIcon
   *            The name of the icon to use
   * @param altText
   *            The alt text for the icon
   */
  void includeHeaderIcon(String headerIcon, String altText);

  /**
   * If the engine is running in a test runtime mode, create a start tag for the wrapper
   */
  void beginUIInspectorSpan();

  /**
   * If the engine is running in a test runtime mode, create an end tag for the wrapper
   */
  void endUIInspectorSpan();

  /**
   * Start the wrapper table used in the header and body of layouts
   * 
   * @param width
   *            The width of the table
   * @param height
   *            The height of the table
   * @param align
   *            The alignment of the table
   * @param extraStyle
   *            Additional style of the table
   * @param fixedLayout
   *            Should we use fixed table layout or not
   * @param hidden
   *            Should the header be hidden or not
   * @param isHeader
   *            Is this the wrapper of the header
   */
  void beginLayoutWrapperTable(String width, String height, String align, String extraStyle, boolean fixedLayout, boolean hidden, boolean isHeader);

  /**
   * End the wrapper table used in the header and body of layouts
   * 
   * @param isHeader
   *            used to determine if the start tag needs to be closed when emitting the end tag
   */
  void endLayoutWrapperTable(boolean isHeader);
}
