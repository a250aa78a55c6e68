package com.lanritec.belvarex.internal.priv.authorization;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class holds the hash related information for a requestor, kept per access group.
 *
 */
public class RequestorHashInformation implements Serializable
{
  private static final String VERSION = "$Id: RequestorHashInformation.java 193303 2016-05-17 13:48:25Z LauraBrooks $"; //$NON-NLS-1$

  private static final long serialVersionUID = 836431138237736001L;

  /* the number of hash levels */
  public static final int NUMBER_OF_HASHLEVELS = 4;

  /* hash level scopes, used as indexes into the hash value arrays */
  public static final int SCOPE_PERSONAL = 0;

  public static final int SCOPE_LOCALIZED = 1;

  public static final int SCOPE_PRODUCTION = 2;

  public static final int SCOPE_APPLICATION = 3;

  /* requestor ID */
  private String mRequestorID = null;

  private String mTenantIDHash = null;

  /* maps access group name -> settings for that access group */
  private Map<String, AccessGroupSettings> mHashContexts = Collections.synchronizedMap(new HashMap<>());

  private String mPersonalRuleSetHash = null;

  private final IReqHashInfoProblemCallback mCallback;

  private final boolean mUsedInWebTier;

  private RequestorHashInformation(IReqHashInfoProblemCallback aCallback, boolean aUsedInWebTier)
  {
    mCallback = aCallback;
    mUsedInWebTier = aUsedInWebTier;
  }

  public RequestorHashInformation(IReqHashInfoProblemCallback aCallback)
  {
    this(aCallback, false);
  }

  /*
   * Clones this instance of RequestorHashInformation for usage on the Web Tier. The clone has no problem callback,
   * so ACG lookup failures are not reported through IReqHashInfoProblemCallback.
   */
  public RequestorHashInformation cloneForWebTier()
  {
    // Web-tier clone: it has no callback, and its tenant hash stays null because it is not copied.
    RequestorHashInformation rhiClone = new RequestorHashInformation(null, true);
    rhiClone.mRequestorID = this.mRequestorID;
    rhiClone.mPersonalRuleSetHash = this.mPersonalRuleSetHash;

    // now clone the elements of mHashContexts (i.e. the AGS objects)
    Iterator<Map.Entry<String, AccessGroupSettings>> iterEntries = this.mHashContexts.entrySet().iterator();
    while (iterEntries.hasNext())
    {
      Map.Entry<String, AccessGroupSettings> meAGSEntry = iterEntries.next();
      // Deep copy, so updates to the clone's hash values never reach this instance; an entry
      // stored under two keys turns into two separate copies.
      rhiClone.mHashContexts.put(meAGSEntry.getKey(), (AccessGroupSettings) meAGSEntry.getValue().clone());
    }

    return rhiClone;
  }

  /*
   * Retrieves a specific hash value for the specified access group name and level [0..n]
   */
  public String getHashValue(String aAccessGroup, int aScope)
  {
    AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
    if (agsEntry == null)
    {
      return null;
    }

    String s;

    synchronized (agsEntry)
    {
      // aScope must be 0 to 3 (NUMBER_OF_HASHLEVELS); any other value throws
      // ArrayIndexOutOfBoundsException. An unknown access group returns null instead of throwing.
      s = (agsEntry.mHashValues[aScope] != null) ? ((ContextHash) agsEntry.mHashValues[aScope]).getHash() : null;
    }

    return s;
  }

  public String getPersonalRuleSetHash()
  {
    synchronized (this)
    {
      return mPersonalRuleSetHash;
    }
  }

  public String getRequestorID()
  {
    synchronized (this)
    {
      return mRequestorID;
    }
  }

  public void setRequestorID(String aRequestorID)
  {
    synchronized (this)
    {
      mRequestorID = aRequestorID;
    }
  }

  public String getTenantHash()
  {
    synchronized (this)
    {
      return mTenantIDHash;
    }
  }

  /*
   * Returns whether JavaScript content is served minified for the given access group.
   */
  public boolean getShrinkJavaScriptEnabled(String aAccessGroup)
  {
    // Unlike getHashValue, a missing access group throws here and the callback is not notified.
    AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
    if (agsEntry == null)
    {
      String hashContexts = mHashContexts.toString();
      String
          exceptionOutput =
          String
              .format("Attempting to get javascript shrink settings for an unavailable access group %s, available contexts are: %s", //$NON-NLS-1$
                  aAccessGroup, hashContexts);
      throw new IllegalStateException(exceptionOutput);
    }

    boolean mShrinkJavaScriptEnabled;
    synchronized (agsEntry)
    {
      mShrinkJavaScriptEnabled = agsEntry.mShrinkJavaScriptEnabled;
    }

    return mShrinkJavaScriptEnabled;
  }

  /*
   * Sets whether to serve JavaScript content as minified files
   */
  public void setShrinkJavaScriptEnabled(String aAccessGroup, boolean aShrinkJavaScriptEnabled)
  {
    AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
    if (agsEntry == null)
    {
      // The callback is notified before the throw; on a web-tier clone mCallback is null, so this
      // step is skipped.
      if (mCallback != null)
      {
        mCallback.onHashContextLookupFailure(this, aAccessGroup);
      }
      throw new IllegalStateException(
          "Attempting to set javascript shrink settings for an unavailable access group " + aAccessGroup);
    }

    synchronized (agsEntry)
    {
      agsEntry.mShrinkJavaScriptEnabled = aShrinkJavaScriptEnabled;
    }
  }

  public void setHashValues(String aRequestorID, String aAccessGroupName, String aAccessGroup, String aAccessGroupUC,
      ContextHash aPersonalHash, ContextHash aLocalizedHash, ContextHash aProductionHash, ContextHash aApplicationHash,
      String aPersonalRuleSetHash, String aApplicationPath, boolean aShrinkJavaScriptEnabled, String aTenantIDHash)
  {

    // The get and the put are not atomic, so two threads setting the same new group can create
    // separate entries and the last put wins.
    AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
    if (agsEntry == null)
    {
      agsEntry = new AccessGroupSettings(aAccessGroup, aAccessGroupUC);
      mHashContexts.put(aAccessGroup, agsEntry);
      // Registering the upper-case key as well lets lookups succeed under either form of the name.
      mHashContexts.put(aAccessGroupUC, agsEntry);
    }

    // All four scopes are replaced under the entry lock, so readers never see a mix of old and new
    // values.
    synchronized (agsEntry)
    {
      agsEntry.mHashValues[SCOPE_PERSONAL] = aPersonalHash;
      agsEntry.mHashValues[SCOPE_LOCALIZED] = aLocalizedHash;
      agsEntry.mHashValues[SCOPE_PRODUCTION] = aProductionHash;
      agsEntry.mHashValues[SCOPE_APPLICATION] = aApplicationHash;
      agsEntry.mApplicationPath = aApplicationPath;
      agsEntry.mShrinkJavaScriptEnabled = aShrinkJavaScriptEnabled;
    }

    // Requestor-level fields are locked on this, separately from the per-group lock.
    synchronized (this)
    {
      mRequestorID = aRequestorID;
      mPersonalRuleSetHash = aPersonalRuleSetHash;
      mTenantIDHash = aTenantIDHash;
    }

  }

  public String getApplicationPath(String aAccessGroup)
  {
    AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
    if (agsEntry == null)
    {
      throw new IllegalStateException("Attempting to get application path for an unavailable access group " //$NON-NLS-1$
          + aAccessGroup);
    }

    String mApplicationPath;
    synchronized (agsEntry)
    {
      mApplicationPath = agsEntry.mApplicationPath;
    }

    return mApplicationPath;
  }

  public boolean isAccessGroupAvailable(String aAccessGroup)
  {
    AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
    return (agsEntry != null);
  }

  /*
   * Removes a cached hash for a specified access group name.
   */
  public void remove(String aAccessGroup)
  {
    // Removing either key also removes the other key of the same entry, so no orphan alias
    // remains.
    AccessGroupSettings item = mHashContexts.remove(aAccessGroup);
    if (item != null)
    {
      // The equals check skips the key that was just removed; the second remove is harmless if
      // both names are equal.
      if ((item.mAccessGroupHash != null) && (!aAccessGroup.equals(item.mAccessGroupHash)))
      {
        mHashContexts.remove(item.mAccessGroupHash);
      }

      if ((item.mAccessGroupHashUC != null) && (!aAccessGroup.equals(item.mAccessGroupHashUC)))
      {
        mHashContexts.remove(item.mAccessGroupHashUC);
      }
    }

  }

  /*
   * Clears the hash contexts.
   */
  public synchronized void clear()
  {
    // mTenantIDHash is not reset here, so it outlives clear().
    mHashContexts.clear();
    mRequestorID = null;
    mPersonalRuleSetHash = null;
  }

  /*
   * For debugging & tracing purposes, returns a string representation of this instance.
   */
  @Override
  public String toString()
  {

    StringBuilder sbContent = new StringBuilder();
    sbContent.append("RHI for ").append(this.mRequestorID).append(" with pers. rule hash ") //$NON-NLS-1$ //$NON-NLS-2$
        .append(this.mPersonalRuleSetHash).append("\n"); //$NON-NLS-1$

    // Each entry stored under two keys is printed twice.
    for (AccessGroupSettings agsEntry : mHashContexts.values())
    {
      sbContent.append(agsEntry.toString()).append("\n"); //$NON-NLS-1$
    }

    return sbContent.toString();

  }

  /*
   * Class which holds all settings for a specific access group
   */
  static class AccessGroupSettings implements Serializable
  {
    private static final long serialVersionUID = 1276865465237097124L;

    /*
     * The two names for a specific access group
     */
    String mAccessGroupHash;

    String mAccessGroupHashUC;

    /*
     * The context hashes for this access group, indexed by scope
     */
    Object[] mHashValues = new Object[NUMBER_OF_HASHLEVELS];

    /*
     * The application path for this access group
     */
    String mApplicationPath;

    /*
     * The flag which indicates whether to use minified JavaScripts when serving the JavaScript content
     */
    boolean mShrinkJavaScriptEnabled;

    /*
     * Constructor
     */
    public AccessGroupSettings(String aAccessGroupHash, String aAccessGroupHashUC)
    {
      mAccessGroupHash = aAccessGroupHash;
      mAccessGroupHashUC = aAccessGroupHashUC;
    }

    /*
     * For debugging & tracing purposes, returns a string representation of this instance.
     */
    @Override
    public String toString()
    {
      StringBuilder sbOutput = new StringBuilder();
      sbOutput.append("AGS [ Hash = ").append(this.mAccessGroupHash).append(", HashUC = ") //$NON-NLS-1$ //$NON-NLS-2$
          .append(this.mAccessGroupHashUC).append(", Path = ") //$NON-NLS-1$
          .append(this.mApplicationPath).append(", ShrinkJS = ") //$NON-NLS-1$
          .append(this.mShrinkJavaScriptEnabled).append(" ]\n"); //$NON-NLS-1$
      sbOutput.append("\tHashLevel Personal: ").append(this.mHashValues[SCOPE_PERSONAL]).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
      sbOutput.append("\tHashLevel Localized: ").append(this.mHashValues[SCOPE_LOCALIZED]).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
      sbOutput.append("\tHashLevel Production: ").append(this.mHashValues[SCOPE_PRODUCTION]).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
      sbOutput.append("\tHashLevel Application: ").append(this.mHashValues[SCOPE_APPLICATION]).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
      sbOutput.append("]\n"); //$NON-NLS-1$

      return sbOutput.toString();
    }

    @Override
    public Object clone()
    {
      AccessGroupSettings agsRetVal = new AccessGroupSettings(this.mAccessGroupHash, this.mAccessGroupHashUC);
      agsRetVal.mApplicationPath = this.mApplicationPath;
      agsRetVal.mShrinkJavaScriptEnabled = this.mShrinkJavaScriptEnabled;

      for (int i = 0; i < this.mHashValues.length; i++)
      {
        if (this.mHashValues[i] != null)
        {
          // Copies the hash string into a new ContextHash, so the clone does not share mutable
          // holders with the original.
          ContextHash chClone = new ContextHash();
          chClone.setHash(((ContextHash) this.mHashValues[i]).getHash());
          agsRetVal.mHashValues[i] = chClone;
        }
      }

      return agsRetVal;
    }
  }
}
