/*
 * Describes one incoming service request through read-only accessors: the four strings naming the
 * service (type, package, class, method), the parameter page, the primary and other clipboard
 * pages, the activity and processor names, and the requestor. ServiceRequestProcessor's queueing
 * and creation methods take an instance of it as their input.
 */
package com.lanritec.belvarex.integration.engine.external.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.engineinterface.service.RequestObject;

/**
 * This interface is used to provide API for processing the requests invoked by different types of services.
 */
public interface ServiceRequestObject extends RequestObject
{
  public static final String VERSION = ModuleVersion.register("$Id: ServiceRequestObject.java 134452 2015-04-29 05:08:52Z AlexMorgan $");

  public String getServiceType();
  public String getServicePackage();
  public String getServiceClass();
  public String getServiceMethod();
  
  public ParameterPage getParameterPage();

  public ClipboardPage getPrimaryPage();
  public String getServiceActivity();
  public String getRequestProcessorName();
  public PRRequestor getRequestor();

  public ClipboardPage getOtherPages();
}
