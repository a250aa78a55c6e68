/*
 * Groups two enums of install states. Each constant carries the display text that getValue()
 * returns. The per-entry enum has three states, and HotFixInstallStatus adds a fourth,
 * PARTIALLYINSTALLED.
 */
package com.lanritec.belvarex.pub.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;

public class HotfixInstallStatus
{
    public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: HotfixInstallStatus.java 0 2019-10-10 14:59:56Z - $");
    
    public enum HotFixEntryInstallStatus {
        INSTALLED("Installed"),
        NOT_INSTALLED("Not Installed"),
        SUPERSEDED("Superseded");
        
        private String status;
        private HotFixEntryInstallStatus(String status){
            this.status=status;
        }
        /**
         * Returns the display text, which differs from name(). For example, NOT_INSTALLED gives
         * "Not Installed".
         */
        public String getValue(){
            return this.status;
        }
    }
    
    /**
     * Repeats the entry states plus PARTIALLYINSTALLED. The two enums are separate types, so
     * converting between them means matching by name() or getValue().
     */
    public enum HotFixInstallStatus {
        INSTALLED("Installed"),
        NOT_INSTALLED("Not Installed"),
        SUPERSEDED("Superseded"),
        PARTIALLYINSTALLED("Partially Installed");
        
        private String status;
        private HotFixInstallStatus(String status){
            this.status=status;
        }
        public String getValue(){
            return this.status;
        }
    }
}
