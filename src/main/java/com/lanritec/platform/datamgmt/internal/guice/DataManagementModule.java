/*
 * Wires the data-management services for Guice. configure maps IDataAPI to DataAPIImpl,
 * DocumentAPI to DocumentAPIImpl and DataManager to DataManagerImpl, whose injected constructor
 * then receives instances created from the first two bindings in place of concrete types.
 */
package com.lanritec.platform.datamgmt.internal.guice;

import com.google.inject.AbstractModule;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamanagement.dataapi.IDataAPI;
import com.lanritec.platform.datamgmt.DataManager;
import com.lanritec.platform.datamgmt.dataapi.DataAPIImpl;
import com.lanritec.platform.datamgmt.document.DocumentAPI;
import com.lanritec.platform.datamgmt.document.internal.DocumentAPIImpl;
import com.lanritec.platform.datamgmt.internal.DataManagerImpl;

public class DataManagementModule extends AbstractModule {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        bind(IDataAPI.class).to(DataAPIImpl.class);
        bind(DocumentAPI.class).to(DocumentAPIImpl.class);

        bind(DataManager.class).to(DataManagerImpl.class);
    }
}
