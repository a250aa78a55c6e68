/*
 * An immutable, serializable record of who owns a push subscription, with every field set once in
 * the constructor. The four-argument constructor passes a null main requestor, which makes
 * isAssociateRequestorSubscription false. toString adds the main requestor only when one is set.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Who a push subscription belongs to: the requestor, the portal and thread it was made from and
 * the tenant. For an associate requestor the main requestor is kept too, because messages go to
 * the main requestor's push connection.
 */
public class Subscriber implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final String VERSION = ModuleVersion.register("$Id: Subscriber.java 0 2016-07-07 09:53:08Z - $");

  private final String mRequestorId;
  private final String mPortalName;
  private final String mThreadName;
  private final String mTenantId;
  private final String mMainRequestorId;

  public Subscriber(String aRequestorId, String aPortalName, String aThreadName, String aTenantId)
  {
    // Passes null as the main requestor, which marks an ordinary requestor's own subscription.
    this(aRequestorId, aPortalName, aThreadName, aTenantId, null);
  }

  public Subscriber(String aRequestorId, String aPortalName, String aThreadName, String aTenantId,
      String aMainRequestorId)
  {
    mRequestorId = aRequestorId;
    mPortalName = aPortalName;
    mThreadName = aThreadName;
    mTenantId = aTenantId;
    mMainRequestorId = aMainRequestorId;
  }

  public String getRequestorId()
  {
    return mRequestorId;
  }

  public String getPortalName()
  {
    return mPortalName;
  }

  public String getThreadName()
  {
    return mThreadName;
  }

  public String getTenantId()
  {
    return mTenantId;
  }

  public String getMainRequestorId()
  {
    return mMainRequestorId;
  }

  /**
   * True when the subscription was made by an associate requestor on behalf of a main requestor.
   */
  public boolean isAssociateRequestorSubscription()
  {
    // Any non-null id counts, even one equal to mRequestorId.
    return mMainRequestorId != null;
  }

  @Override
  public String toString()
  {
    // For example, requestor A on portal P and thread T of tenant X, with main requestor M, gives
    // "Subscriber[requestor=A, portal=P, thread=T, tenant=X, mainRequestor=M]"; without M the text
    // ends at "tenant=X]".
    return "Subscriber[requestor=" + mRequestorId + ", portal=" + mPortalName + ", thread="
        + mThreadName + ", tenant=" + mTenantId
        + (isAssociateRequestorSubscription() ? ", mainRequestor=" + mMainRequestorId : "") + "]";
  }
}
