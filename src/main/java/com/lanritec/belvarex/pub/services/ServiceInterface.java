package com.lanritec.belvarex.pub.services;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Defines the interface for setting up and invoking a service.
 * 
 */
public interface ServiceInterface
{
  public static final String VERSION =
    ModuleVersion.register(
      "$Id: ServiceInterface.java 0 2019-10-10 14:59:56Z - $");

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";

  /**
   * Synchronous execution.
   */
  public static final String EXECUTION_MODE_SYNC                 = "sync";

  /**
   * Asynchronous execution.
   */
  public static final String EXECUTION_MODE_ASYNC                = "async";

  /**
   * Asynchronous, no reply expected.
   */
  public static final String EXECUTION_MODE_ASYNC_ONEWAY         = "async_oneway";

  /**
   * Synchronous, no reply expected.
   */
  public static final String EXECUTION_MODE_SYNC_ONEWAY          = "sync_oneway";

  /**
   * Synchronous, but queue for retry upon error. 
   */
   public static final String EXECUTION_MODE_SYNC_QUEUE_ON_ERROR = "sync_queue_on_error";

 /**
  * Set the type of service.
  *
  * @param serviceType
  */
  public void setServiceType(String serviceType);

  /**
   * Get the type of service.
   *
   * @return the service type identifier
   */
   public String getServiceType();

 /**
  * Set the package for the service.
  *
  * @param servicePackage
  */
  public void setServicePackage(String servicePackage);

  /**
   * Get the package for the service.
   *
   * @return the fully-qualified package
   */
   public String getServicePackage();

 /**
  * Set the class for the service.
  *
  * @param serviceClass
  */
  public void setServiceClass(String serviceClass);

  /**
   * Get the class for the service.
   *
   * @return the fully-qualified class
   */
   public String getServiceClass();

 /**
  * Set the method for the service.
  *
  * @param serviceMethod
  */
  public void setServiceMethod(String serviceMethod);

  /**
   * Get the method for the service.
   *
   * @return the method
   */
   public String getServiceMethod();

 /**
  * Set service initial parameters - the ones necessary to construct the service.
  *
  * @param initialParms
  */
  public void setInitialParameters(HashMap initialParms);

 /**
  * Set security credentials for use by the service.
  *
  * @param userName
  * @param password
 */
  public void setCredentials(String userName, String password);

  /**
   * Set transacted state within the request.
   *
   * @param transacted
  */
  public void setTransacted(boolean transacted);

  /**
   * For requests that have some sort of header capabilities,
   * set the name and value of the appropriate header here.
   *
   * @param name
   * @param value
  */
  public void setRequestHeader(String name, String value);

 /**
  * Set a request property by name.
  *
  * @param name
  * @param value
  */
  public void setRequestProperty(String name, Object value);

 /**
  * Add a parameter to the request.
  *
  * @param parameter
  */
  public void addRequestParameter(Object parameter);

 /**
  * Add a list of parameters to the request.
  *
  * @param parameterArray
  */
  public void addRequestParameters(List parameterArray);

 /**
  * Add an attachment to the request.
  *
  * @param name
  * @param fileloc
  */
  public void addRequestAttachment(String name, String fileloc);
  
 /**
  * Invoke the service.
  */
  public void processRequest();

 /**
  * Was the status on invocation "good" (e.g., success)?
  *
  * @return true if good
  */
  public boolean statusIsGood();

 /**
  * If status is not good, what message?
  *
  * @return the error message
  */
  public String getErrorMessage();

 /**
  * If status is not good, what Exception object?
  *
  * @return The Exception in question
  */
  public Throwable getExceptionObject();

 /**
  * Retrieve the response type.
  *
  * @return the response type
  */
  public String getResponseType();

 /**
  * Retrieve the number of response headers.
  *
  * @return the response headers count
  */
  public int getResponseHeaderCount();

 /**
  * Retrieve the iteration of response header keys.
  *
  * @return the iterator over keys
  */
  public Iterator getResponseHeaderKeys();

 /**
  * Retrieve the response header value for a key.
  *
  * @param headerKey
  * @return the header value
  */
  public String getResponseHeaderValue(String headerKey);

 /**
  * Retrieve the number of response properties.
  *
  * @return the response properties count
  */
  public int getResponsePropertyCount();

 /**
  * Retrieve the iteration of response property keys.
  *
  * @return the properties keys
  */
  public Iterator getResponsePropertyKeys();

 /**
  * Retrieve the response property value for a key.
  *
  * @param propertyKey
  * @return the property value
  */
  public Object getResponsePropertyValue(String propertyKey);

 /**
  * Retrieve the number of response parameters.
  *
  * @return the response parameter count
  */
  public int getResponseParameterCount();

 /**
  * Retrieve the response parameter values.
  *
  * @return an iterator over the response parameter values
  */
  public Iterator getResponseParameterValues();

 /**
  * Retrieve the response parameter value in a position index.
  *
  * @param index
  * @return the response parameter value
  */
  public Object getResponseParameterValue(int index);

 /**
  * Retrieve the response parameter names.
  *
  * @return an iterator over the response parameter names
  */
  public Iterator getResponseParameterNames();

 /**
  * Retrieve the response parameter name in a position index.
  *
  * @param index
  * @return the response parameter name
  */
  public String getResponseParameterName(int index);

 /**
  * Retrieve the response parameter types.
  *
  * @return an iterator over the response parameter types
  */
  public Iterator getResponseParameterTypes();

 /**
  * Retrieve the response parameter type in a position index.
  *
  * @param index
  * @return the response parameter type
  */
  public String getResponseParameterType(int index);

 /**
  * Retrieve the response parameter offsets.
  *
  * @return an iterator over the response parameter offsets
  */
  public Iterator getResponseParameterOffsets();

 /**
  * Retrieve the response parameter offset in a position index.
  *
  * @param index
  * @return the response parameter offset
  */
  public int getResponseParameterOffset(int index);

 /**
  * Retrieve the response parameter lengths.
  *
  * @return an iterator over the response parameter lengths
  */
  public Iterator getResponseParameterLengths();

 /**
  * Retrieve the response parameter length in a position index.
  *
  * @param index
  * @return the response parameter length
  */
  public int getResponseParameterLength(int index);

 /**
  * Set the requestor id.
  *
  * @param id
  */
  public void setRequestorId(String id);

 /**
  * Get the requestor id.
  *
  * @return the requestor id
  */
  public String getRequestorId();

 /**
  * Is the requestor valid?
  *
  * @return true if valid
  */
  public boolean requestorIsValid();

 /**
  * Passivate the requestor.
  *
  * @return the passivated requestor
  */
  public Object passivateRequestor();

 /**
  * Activate a passivated requestor.
  *
  * @param aRequestor
  */
  public void activateRequestor(Object aRequestor);

 /**
  * Close the requestor.
  */
  public void closeRequestor();
}
