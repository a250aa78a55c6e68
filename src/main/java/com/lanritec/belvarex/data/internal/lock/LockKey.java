/*
 * Map key pairing a lock name with an optional tenant id, so the same lock name is held separately
 * per tenant.
 */
package com.lanritec.belvarex.data.internal.lock;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

public class LockKey
  {
    
    private static final String VERSION = ModuleVersion.register("$Id: LockKey.java 128896 2015-03-20 18:36:03Z tbrown $"); 
          
    
    private String mLockKey;
    private String mTenantId;
    
    public LockKey(String aLockKey, String aTenantId) {
     mLockKey = aLockKey;
     mTenantId = aTenantId;
    }
    
    public LockKey(String aLockKey) {
      mLockKey = aLockKey;
      mTenantId = null;
     }
    
   
   public int hashCode()
   {
     
      // Hashes the joined text; a null tenant becomes the text null, so LockKey("A") and
      // LockKey("A", null) hash alike and also compare equal.
      return (mTenantId + "|" + mLockKey).hashCode();
   }
   
    
    public boolean equals(Object aKey)
    {
      if( aKey == null)
      {
        return false;
      }
      else
      {
        // Lock names are compared with compareTo, so the lock name must not be null; tenants use
        // Objects.equals, so two null tenants match.
        return (mLockKey.compareTo( ( (LockKey) aKey).getLockKey()) == 0)
          && Objects.equals(mTenantId, ( (LockKey) aKey).getTenantId());
      }
    }
    
    
    public String getLockKey(){
      
      return this.mLockKey;
    }
    
    public String getTenantId(){
      
      return this.mTenantId;
    }
     
    public String toString(){
      
      // The tenant part is left out when there is none.
      return "lock name:" + mLockKey + (mTenantId != null ? " tenant id:" + mTenantId : "");
      
    }
    
    
    
}
