/*
 * Turns a collection of files into a PhasedDLScanResult, and reports failures as InstallException.
 */
package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.updatemanager.InstallException;
import com.lanritec.belvarex.pub.util.PRFile;

import java.util.Collection;

public interface PhasedDLScanner {
	
    public static final String VERSION =
            "$Id: $";
    
    public PhasedDLScanResult getScanResult(Collection<PRFile> files) throws InstallException;    
}
