/*
 * Declares the harness runtime on top of IAutoStreamRuleRuntime, with request-type queries,
 * inspector data and three builders. getBuilder and getWorkAreaSLBuilder return the
 * IHarnessUIBuilder and IHarnessWorkAreaUIBuilder types seen here, and getContainerBuilder returns
 * an IHarnessContainerUIBuilder.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * This is the interface for HarnessRuntime
 */
public interface IHarnessRuntime extends IAutoStreamRuleRuntime
{

  public final static String VERSION = ModuleVersion.register("$Id: IHarnessRuntime.java 0 2019-10-10 14:59:49Z - $");


  public String getInspectorData();

  public String getInspectorData(String theXML);

  public String getInspectorDataForPanel(String theXML);

  public String getHAMessage();

  public boolean shouldSendAssociateReqData();

  public boolean shouldUpdateInCurrentReq();

  public void setAjaxContainerProperties();

  public void updateClipboardModels(StringMap page);

  public IHarnessUIBuilder getBuilder();

  public IHarnessContainerUIBuilder getContainerBuilder();

  public IHarnessWorkAreaUIBuilder getWorkAreaSLBuilder();

  public String getCanonicalElement();

  public boolean canRecoverPassivatedData();

  public boolean isXMLHttpRequest();

  public boolean isFormSubmit();
  
  public boolean isPegaDesignMode();
  
  public void resetQueryStringRegistration();

  public String getFormErrorMarkerDiv();

}
