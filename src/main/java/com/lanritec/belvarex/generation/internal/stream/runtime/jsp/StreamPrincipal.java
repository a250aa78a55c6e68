/*
 * Wraps a name, possibly null, as a serializable Principal whose equality and hash code depend
 * only on that name.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user principal of a non-interactive stream request: the operator's full name.
 */
final class StreamPrincipal implements Principal, Serializable
{
  static final String VERSION = ModuleVersion.register("$Id: StreamPrincipal.java $");

  private static final long serialVersionUID = 1L;

  private final String mName;

  StreamPrincipal(String aName)
  {
    mName = aName;
  }

  public String getName()
  {
    return mName;
  }

  @Override
  public boolean equals(Object aOther)
  {
    // Equal only to another StreamPrincipal with an equal name, and two null names count as equal.
    // hashCode agrees with this, using 0 for null.
    if (!(aOther instanceof StreamPrincipal)) return false;
    String other = ((StreamPrincipal) aOther).mName;
    return mName == null ? other == null : mName.equals(other);
  }

  @Override
  public int hashCode()
  {
    return mName == null ? 0 : mName.hashCode();
  }

  @Override
  public String toString()
  {
    // Example: a principal named A prints as StreamPrincipal[A], and one with a null name prints
    // as StreamPrincipal[null].
    return "StreamPrincipal[" + mName + "]";
  }
}
