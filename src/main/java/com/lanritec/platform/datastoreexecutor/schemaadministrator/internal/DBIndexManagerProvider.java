/*
 * Chooses an index manager from a numeric database type and passes it this provider's injected
 * collaborators. Only type 6 gets a manager, and a new one is built on every call. Any other type
 * returns null, which callers read as an unsupported operation.
 */
package com.lanritec.platform.datastoreexecutor.schemaadministrator.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastoreexecutor.internal.PageUtils;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

public class DBIndexManagerProvider 
{
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

	private static final LogHelper oLog = new LogHelper(DBIndexManagerProvider.class);
	
	private final PageUtils pageUtils;
	
	private final PRDataProviderForModules dataProvider;
	
	private final DataBroker dataBroker;

	/**
	 * Guice supplies all three collaborators. They are kept only so they can be passed to each
	 * PgDBIndexManager this provider creates.
	 */
	@Inject
	public DBIndexManagerProvider(final PageUtils pageUtils, 
			final PRDataProviderForModules dataProvider,
			final DataBroker dataBroker) 
	{
		this.pageUtils = pageUtils;
		this.dataProvider = dataProvider;
		this.dataBroker = dataBroker;
	}
	
	public GenericIndexManager getDBIndexManager(final int dbType)
	{
		// Only the database type handled by PgDBIndexManager is supported
		if(dbType == 6) 
		{
			oLog.info("Returning the instance of PgDBIndexManager");
			return new PgDBIndexManager(dataProvider, pageUtils, dataBroker);
		} 
		
		return null;
		
	}
}
