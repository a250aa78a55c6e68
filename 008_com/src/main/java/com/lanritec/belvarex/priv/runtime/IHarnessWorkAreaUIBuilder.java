package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.IUIBuilder;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;

/**
 * 
 * <!-- REGISTER_VERSION --><br>
 * $Id: IHarnessWorkAreaLayoutUIBuilder.java 207298 2016-11-21 04:43:46Z $
 */
public interface IHarnessWorkAreaUIBuilder extends IUIBuilder
{

  /**
   * Holds the value ModuleVersion.register returns for this file's revision string. The string
   * names a different file than this interface, so search on this interface's own name.
   */
  String VERSION = ModuleVersion.register("$Id: IHarnessWorkAreaLayoutUIBuilder.java 207298 2016-11-21 04:43:46Z DevUserB $");

  /**
   * 
   * @param headerContent
   *            IUIComponentMetadata
   * 
   */

  void beginHeader(IUIComponentMetadata headerContent);

  /**
   * 
   * @param footerContent
   *            IUIComponentMetadata
   * 
   */
  void endHeader(IUIComponentMetadata footerContent);

  /**
   * 
   * @param leftContent
   *            IUIComponentMetadata
   * 
   */
  void beginLeft(IUIComponentMetadata leftContent);

  /**
   * 
   * @param leftContent
   *            IUIComponentMetadata
   * 
   */
  void endLeft(IUIComponentMetadata leftContent);

  /**
   * 
   * @param centerContent
   *            IUIComponentMetadata
   * 
   */
  void beginCenter(IUIComponentMetadata centerContent);

  /**
   * 
   * @param centerContent
   *            IUIComponentMetadata
   * 
   */

  void endCenter(IUIComponentMetadata centerContent);

  /**
   * 
   * @param rightContent
   *            IUIComponentMetadata
   * 
   */
  void beginRight(IUIComponentMetadata rightContent);

  /**
   * 
   * @param rightContent
   *            IUIComponentMetadata
   * 
   */
  void endRight(IUIComponentMetadata rightContent);

  /**
   * 
   * 
   * @param footerContent
   *            IUIComponentMetadata
   * 
   */
  void beginFooter(IUIComponentMetadata footerContent);

  /**
   * @param footerContent
   *            IUIComponentMetadata
   * 
   */
  void endFooter(IUIComponentMetadata footerContent);

}
