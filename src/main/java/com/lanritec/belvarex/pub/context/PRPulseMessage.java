/*
 * Carries one pulse notice: its type, instance key, source node, system, class, parameter text and
 * tenant, plus a creation time and two flags. Identity covers only type, key, class, parameters
 * and tenant, so equals and hashCode ignore the sender, system, time and flags. PRPulse
 * collections and PRCluster.broadcastSystemPulse carry these objects.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Date;

/**
* Presence pulse message, that is used to both propagate and store system state.
*/
public class PRPulseMessage implements Serializable
{
  /**
   * The copyright message.
   **/
  public static final String    COPYRIGHT       = "Copyright (c) 2014  Pegasystems Inc.";
  /**
   * The version of the interface.
   **/
  public static final String    VERSION         = ModuleVersion.register("$Id: PRPulseMessage.java 0 2019-10-10 14:59:53Z - $");
  
  /**
   * default id for this serializable object
   */
  private static final long serialVersionUID   = 6115788503067364639L;
  
  private String pzInsKey;

  private String pulseType;

  private String sourceNode;

  private String systemName;

  private String className;
  
  private String parameters;
  
  private Date createDate;
  
  private String tenantID;
  
  /**
   * Both flags stay false after construction; only their setters change them, and neither affects
   * equality.
   */
  private boolean performOnThisNode;
  
  private boolean performOnAllSystems;
  
  public PRPulseMessage(String aPulseType, String aPzInsKey, String aSourceNode, String aSystemName, String aClassName, String aParameters, String aTenantID)
  {
    this.pulseType  = aPulseType;
    this.pzInsKey = aPzInsKey;
    this.sourceNode = aSourceNode;
    this.systemName = aSystemName;
    this.className = aClassName;
    this.parameters = aParameters;
    // Stamped with the current time here; setCreateDate can replace it later.
    this.createDate = new Date();
    this.tenantID = aTenantID;
  }
  
  @Override
  public String toString()
  {
    // Prints createDate with Date's default toString, unlike PRPulse, which uses its formatter;
    // the two flags are left out.
    return "[createDate:" + createDate + ", pulseType:" +  pulseType + ", pzInsKey:" + pzInsKey + ", sourceNode:" + sourceNode + ", systemName:" + systemName + ", className:" + className + ", parameters:" + parameters + ", tenantID:" + tenantID + "]";
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashes the same five fields that equals compares, in a fixed order, counting null as 0; with
    // all five null the result is 31^5, i.e. 28629151.
    result = prime * result + ((className == null) ? 0 : className.hashCode());
    result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
    result = prime * result + ((pulseType == null) ? 0 : pulseType.hashCode());
    result = prime * result + ((pzInsKey == null) ? 0 : pzInsKey.hashCode());
    result = prime * result + ((tenantID == null) ? 0 : tenantID.hashCode());
    return result;
  }
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PRPulseMessage other = (PRPulseMessage) obj;
    // Each field check treats two nulls as a match and a null against a non-null as a mismatch
    // before calling String.equals.
    if (className == null)
    {
      if (other.className != null)
        return false;
    }
    else if (!className.equals(other.className))
      return false;
    if (parameters == null)
    {
      if (other.parameters != null)
        return false;
    }
    else if (!parameters.equals(other.parameters))
      return false;
    if (pulseType == null)
    {
      if (other.pulseType != null)
        return false;
    }
    else if (!pulseType.equals(other.pulseType))
      return false;
    if (pzInsKey == null)
    {
      if (other.pzInsKey != null)
        return false;
    }
    else if (!pzInsKey.equals(other.pzInsKey))
      return false;
    if (tenantID == null)
    {
      if (other.tenantID != null)
        return false;
    }
    else if (!tenantID.equals(other.tenantID))
      return false;
    return true;
  }
  public String getPzInsKey()
  {
    return pzInsKey;
  }
  /**
   * pzInsKey, pulseType, className, parameters and tenantID feed hashCode, so changing them on a
   * message already stored in a hash-based collection leaves it filed under its old hash.
   */
  public void setPzInsKey(String aPzInsKey)
  {
    this.pzInsKey = aPzInsKey;
  }
  public String getPulseType()
  {
    return pulseType;
  }
  public void setPulseType(String aPulseType)
  {
    this.pulseType = aPulseType;
  }
  public String getSourceNode()
  {
    return sourceNode;
  }
  /**
   * sourceNode and systemName are outside equals and hashCode, so changing them never affects
   * lookup.
   */
  public void setSourceNode(String aSourceNode)
  {
    this.sourceNode = aSourceNode;
  }
  public String getSystemName()
  {
    return systemName;
  }
  public void setSystemName(String aSystemName)
  {
    this.systemName = aSystemName;
  }
  public String getClassName()
  {
    return className;
  }
  public void setClassName(String aClassName)
  {
    this.className = aClassName;
  }
  public String getParameters()
  {
    return parameters;
  }
  public void setParameters(String aParameters)
  {
    this.parameters = aParameters;
  }
  public Date getCreateDate()
  {
    // Returns the stored Date object, not a copy, so a caller that changes it alters this
    // message's time.
    return createDate;
  }
  public void setCreateDate(Date aCreateDate)
  {
    this.createDate = aCreateDate;
  }
  public String getTenantID()
  {
    return tenantID;
  }
  public void setTenantID(String aTenantID)
  {
    this.tenantID = aTenantID;
  }
  public boolean isPerformOnThisNode()
  {
    return performOnThisNode;
  }
  public void setPerformOnThisNode(boolean aPerformOnThisNode)
  {
    this.performOnThisNode = aPerformOnThisNode;
  }
  public boolean isPerformOnAllSystems()
  {
    return performOnAllSystems;
  }
  public void setPerformOnAllSystems(boolean aPerformOnAllSystems)
  {
    this.performOnAllSystems = aPerformOnAllSystems;
  }
}
