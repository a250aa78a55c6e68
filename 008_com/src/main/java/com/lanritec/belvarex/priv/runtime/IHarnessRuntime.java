/*
 * Extends the shared section and harness stream methods with harness-level work: inspector data,
 * request-kind checks, AJAX container setup, updating clipboard models from request parameters,
 * and access to three builders.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Runtime Harness methods.
 */
public interface IHarnessRuntime extends IAutoStreamRuleRuntime
{
  static final String VERSION = ModuleVersion.register("$Id: IHarnessRuntime.java 149274 2015-08-18 11:23:33Z ToniReed $");

  // Harness diagnostics methods
  String getInspectorData();

  String getInspectorData(String aModePurpose);
  
  String getInspectorDataForPanel(String aDisplayName);

  String getHAMessage();
  
  boolean shouldSendAssociateReqData();

  boolean shouldUpdateInCurrentReq();

  void setAjaxContainerProperties();

  void updateClipboardModels(StringMap requestParamMap);

  /**
   * Each of the three builder accessors returns a different interface, so callers choose the
   * harness, container or work area builder explicitly.
   */
  IHarnessUIBuilder getBuilder();

  IHarnessContainerUIBuilder getContainerBuilder();

  IHarnessWorkAreaUIBuilder getWorkAreaSLBuilder();
  
  String getCanonicalElement();

  boolean canRecoverPassivatedData();

  boolean isXMLHttpRequest();

  boolean isFormSubmit();

  boolean isPegaDesignMode();

  void resetQueryStringRegistration();
  
  String getFormErrorMarkerDiv();
}
