/*
 * Bundles PRPulseMessage objects with the time the batch was made, so they travel as one
 * serializable PRMessage. Both constructors stamp the time. Equality and hashing use both the time
 * and the message collection, and toString formats the time with the shared static formatter.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class PRPulse<E extends Serializable> implements PRMessage<E>
{
  /**
   * The copyright message.
   **/
  public static final String    COPYRIGHT       = "Copyright (c) 2015  Pegasystems Inc.";
  /**
   * The version of the interface.
   **/
  public static final String    VERSION         = ModuleVersion.register("$Id: PRPulse.java 0 2019-10-10 14:59:53Z - $");

  private static final long     serialVersionUID     = -2944977589121411274L;

  /**
   * SimpleDateFormat is not thread-safe, and this instance is static and shared, so toString locks
   * it while formatting.
   */
  private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  
  private Date created;
  
  private Collection<PRPulseMessage> aPulseMessages =  new ArrayList<PRPulseMessage>();
  
  public PRPulse()
  {
    created = new Date();
  }
  
  /**
   * Keeps the given collection itself, so later changes by the caller show up in this pulse; null
   * is refused because equals, hashCode and toString use the collection without checks.
   */
  public PRPulse (Collection<PRPulseMessage> aPulseMessages)
  {
    if (aPulseMessages == null)
    {
      throw new IllegalArgumentException("null");
    }
    this.aPulseMessages = aPulseMessages;
    created = new Date();
  }
  
  public Date getCreatedDate()
  {
    // Hands out a copy, so callers cannot move this pulse's timestamp.
    return new Date(created.getTime());
  }
  
  /**
   * Returns the live collection, so adding to it changes later equals and hashCode results.
   */
  public Collection<PRPulseMessage> getPulseMessages()
  {
    return aPulseMessages;
  }
  
  @Override
  public boolean equals(Object aObject)
  {
    if (aObject == this)
      return true;
    if (aObject == null)
      return false;
    // Requires an exact class match, so a subclass instance never equals a PRPulse even with the
    // same fields.
    if (aObject.getClass() != this.getClass())
      return false;
    
    PRPulse<E> aPRPulse = (PRPulse<E>) aObject;
    return created.equals(aPRPulse.getCreatedDate())
        && aPulseMessages.equals(aPRPulse.getPulseMessages());
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int hashCode = 17;
    // With a start of 17 and prime 31, the result is 16337 + 31 * created hash + messages hash.
    hashCode = prime * hashCode + created.hashCode();
    hashCode = prime * hashCode + aPulseMessages.hashCode();
    return hashCode;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[createDate:");
    synchronized (df)
    {
      sb.append(df.format(created));
    }
    sb.append(", [");
    int i = 0;
    for (PRPulseMessage pulseMessage : aPulseMessages)
    {
      sb.append(pulseMessage.toString());
      if (i < aPulseMessages.size() -1)
      {
        sb.append(", ");
      }
      i++;
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Returns the pulse itself as the payload, cast to E.
   */
  public E getMessageObject()
  {
    return (E) this;
  }
}
