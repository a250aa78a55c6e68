/*
 * Describes a handle for invoking a service: callers name the target through type, package, class
 * and method, fill in credentials, the transaction flag, headers, properties, parameters and
 * attachments, then call processRequest. Because processRequest takes no arguments and returns
 * nothing, both its inputs and its outcome pass through this object's own setters and getters, so
 * the request side is filled first and the response side is read afterwards.
 */
package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * ServiceInterface is the programming interface for invoking an ESB Service.
 */
public interface ServiceInterface
{
  // Version
  public static final String VERSION = ModuleVersion.
  register("$Id: ServiceInterface.java 75519 2013-12-09 16:50:35Z devuser5 $");

  /**
   * public constants
   */
  public static final String EXECUTION_MODE_ASYNC               = "async";
  public static final String EXECUTION_MODE_ASYNC_ONEWAY        = "async_oneway";
  public static final String EXECUTION_MODE_SYNC                = "sync";
  public static final String EXECUTION_MODE_SYNC_ONEWAY         = "sync_oneway";
  public static final String EXECUTION_MODE_SYNC_QUEUE_ON_ERROR = "sync_queue_on_error";
  
  public void setServiceType (String aServiceType);

  public String getServiceType ();

  public void setServicePackage (String aServicePackage);

  public String getServicePackage ();

  public void setServiceClass (String aServiceClass);

  public String getServiceClass ();

  public void setServiceMethod (String aServiceMethod);

  public String getServiceMethod ();

  public void setInitialParameters (HashMap aParameters);

  public void setCredentials (String aUserName, String aPassword);

  public void setTransacted (boolean aIsSet);

  public void setRequestHeader (String aHeaderName, String aHeaderValue);

  public void setRequestProperty (String aPropertyName, Object aPropertyValue);

  public void addRequestParameter (Object aParameterValue);

  public void addRequestParameters (List aParameterValues);

  public void addRequestAttachment (String aAttachmentName, String aAttachmentPath);

  /**
   * Returns nothing and declares no checked exception; success or failure is read back with
   * statusIsGood, getErrorMessage and getExceptionObject.
   */
  public void processRequest ();

  public boolean statusIsGood ();

  public String getErrorMessage ();
  
  public Throwable getExceptionObject ();
  
  public String getResponseType ();

  /**
   * Response headers are String-valued and looked up by a key taken from getResponseHeaderKeys;
   * the properties below work the same way but hold Object values.
   */
  public int getResponseHeaderCount ();

  public Iterator getResponseHeaderKeys ();

  public String getResponseHeaderValue (String aHeaderKey);

  public int getResponsePropertyCount ();

  public Iterator getResponsePropertyKeys ();

  public Object getResponsePropertyValue (String aPropertyKey);

  /**
   * Response parameters are addressed by one int position shared by the value, name, type, offset
   * and length getters; each of these getters also has an Iterator form covering all parameters.
   */
  public int getResponseParameterCount ();

  public Object getResponseParameterValue (int aParameterOrder);

  public Iterator getResponseParameterValues ();

  public String getResponseParameterName (int aParameterOrder);

  public Iterator getResponseParameterNames ();

  public String getResponseParameterType (int aParameterOrder);

  public Iterator getResponseParameterTypes ();

  public int getResponseParameterOffset (int aParameterOrder);

  public Iterator getResponseParameterOffsets ();

  public int getResponseParameterLength (int aParameterOrder);

  public Iterator getResponseParameterLengths ();

  public void setRequestorId (String aRequestorId);

  public String getRequestorId ();

  public boolean requestorIsValid ();

  /**
   * The Object returned here is of the type that activateRequestor accepts.
   */
  public Object passivateRequestor ();

  public void activateRequestor (Object aRequestor);

  public void closeRequestor ();

}
