package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.IUIBuilder;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

/**
 * This interface contains the public methods that can be used to build an harness presentation.
 * 
 * <!-- REGISTER_VERSION --><br>
 * $Id: IHarnessUIBuilder.java 207583 2016-08-10 14:42:12Z $
 */
public interface IHarnessUIBuilder extends IUIBuilder
{
  /**
   * Holds the value ModuleVersion.register returns for this file's revision string. The call runs
   * once, when the interface is initialized.
   */
  String VERSION = ModuleVersion.register("$Id: IHarnessUIBuilder.java 207583 2016-08-10 14:42:12Z DevUserA $");

  /**
   * Takes no arguments and returns nothing, so any tracker it sets up lives in the implementing
   * builder's own state. Call it before anything that reads that state.
   */
  void initHarnessTracker();

  /**
   * 
   * @return True if templating is enabled for the current presentation.
   */
  boolean isTemplatingEnabled();

  /**
   * Works only on builder state. Callers get no result and must not expect to pass a target in.
   */
  void setTarget();

  /**
   * Works only on builder state with no argument or result. The mashup setting comes from whatever
   * the builder already holds.
   */
  void setMashupProperty();

  /**
   * @param ruleName
   * @return True if the "Displays When" condition is evaluated to true.
   */
  boolean evaluateWhenRule(String ruleName);

  /**
   * Returns the harness window title.
   * 
   * @param title
   *            The title as a string
   * @param short1
   *            is the title just a short title?
   * @return the harness window title
   */
  String getTitle(String title, boolean short1);

  /**
   * Output the class names to an DOM element by the case and harness info.
   * 
   * @return the class names being set to the target element
   */
  String getClassStringForHeader();

  /**
   * @param paramName
   * @return the value of the parameter or null if not found
   */
  String getParameterFromRootStackFrame(String paramName);

  /**
   * process the portal harness
   * 
   * @return the result of processing the portal harness
   */
  String processPortalHarness();

  /**
   * retrieve the associate requestor data model
   * 
   * @return associate requestor
   */
  String getAssociateRequestorDataModel();

  /**
   * Is this harness in a popup window?
   * 
   * @return true / false indicating if it is a popup window
   */
  boolean isPopupWindow();

  /**
   * @return True if it is a Self Document harness.
   */
  boolean isSDM();

  /**
   * 
   * @return True if Self Document has self-navigation enabled.
   */
  boolean isSDMSelfNavigation();

  /**
   * Writes skip links into the presentation being built. Where it is called decides where they
   * appear in the output.
   */
  void includeSkipLinks();

  /**
   * retrieve the portal data model
   * 
   * @return the portal data model {ClipboardPage}
   */
  ClipboardPage getPortalDataModel();

  /**
   * Retrieve the portal layout
   * 
   * @return the portal layout
   */
  ClipboardProperty getPortalLayout();

  /**
   * Builds an element from the data model the builder already holds. Call it after that model is
   * in place.
   */
  void createHTMLElementForDataModel();

  /**
   * generate the portal chrome
   * 
   * @param layoutPage
   *            layout page
   * @param title
   *            title
   * @param isPurecloud
   *            true / false
   * @param useCaseDesignAttrs
   *            use case design attributes
   */
  void createPortalChrome(ClipboardProperty layoutPage, String title, boolean isPurecloud, String useCaseDesignAttrs);

  /**
   * process the panel section
   * 
   * @param currentLayout
   *            layout
   */
  void includePanelSection(ClipboardProperty currentLayout);

  /**
   * Include the content of the change tracker
   */
  void includeChangeTrackerContent();

  /**
   * Include the lazy loading information for the current resource
   */
  void includeLazyLoadInfo();

  /**
   * Set the value for the templating status information
   * 
   * @param templatingStatus
   *            the templating status
   */
  void setTemplatingStatus(String templatingStatus);

  /**
   * Begin the harness DIV
   * 
   * @param headerContent
   *            IUIComponentMetadata
   */
  void beginHarnessDIV(IUIComponentMetadata headerContent);

  /**
   * 
   * @param headerContent
   *            IUIComponentMetadata
   */

  void beginForm(IUIComponentMetadata headerContent);

  /**
   * beginHarnessContent
   * 
   * @param headerContent
   *            IUIComponentMetadata
   */
  void beginHarnessContent(IUIComponentMetadata headerContent);

  /**
   * endHarnessDIV
   * 
   * @param footerContent
   *            IUIComponentMetadata
   */

  void endHarnessDIV(IUIComponentMetadata footerContent);

  /**
   * 
   * 
   * @param footerContent
   *            IUIComponentMetadata
   */
  void endForm(IUIComponentMetadata footerContent);

  /**
   * endHarnessContent
   * 
   * @param footerContent
   *            IUIComponentMetadata
   * 
   */
  void endHarnessContent(IUIComponentMetadata footerContent);

  /**
   * get forms action URL
   * 
   * @param sActionURL
   *            in String
   * 
   * @return the form action URL
   */
  String getFormActionURL(String sActionURL);

  /**
   * Works only on builder state. Like the other setters here, it takes no value, so what it sets
   * comes from the current context.
   */
  void setTools();

  /**
   * Set the flag to enable autostreaming in this harness
   */
  void setAutoStream();

  /**
   * Check if the harness's work area property named layoutName has layout group
   * 
   * @param layoutName
   *            String
   * @return true if layout group exist
   */

  boolean hasLayout(String layoutName);

  /**
   * Get the harness's work area layout
   * 
   * @param layoutName
   *            String
   * @return layout property
   */

  ClipboardProperty getLayout(String layoutName);

  /**
   * Check if the client can process stream responses.
   * 
   * @return boolean
   */
  boolean canProcessStream();
}
