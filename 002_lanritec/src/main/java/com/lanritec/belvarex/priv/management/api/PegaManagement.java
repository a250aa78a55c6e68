/*
 * Management entry point that hands out a PegaRequestorManagement and exposes system information,
 * either as a ClipboardPage from two getters or as a String from SystemInfoToZip.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface PegaManagement {

    public static final String VERSION = ModuleVersion.register("$Id: PegaManagement.java 0 2019-10-10 14:59:46Z - $");

    public PegaRequestorManagement getPegaRequestorManagement();
    
    public ClipboardPage getSystemInfo();

    public ClipboardPage retrieveSystemInfo();

    public String SystemInfoToZip();
}
