/*
 * A plain serializable bean of two strings. Its fields are protected, so a protocol subclass can
 * reach them directly and add fields of its own.
 */
package com.lanritec.belvarex.integration.engine.internal.services.monitor.model;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * What the monitoring of a service call records of its request and response, whatever the
 * protocol: the request payload and when the request came in; a protocol adds its own parts.
 */
public class ServiceRequestResponseData implements Serializable
{
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected String requestPayload;
  /**
   * Kept as a String in whatever format the stamp was written; no parsing or conversion happens
   * here.
   */
  protected String receivedTimestamp;

  public String getRequestPayload()
  {
    return requestPayload;
  }

  public void setRequestPayload(String aRequestPayload)
  {
    requestPayload = aRequestPayload;
  }

  /**
   * When the request came in, as the service servlet stamped it.
   */
  public String getReceivedTimestamp()
  {
    return receivedTimestamp;
  }

  public void setReceivedTimestamp(String aReceivedTimestamp)
  {
    receivedTimestamp = aReceivedTimestamp;
  }
}
