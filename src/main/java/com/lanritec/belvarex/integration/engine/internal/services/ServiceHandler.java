package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.integration.engine.internal.util.ServiceAPIUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

/**
 * Abstract base for handling a type of service.
 */
abstract class ServiceHandler {

  private static final String VERSION = ModuleVersion.register("$Id$");
    
  /** Log helper instance. */
  static final LogHelper oLog = new LogHelper (ServiceHandler.class);

  /**the serviceAPI object that will execute service requests */
  protected ServiceAPI serviceAPI = null;
  
  /** 
   * Cached error message for requestor return failure.
   */
  protected static final String REQUESTOR_RETURN_ERR_MSG = "Unable to return requestor to the pool.";
  

  /**
   * Finds the requestor; does nothing by default.
   */
  public void findRequestor()
  {
  }

  
  /**
   * Get the service method (as a service page) from the service cache
   * @param serviceType the type of service (Service_Connector, Service_SOAP, etc.)
   * @param servicePackage the package of the service
   * @param serviceClass the class of the service
   * @param serviceMethod the name of the service
   * @param tenantName the name of the tenant
   * @param servicePage the service page to process
  */
  public ClipboardPage getServiceMethod(String serviceType, String servicePackage, 
                                 String serviceClass, String serviceMethod, String tenantName, ClipboardPage servicePage) throws PRException
  {
    // A page that is passed in is returned as is; a lookup happens only when it is null.
    if (servicePage == null)
    {
      servicePage = ServiceAPIUtils.getServiceMethod(serviceAPI.getRequestor(), serviceType, servicePackage, serviceClass, serviceMethod, tenantName);
    }
    return servicePage;
  }
  
  /**
   * Process this service.
  */
  public abstract void processRequest ();

  /**
   * Gets the service page
  */
  public ClipboardPage getServicePage (ClipboardPage servicePage)
  {
    if (servicePage == null)
    {
      try
      {
        // Unlike getServiceMethod, lookup failures are wrapped as an unchecked PRRuntimeException.
        // serviceAPI must be set before this is called.
        servicePage = ServiceAPIUtils.getServiceMethod(this.serviceAPI.getRequestor(), this.serviceAPI.getServiceType(), 
          this.serviceAPI.getServicePackage(), this.serviceAPI.getServiceClass(), this.serviceAPI.getServiceMethod(), serviceAPI.getTenantName());
      }
      catch (Exception e)
      {
        throw new PRRuntimeException(e);
      }
    }
    return servicePage;
  }
   
  /**
   * Clean up the cached service requestor
   * @param requestor the requestor to clean up
   * @throws PRException 
   */
  public abstract void cleanupServiceRequestor(IPRRequestor requestor) throws PRException;
  
  /**
   * Clears the requestor reference; does nothing by default.
   */
  protected void clearRequestorReference() {
  }
  
  /**
   * Perform any necessary cleanup; does nothing by default.
   */
  public void cleanup() {
  }
  
  /**
   * Handles session termination; does nothing by default.
   */
  public void terminateSession() {
  }
}
