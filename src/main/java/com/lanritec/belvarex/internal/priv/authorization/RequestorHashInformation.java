package com.lanritec.belvarex.internal.priv.authorization;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the hash values per access group, together with the requestor ID,
 * the personal ruleset hash and the tenant hash of a requestor.
 */
public class RequestorHashInformation
   implements Serializable
{
   private static final String VERSION = "$Id: RequestorHashInformation.java 0 2024-03-15 20:51:47Z - $";   
   private static final long serialVersionUID = 836431138237736001L;
   
   /**
    * Number of supported hash values per high-level access group. This includes the
    * normal (1-3) and the application hash context.
    */
   public static final int NUMBER_OF_HASHLEVELS = 4;

   public static final int SCOPE_PERSONAL = 0;
   public static final int SCOPE_LOCALIZED = 1;
   public static final int SCOPE_PRODUCTION = 2;
   public static final int SCOPE_APPLICATION = 3;
   
   private String mRequestorID = null;
   private String mTenantIDHash = null;
   /**
    * One settings object is stored under both the access group key and its upper-case key, so
    * either spelling finds it; remove() takes out both.
    */
   private Map<String, AccessGroupSettings> mHashContexts = Collections.synchronizedMap(new HashMap<String, AccessGroupSettings>());
   private String mPersonalRuleSetHash = null;
   private final IReqHashInfoProblemCallback mCallback;
   private final boolean mUsedInWebTier;
   
   /**
    * Callback may be null, as in web-tier clones; callers check for null before calling it.
    */
   private RequestorHashInformation(IReqHashInfoProblemCallback aCallback, boolean aUsedInWebTier)
   {
      mCallback = aCallback;
      mUsedInWebTier = aUsedInWebTier;
   }
   
   public RequestorHashInformation(IReqHashInfoProblemCallback aCallback)
   {
      this(aCallback, false);
   }
   
   /** 
    * Produce a clone that is suitable for use in the web tier
    * @return A clone, partial information, no callbacks throwing exceptions
    */
   public RequestorHashInformation cloneForWebTier()
   {
      // The clone gets no callback and no tenant hash; the hash contexts are copied deeply so
      // later changes here do not reach it.
      RequestorHashInformation rhiClone = new RequestorHashInformation(null, true);
      rhiClone.mRequestorID = this.mRequestorID;
      rhiClone.mPersonalRuleSetHash = this.mPersonalRuleSetHash;

      // Populate the hash context list
      synchronized(mHashContexts)
      {
         Iterator<Map.Entry<String,AccessGroupSettings>> iterEntries = mHashContexts.entrySet().iterator();
         // Each map key is cloned on its own, so the shared entry for the two spellings becomes two
         // separate copies in the clone.
         while(iterEntries.hasNext())
         {
            Map.Entry<String,AccessGroupSettings> meAGSEntry = iterEntries.next();
            rhiClone.mHashContexts.put(meAGSEntry.getKey(), (AccessGroupSettings)meAGSEntry.getValue().clone() );
         }
      }
      return rhiClone;
   }
   
   /**
    * Retrieved given hash value
    * @param aAccessGroup name of the access group
    * @param aScope scope of the hash
    * @return NUll if access group with the given name isn't available
    */
   public String getHashValue( String aAccessGroup, int aScope)
   {
      String sRetVal = null;
      AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
      if ( agsEntry!=null )
      {
         synchronized(agsEntry)
         {
            // aScope must be 0 to 3 (the SCOPE constants) or the array access throws; an unset
            // scope returns null.
            if(agsEntry.mHashValues[aScope]!=null)
            {
               sRetVal = ((ContextHash)agsEntry.mHashValues[aScope]).getHash();
            }
         }
      }
      return sRetVal;
   }
   
   public String getPersonalRuleSetHash()
   {
      String sRetVal;
      synchronized(this)
      {
         sRetVal = mPersonalRuleSetHash;
      }
      return sRetVal;
   }
   
   public String getRequestorID()
   {
      String sRequestor;
      synchronized(this)
      {
         sRequestor = mRequestorID;
      }
      return sRequestor;
   }
   
   public void setRequestorID(String aRequestorID)
   {
      synchronized(this)
      {
         mRequestorID = aRequestorID;
      }
   }
   
   public String getTenantHash()
   {
      String sTenantHash;
      synchronized(this)
      {
         sTenantHash = mTenantIDHash;
      }
      return sTenantHash;
   }
   
   /**
    * Get if JavaScript should be shrinked for a given access group
    * @param aAccessGroup Name of the access group
    * @return true or false dependent on if we configure for JavaScript shrink for a given access group
    */
   public boolean getShrinkJavaScriptEnabled(String aAccessGroup)
   {
      AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
      if (agsEntry == null)
      {
         // Unlike the setter this getter never calls the callback; it only throws, listing the
         // known contexts.
         String hashContexts = mHashContexts.toString();
         String exceptionOutput =
                  String
                           .format(
                                    "Attempting to get javascript shrink settings for an unavailable access group %s, available contexts are: %s",
                                    aAccessGroup, hashContexts);
         throw new IllegalStateException(exceptionOutput);
      }

      synchronized (agsEntry)
      {
         return agsEntry.mShrinkJavaScriptEnabled;
      }
   }
   
   /**
    * Set if JavaScript should be shrinked.
    * @param aAccessGroup Access group to set this on
    * @param aShrinkJavaScriptEnabled New state
    */
   public void setShrinkJavaScriptEnabled(String aAccessGroup, boolean aShrinkJavaScriptEnabled)
   {
      AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
      if (agsEntry == null)
      {
         // The callback is told before the exception is thrown; web-tier clones have none and just
         // throw.
         if (mCallback != null)
         {
            mCallback.onHashContextLookupFailure(this, aAccessGroup);
         }
         throw new IllegalStateException( "Attempting to set javascript shrink settings for an unavailable access group "
                           + aAccessGroup);
      }
      synchronized (agsEntry)
      {
         agsEntry.mShrinkJavaScriptEnabled = aShrinkJavaScriptEnabled;
      }
   }

   /**
    * Add given access group information to RHI. If any value is already set for the given
    * access group, the existing values will be updated.
    * @param aRequestorID ID of requestor, will be set for the complete RHI
    * @param aAccessGroupName Name of the access group
    * @param aAccessGroup Name of the access group
    * @param aAccessGroupUC Name of the access group
    * @param aPersonalHash Hash value for personal scope
    * @param aLocalizedHash Hash value for localized scope
    * @param aProductionHash Hash value for production scope
    * @param aApplicationHash Hash value for application scope
    * @param aPersonalRuleSetHash Value of the personal ruleset hash for the requestor
    * @param aApplicationPath Path to the application used in the given access group
    */
   public void setHashValues( String aRequestorID, String aAccessGroupName,
                              String aAccessGroup, String aAccessGroupUC,
                              ContextHash aPersonalHash, ContextHash aLocalizedHash, ContextHash aProductionHash, ContextHash aApplicationHash,
                              String aPersonalRuleSetHash, String aApplicationPath,
                              boolean aShrinkJavaScriptEnabled, String aTenantIDHash)
   {
      // The check then put is not atomic; two concurrent first calls for one group can each create
      // an entry, the last one winning.
      AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
      if( agsEntry==null )
      {
         agsEntry = new AccessGroupSettings(aAccessGroup, aAccessGroupUC);
         mHashContexts.put(aAccessGroup, agsEntry);
         // Registers the same object under the upper-case key; if both names are equal this is one
         // map entry.
         mHashContexts.put(aAccessGroupUC, agsEntry);
      }
      synchronized(agsEntry)
      {
         agsEntry.mHashValues[SCOPE_PERSONAL] = aPersonalHash;
         agsEntry.mHashValues[SCOPE_LOCALIZED] = aLocalizedHash;
         agsEntry.mHashValues[SCOPE_PRODUCTION] = aProductionHash;
         agsEntry.mHashValues[SCOPE_APPLICATION] = aApplicationHash;
         agsEntry.mApplicationPath = aApplicationPath;
         agsEntry.mShrinkJavaScriptEnabled = aShrinkJavaScriptEnabled;
      }
      // Requestor-wide values are overwritten on every call, so the last access group set decides
      // them.
      synchronized(this)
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
         throw new IllegalStateException(
                  "Attempting to get application path for an unavailable access group "
                           + aAccessGroup);
      }
      synchronized(agsEntry)
      {
         return agsEntry.mApplicationPath;
      }
   }
   
   /**
    * returns true if *any* access group with this name is in the RHI
    */
   public boolean isAccessGroupAvailable(String aAccessGroup)
   {
      // Matches either spelling the group was stored under.
      AccessGroupSettings agsEntry = mHashContexts.get(aAccessGroup);
      return agsEntry!=null;
   }
   
   /**
    * Remove given access group.
    * NOTE: The information of the requestor and personal ruleset will be kept, even if no access groups
    * are left in this RHI object.
    * @param aAccessGroup 
    */
   public void remove(String aAccessGroup)
   {
      // Get rid of the main one first
      AccessGroupSettings item = mHashContexts.remove(aAccessGroup);
      
      // be carefull to do some consistency checking now, if we still have 
      // a reference to that settings object, the user deleted by name.
      // otherwise we used the deleted case and need to check if we still
      // have another reference to the same settings (upper- and lowercase)        
      if( item!=null )
      {
         // Whichever spelling was passed was removed above; this drops the other key that points
         // to the same object.
         if( item.mAccessGroupHash!=null && !aAccessGroup.equals( item.mAccessGroupHash) )
         {
            mHashContexts.remove(item.mAccessGroupHash);
         }
         if( item.mAccessGroupHashUC!=null && !aAccessGroup.equals(item.mAccessGroupHashUC) )
         {
            mHashContexts.remove(item.mAccessGroupHashUC);
         }
      }
   }
   
   /**
    * Clear all values for all hash contexts, the requestor ID and the personal ruleset hash.
    */
   public synchronized void clear()
   {
      // The tenant hash is not reset here and survives clear().
      mHashContexts.clear();
      mRequestorID = null;
      mPersonalRuleSetHash = null;
   }
   
   /**
    * Textual output of the object
    */
   @Override
   public String toString()
   {
      StringBuilder sbContent = new StringBuilder();
      sbContent.append("RHI for ").append(mRequestorID).append(" with pers. rule hash ").append(mPersonalRuleSetHash).append("\n");
      
      // The map is locked while its values are iterated; an entry shared by two keys is printed
      // twice.
      synchronized(mHashContexts)
      {
         for( AccessGroupSettings agsEntry : mHashContexts.values() )
         {
            sbContent.append(agsEntry.toString()).append("\n");
         }
      }
      return sbContent.toString();
   }
   
   /**
    * Class holding the hash information for a single access group
    *
    */
   static class AccessGroupSettings
      implements Serializable
   {
      private static final long serialVersionUID = 1276865465237097124L;
      
      String mAccessGroupHash;
      String mAccessGroupHashUC;
      /**
       * Indexed by the SCOPE constants; slots stay null until set.
       */
      Object[] mHashValues = new Object[NUMBER_OF_HASHLEVELS];
      String mApplicationPath;
      boolean mShrinkJavaScriptEnabled;
      
      public AccessGroupSettings(String aAccessGroupHash, String aAccessGroupHashUC)
      {
         mAccessGroupHash = aAccessGroupHash;
         mAccessGroupHashUC = aAccessGroupHashUC;
      }

      @Override
      public String toString()
      {
         StringBuilder sbOutput = new StringBuilder();
         sbOutput.append("AGS [ Hash = ").append(mAccessGroupHash)
               .append(", HashUC = ").append(mAccessGroupHashUC)
               .append(", Path = ").append(mApplicationPath)
               .append(", ShrinkJS = ").append(mShrinkJavaScriptEnabled)
               .append(" ]\n");
         
         sbOutput.append("\tHashLevel Personal: ").append(mHashValues[RequestorHashInformation.SCOPE_PERSONAL]).append("\n");
         sbOutput.append("\tHashLevel Localized: ").append(mHashValues[RequestorHashInformation.SCOPE_LOCALIZED]).append("\n");
         sbOutput.append("\tHashLevel Production: ").append(mHashValues[RequestorHashInformation.SCOPE_PRODUCTION]).append("\n");
         sbOutput.append("\tHashLevel Application: ").append(mHashValues[RequestorHashInformation.SCOPE_APPLICATION]).append("\n");
         sbOutput.append("]\n");
         
         return sbOutput.toString();
      }
      
      /**
       * Copy of the settings, with a new ContextHash for each hash value that is set.
       */
      @Override
      public Object clone()
      {
         AccessGroupSettings agsRetVal = new AccessGroupSettings(mAccessGroupHash, mAccessGroupHashUC);
         agsRetVal.mApplicationPath = mApplicationPath;
         agsRetVal.mShrinkJavaScriptEnabled = mShrinkJavaScriptEnabled;

         // Each set hash is copied into a new ContextHash, so later setHash calls on the source do
         // not change the clone.
         for(int i = 0; i<mHashValues.length; i++)
         {
            if(mHashValues[i]!=null)
            {
               ContextHash chClone = new ContextHash();
               chClone.setHash( ((ContextHash)mHashValues[i]).getHash() );
               agsRetVal.mHashValues[i]=chClone;
            }
         }
         
         return agsRetVal;
      }
   }
}
