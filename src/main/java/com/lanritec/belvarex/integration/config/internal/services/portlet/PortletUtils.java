/*
 * Carries the package, class and deployment kind of one portlet build.
 * buildPortletDeploymentPackage sets the status message and throws it as a
 * PortletGenerationException, so getStatusMessage only has content after that call.
 */
package com.lanritec.belvarex.integration.config.internal.services.portlet;

import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Deployment package of a service package class as a portlet (JSR-168 by default): the portlet
 * class calling the service, its portlet and web descriptors and the archive they go in. Their
 * templates and layout are held by no part of this version, so building the package fails with a
 * PortletGenerationException naming them, which the caller hands back as the status message.
 */
public class PortletUtils
{
  private final String mPackage;
  private final String mClass;
  private final String mDeployment;
  /**
   * Empty until buildPortletDeploymentPackage runs.
   */
  private String mStatusMessage = "";

  public PortletUtils(IPRThread aThread, String aPackage, String aClass, String aDeployment)
  {
    mPackage = aPackage;
    mClass = aClass;
    mDeployment = aDeployment;
  }

  public void buildPortletDeploymentPackage() throws PortletGenerationException
  {
    mStatusMessage = "Couldn't create the " + mDeployment + " portlet package for " + mPackage + "." + mClass
        + ": the portlet class and descriptor templates are held by no part of this version";
    throw new PortletGenerationException(mStatusMessage);
  }

  public String getStatusMessage()
  {
    return mStatusMessage;
  }
}
