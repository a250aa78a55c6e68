package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * MostRecentlyUsedEntry defines public methods that may be implemented for a 'managed' entry.
 * This allows an entry to be targeted for removal for nearly any reason; ex: old age, invalidated.
 */
public interface MostRecentlyUsedEntry {
   public static final String VERSION = ModuleVersion.register("$Id: MostRecentlyUsedEntry.java 0 2019-10-10 14:59:45Z - $");
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

   /**
    * Touching an entry refreshes the access time that age-based pruning compares against.
    */
   void touch();
   long getAccessedTime();
   /**
    * Returns true when the entry should be removed whatever its age.
    */
   boolean dropEntry();
}//MostRecentlyUsedEntry
