/*
 * Builds the archival strategy for a requested archival type and passes each new strategy the data
 * provider, session provider, archiver settings, data broker and file utilities that are injected
 * into this provider. The provider keeps no other state, so each lookup returns an independent
 * strategy.
 */
package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.copier.internal.model.ArchivalType;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

public class ArchivalStrategyProvider
{

	private final static LogHelper oLog = new LogHelper(
			"datastoreexecutor.Archiver.CaseArchivalStrategy");

	private final static String VERSION = ModuleVersion.register("$Id:$");

	private PRDataProviderForModules dataProvider;
	private PRSessionProviderForModules sessionProvider;
	private ArchiverSettings archiverSettings;
	private DataBroker dataBroker;
	private FileUtils fileUtils;

	@Inject
	public ArchivalStrategyProvider(PRDataProviderForModules dataProvider,
			PRSessionProviderForModules sessionProvider,
			ArchiverSettings archiverSettings, DataBroker dataBroker,
			FileUtils fileUtils)
	{
		this.dataProvider = dataProvider;
		this.sessionProvider = sessionProvider;
		this.archiverSettings = archiverSettings;
		this.dataBroker = dataBroker;
		this.fileUtils = fileUtils;

	}

	/**
	 * Method retrieves archiver corresponding to the archival type
	 *
	 * @param archivalType
	 *            - Archival type
	 * @return Archiver corresponding to the archival type
	 */
	public ArchivalStrategy getArchivalStrategy(ArchivalType archivalType)
	{
		// CASE is the only supported type. Each call constructs a new CaseArchivalStrategy over
		// the same shared collaborators instead of reusing an earlier instance.
		if (ArchivalType.CASE == archivalType)
		{
			return new CaseArchivalStrategy(dataProvider, sessionProvider,
					archiverSettings, dataBroker, fileUtils);
		}
		else
		{
			// Any other value, including null, is logged as an error and the method returns null,
			// so callers must check the result before calling doArchive on it.
			oLog.error(String.format("Invalid archival strategy %s",
					archivalType));
			return null;
		}
	}

}
