/*
 * Declares the one hook a synchronization packager provides, packageData, which takes an
 * IDataSyncContext, and registers the module version string.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;

public interface IPackager {

	static final String VERSION = ModuleVersion.register("$Id:$");
    static final String COPYRIGHT = "Copyright (c) 2017  Example Corp.";
    
	public void packageData(IDataSyncContext dataSyncContext);
}
