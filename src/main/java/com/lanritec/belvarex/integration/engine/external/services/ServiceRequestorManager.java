/*
 * Declares lookup of service package data by service type and package name, requestor setup from a
 * request descriptor, removal of one package's data, and a check for requestor pooling.
 */
package com.lanritec.belvarex.integration.engine.external.services;

import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;

/**
 * Manages service requestors and service package data.
 */
public interface ServiceRequestorManager
{
  /**
   * Plain literal, not registered with ModuleVersion.
   */
  public final static String VERSION = "$Id:$";

  public ServicePackage getPackageData(String serviceType, String servicePackage);
  public void initializeServiceRequestor(RequestDescriptor descriptor, IPRRequestor stakeholder);
  public void clearServicePackageData(String servicePackage);
  public boolean isRequestorPoolsEnabled();
}
