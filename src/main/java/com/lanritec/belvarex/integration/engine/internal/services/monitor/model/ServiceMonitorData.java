/*
 * A mutable bean that is filled field by field through plain setters and read back through
 * matching getters. setRuleInfo is the one setter that reads a page, copying five strings from it.
 * Because the class is Serializable, every field, including the nested ServiceRequestResponseData,
 * has to be serializable for the record to be written.
 */
package com.lanritec.belvarex.integration.engine.internal.services.monitor.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.services.monitor.PRServiceMonitorData;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.Serializable;

/**
 * The record of one service invocation that the service monitoring keeps (as an instance of its
 * data class, e.g. Data-Service-Invocation-History-REST): its id, the service rule, the node and
 * tenant it ran on, the request and response data of its protocol and the primary page.
 */
public class ServiceMonitorData implements PRServiceMonitorData, Serializable
{
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String invocationId;
  private String dataClassName;
  private String serviceType;
  private String systemNodeId;
  private String tenantName;
  /**
   * The primary page is kept as XML text, not as a page object.
   */
  private String primaryPageXML;
  private String ruleInsKey;
  /**
   * The rule fields have no setters of their own; they change only through setRuleInfo.
   */
  private String ruleServicePackage;
  private String ruleServiceClass;
  private String ruleServiceMethod;
  private String ruleSet;
  /**
   * The field type is the base class, so a subclass that carries a protocol's own parts can be
   * stored here as well.
   */
  private ServiceRequestResponseData serviceRequestResponseData;

  public String getInvocationId()
  {
    return invocationId;
  }

  public void setInvocationId(String aInvocationId)
  {
    invocationId = aInvocationId;
  }

  public String getDataClassName()
  {
    return dataClassName;
  }

  public void setDataClassName(String aDataClassName)
  {
    dataClassName = aDataClassName;
  }

  public String getServiceType()
  {
    return serviceType;
  }

  public void setServiceType(String aServiceType)
  {
    serviceType = aServiceType;
  }

  public String getSystemNodeId()
  {
    return systemNodeId;
  }

  public void setSystemNodeId(String aSystemNodeId)
  {
    systemNodeId = aSystemNodeId;
  }

  public String getTenantName()
  {
    return tenantName;
  }

  public void setTenantName(String aTenantName)
  {
    tenantName = aTenantName;
  }

  public String getPrimaryPageXML()
  {
    return primaryPageXML;
  }

  public void setPrimaryPageXML(String aPrimaryPageXML)
  {
    primaryPageXML = aPrimaryPageXML;
  }

  /**
   * Takes what identifies the service rule from its page: its key, its service package, class and
   * method (the three parts of a service rule's name) and its ruleset. The page itself is not
   * kept.
   */
  public void setRuleInfo(ClipboardPage aServicePage)
  {
    // A null page leaves the earlier rule values as they were instead of clearing them.
    if (aServicePage == null)
      return;
    // Each value is copied as a String at call time, so later changes to the page are not seen
    // here.
    ruleInsKey = aServicePage.getString("pzInsKey");
    ruleServicePackage = aServicePage.getString("pyServicePackage");
    ruleServiceClass = aServicePage.getString("pyServiceClass");
    ruleServiceMethod = aServicePage.getString("pyServiceMethod");
    ruleSet = aServicePage.getString("pyRuleSet");
  }

  public String getRuleInsKey()
  {
    return ruleInsKey;
  }

  public String getRuleServicePackage()
  {
    return ruleServicePackage;
  }

  public String getRuleServiceClass()
  {
    return ruleServiceClass;
  }

  public String getRuleServiceMethod()
  {
    return ruleServiceMethod;
  }

  public String getRuleSet()
  {
    return ruleSet;
  }

  public ServiceRequestResponseData getServiceRequestResponseData()
  {
    return serviceRequestResponseData;
  }

  public void setServiceRequestResponseData(ServiceRequestResponseData aData)
  {
    serviceRequestResponseData = aData;
  }
}
