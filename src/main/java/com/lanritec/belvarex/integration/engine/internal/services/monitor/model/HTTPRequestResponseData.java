/*
 * Collects one HTTP call's monitoring data on top of ServiceRequestResponseData: the status code,
 * remote address, header maps, method, URL parts and separate request and response attachment
 * lists. Callers fill it through setters, the add methods append AttachmentInfo entries, and
 * toString dumps every field.
 */
package com.lanritec.belvarex.integration.engine.internal.services.monitor.model;

import org.apache.commons.lang.builder.ToStringBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Monitoring record for one HTTP service call: status, headers, URL parts and the attachments seen
 * on the request and the response.
 */
public class HTTPRequestResponseData extends ServiceRequestResponseData
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Stays 0 until setResponseStatusCode is called.
   */
  protected int responseStatusCode;
  protected String remoteIPAddress;
  /**
   * Raw Map, so nothing checks the key or value types of either header map.
   */
  protected Map requestHeaders;
  protected Map responseHeaders;
  protected String method;
  protected String url;
  protected String protocolVersion;
  /**
   * Kept as a single unparsed string.
   */
  protected String queryParams;
  /**
   * Both lists start empty, so the add methods work without any setter being called first.
   */
  protected List<AttachmentInfo> requestAttachments = new ArrayList<AttachmentInfo>();
  protected List<AttachmentInfo> responseAttachments = new ArrayList<AttachmentInfo>();

  /**
   * Same as setRequestAttachments; it replaces the request list and leaves response attachments
   * alone.
   */
  public void setAttachments(List<AttachmentInfo> attachments)
  {
    // Stores the caller's list as is, so a null here makes addRequestAttachmentInfo throw.
    this.requestAttachments = attachments;
  }

  /**
   * Same as getRequestAttachments.
   */
  public List<AttachmentInfo> getAttachments()
  {
    // Returns the live list, so changes the caller makes show up in this record.
    return requestAttachments;
  }

  public List<AttachmentInfo> getRequestAttachments()
  {
    return requestAttachments;
  }

  /**
   * Stores the caller's list reference, so later addRequestAttachmentInfo calls change that same
   * list.
   */
  public void setRequestAttachments(List<AttachmentInfo> requestAttachments)
  {
    this.requestAttachments = requestAttachments;
  }

  public List<AttachmentInfo> getResponseAttachments()
  {
    return responseAttachments;
  }

  /**
   * Stores the caller's list reference, so addResponseAttachmentInfo then appends to it.
   */
  public void setResponseAttachments(List<AttachmentInfo> responseAttachments)
  {
    this.responseAttachments = responseAttachments;
  }

  public void setQueryParams(String aQueryParams)
  {
    this.queryParams = aQueryParams;
  }

  public String getQueryParams()
  {
    return queryParams;
  }


  public int getResponseStatusCode()
  {
    return responseStatusCode;
  }

  public void setResponseStatusCode(int responseStatusCode)
  {
    this.responseStatusCode = responseStatusCode;
  }

  public String getRemoteIPAddress()
  {
    return remoteIPAddress;
  }

  public void setRemoteIPAddress(String remoteIPAddress)
  {
    this.remoteIPAddress = remoteIPAddress;
  }

  public Map getRequestHeaders()
  {
    return requestHeaders;
  }

  public void setRequestHeaders(Map requestHeaders)
  {
    this.requestHeaders = requestHeaders;
  }

  public Map getResponseHeaders()
  {
    return responseHeaders;
  }

  public void setResponseHeaders(Map responseHeaders)
  {
    this.responseHeaders = responseHeaders;
  }

  public String getMethod()
  {
    return method;
  }

  public void setMethod(String method)
  {
    this.method = method;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public String getProtocolVersion()
  {
    return protocolVersion;
  }

  public void setProtocolVersion(String protocolVersion)
  {
    this.protocolVersion = protocolVersion;
  }

  @Override
  public String toString()	
  {
    // Reflection picks up every field, including both header maps and both attachment lists.
    return ToStringBuilder.reflectionToString(this);
  }

  /**
   * Appends without checking for duplicates; for example, two calls with ("a.pdf",
   * "application/pdf", 1024) leave two equal entries.
   */
  public void addRequestAttachmentInfo(String attachName, String attachType, int size)
  {
    requestAttachments.add(new AttachmentInfo(attachName, attachType, size));
  }

  /**
   * Works like addRequestAttachmentInfo but on the response list, which setAttachments never
   * replaces.
   */
  public void addResponseAttachmentInfo(String attachName, String attachType, int size)
  {
    responseAttachments.add(new AttachmentInfo(attachName, attachType, size));
  }
}
