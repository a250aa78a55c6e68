/*
 * Keeps the registrar passed in and calls its shutdownService when the task runs. exec calls it
 * without a check, so a null registrar fails at shutdown rather than at construction.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.DataGridRegistrar;

/**
 * Shutdown task that shuts down the data grid service.
 */
public class DataGridServiceShutdownTask implements ISerialShutdownTask {

	/** The version. */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final DataGridRegistrar dataGridRegistrar;

	public DataGridServiceShutdownTask(final DataGridRegistrar dataGridRegistrar) {

		this.dataGridRegistrar = dataGridRegistrar;
	}

	@Override
	public void exec() {
		dataGridRegistrar.shutdownService();
	}

}
