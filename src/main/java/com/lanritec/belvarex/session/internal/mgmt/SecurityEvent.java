/*
 * A write-only bean: callers set just the fields an event needs, and any left unset stay null and
 * are omitted from the JSON.
 */
package com.lanritec.belvarex.session.internal.mgmt;

/**
 * One entry of the security event log: what happened (category, type, outcome, message) and who
 * and where (tenant, operator, node, remote address, application, requestor identity).
 * SecurityEventLogger writes its non-null fields as JSON by field name and reads them back by
 * reflection, so every field is a String and the class has no static field.
 */
public class SecurityEvent
{
  /**
   * Field names are the JSON keys, so renaming a field changes what the logger writes and what it
   * can read back. A field of another type breaks the read-back.
   */
  private String eventCategory;
  private String eventType;
  private String outcome;
  private String message;
  private String tenantID;
  private String operatorID;
  private String nodeID;
  private String ipAddress;
  private String appName;
  private String requestorIdentity;

  public void setEventCategory(String aEventCategory)
  {
    eventCategory = aEventCategory;
  }

  public void setEventType(String aEventType)
  {
    eventType = aEventType;
  }

  public void setOutcome(String aOutcome)
  {
    outcome = aOutcome;
  }

  public void setMessage(String aMessage)
  {
    message = aMessage;
  }

  public void setTenantID(String aTenantID)
  {
    tenantID = aTenantID;
  }

  public void setOperatorID(String aOperatorID)
  {
    operatorID = aOperatorID;
  }

  public void setNodeID(String aNodeID)
  {
    nodeID = aNodeID;
  }

  public void setIpAddress(String aIpAddress)
  {
    ipAddress = aIpAddress;
  }

  public void setAppName(String aAppName)
  {
    appName = aAppName;
  }

  public void setRequestorIdentity(String aRequestorIdentity)
  {
    requestorIdentity = aRequestorIdentity;
  }
}
