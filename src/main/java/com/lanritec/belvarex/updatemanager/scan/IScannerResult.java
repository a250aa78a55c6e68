package com.lanritec.belvarex.updatemanager.scan;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Scanner result to which hot fix install information can be added.
 */

public interface IScannerResult extends ScannerResult 
{
    public static final String VERSION =
        ModuleVersion.register("$Id: IScannerResult.java 97051 2014-07-09 15:27:51Z DavisWalsh $");
    
	/**
	 * Add a hot fix to the result set
	 * @param hotFixInstallInfo HotFixInstallInfo object to add to result set
	 */
	public void addHotFixInstallInfo(HotFixInstallInfo hotFixInstallInfo);

}
