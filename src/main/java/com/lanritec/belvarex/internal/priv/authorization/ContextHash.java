package com.lanritec.belvarex.internal.priv.authorization;

import java.io.Serializable;

/**
 * Simple wrapper to hold hash values used for the available contexts in
 * web tier caches.
 */
public class ContextHash implements Serializable
{
   private static final String VERSION = "$Id: ContextHash.java 0 2024-03-15 20:51:47Z - $";   
   private static final long      serialVersionUID = 3964009172463472542L;

   /**
    * Volatile so a hash set by one thread is seen by readers in other threads without locking.
    */
   private volatile String mHash;

   public ContextHash()
   {
   }

   public String getHash()
   {
      return mHash;
   }

   public void setHash(String aValue)
   {
      mHash = aValue;
   }

   @Override
   public String toString()
   {
      // Returns the raw hash, or null if none was ever set.
      return mHash;
   }
}
