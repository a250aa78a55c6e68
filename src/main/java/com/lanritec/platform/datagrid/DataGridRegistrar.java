/*
 * Two-step lifecycle contract: registerService reports success as a boolean, and shutdownService
 * stops the service.
 */
package com.lanritec.platform.datagrid;

import com.lanritec.belvarex.priv.LogHelper;

public interface DataGridRegistrar {

	static final LogHelper log = new LogHelper("DataGrid-Registrar");
	static final String VERSION = "$Id:$";

	boolean registerService();

	void shutdownService();
}
