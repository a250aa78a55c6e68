/*
 * Holds the next authentication timeout in an AtomicLong that reads -1 until updateNextTimeout is
 * first called. Equality and hashing both derive from that one value.
 */
package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.authentication.AuthenticationTimeoutHandler;

import java.util.concurrent.atomic.AtomicLong;

public class AuthenticationTimeoutHandlerImpl implements AuthenticationTimeoutHandler
{
  private static final String VERSION = ModuleVersion.register("$Id: $");
  
  private static final long serialVersionUID = 837928157750462556L;
  
  private final AtomicLong mNextTimeout = new AtomicLong(-1);
  
  @Override
  public void updateNextTimeout(long timeInMills)
  {
    mNextTimeout.set(timeInMills);
  }
  
  @Override
  public long getNextTimeout()
  {
    return mNextTimeout.get();
  }
  
  @Override
  public int hashCode()
  {
    // The long is narrowed to its low 32 bits, so equal timeouts always hash equally; the initial
    // -1 hashes to -1.
    return (int)mNextTimeout.longValue();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if(this == obj)
    {
      return true;
    }
    
    if(obj == null)
    {
      return false;
    }
    
    if(getClass() != obj.getClass())
    {
      return false;
    }
    
    // The getClass check makes the cast safe, and two handlers are equal exactly when their stored
    // timeouts match.
    return mNextTimeout.get() == ((AuthenticationTimeoutHandler) obj).getNextTimeout();
  }
}
