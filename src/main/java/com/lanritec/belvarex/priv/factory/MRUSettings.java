package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Settings for a most-recently-used map: name, instance count limit, minimum purge age, message
 * level and debugging and alert switches. The second setter also takes a drain target size and
 * drain prune age, and the getters read each value back.
 */
public interface MRUSettings {
   public static final String VERSION = ModuleVersion.register("$Id: MRUSettings.java 0 2019-10-10 14:59:45Z - $");
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

   void setSettingsBase(String aName,
                        int aInstanceCountLimit,
                        int aMinimumPurgeAge,
                        int aMessageLevel,
                        Boolean aDebugging,
                        Boolean aGeneratingAlerts);

   void setSettingsBase(String aName,
   int aInstanceCountLimit,
   int aMinimumPurgeAge,
   int aDrainTargetSize,
   int aDrainPruneAge,
   int aMessageLevel,
   Boolean aDebugging,
   Boolean aGeneratingAlerts);
   
   int getInstanceCountLimit();
   int getMinimumPurgeAge();
   int getMessageLevel();
   boolean isDebugging();
   boolean isGeneratingAlerts();
   int getMDrainTargetSize();
   int getMDrainPruneAge();
}//MRUSettings
