/*
 * Implements IDataAPI by creating one automation object per call and passing the Pega API and
 * parameter page straight to its execute method. The result page is returned unchanged. Four
 * automations are built with new. The data view metadata automation comes from a Guice injector
 * built from MetadataModule, which is created when the class is initialised and shared by every
 * DataAPIImpl. Utility access is delegated to DataAPIUtilsImpl.getInstance(), and the class keeps
 * no per-instance state.
 */
package com.lanritec.platform.datamgmt.dataapi;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datamanagement.dataapi.IDataAPI;
import com.lanritec.platform.datamanagement.dataapi.util.IDataAPIUtils;
import com.lanritec.platform.datamgmt.dataapi.automation.GetDataAutomation;
import com.lanritec.platform.datamgmt.dataapi.automation.GetDataObjectsAutomation;
import com.lanritec.platform.datamgmt.dataapi.automation.GetDataViewMetadataAutomation;
import com.lanritec.platform.datamgmt.dataapi.automation.GetResultCountAutomation;
import com.lanritec.platform.datamgmt.dataapi.automation.SinglePageDataAutomation;
import com.lanritec.platform.datamgmt.dataapi.util.DataAPIUtilsImpl;
import com.lanritec.platform.datamgmt.internal.guice.MetadataModule;

/**
 * An implementation of data API that creates the automation object and executes it with the provided parameters.
 */
public class DataAPIImpl implements IDataAPI
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Shared injector used to create the data view metadata automation
    private final static Injector injector = Guice.createInjector(new MetadataModule());

    @Override
    public ParameterPage executeGetDataAutomation(PegaAPI oPegaApi, ParameterPage oPage)
    {
        // A fresh automation per call means no automation object is reused between requests.
        GetDataAutomation oAutomation = new GetDataAutomation();
        return oAutomation.execute(oPegaApi, oPage);
    }

    @Override
    public ParameterPage executeSinglePageDataAutomation(PegaAPI oPegaApi, ParameterPage oPage)
    {
        SinglePageDataAutomation oAutomation = new SinglePageDataAutomation();
        return oAutomation.execute(oPegaApi, oPage);
    }

    @Override
    public IDataAPIUtils getDataAPIUtils()
    {
        return DataAPIUtilsImpl.getInstance();
    }

    @SuppressWarnings ("deprecation")
    @Override
    public ParameterPage executeResultsCountAutomation(PegaAPI oPegaApi, ParameterPage oPage)
    {
        GetResultCountAutomation oAutomation = new GetResultCountAutomation();
        return oAutomation.execute(oPegaApi, oPage);
    }

    @Override
    public ParameterPage executeDataViewMetadataAutomation(PegaAPI oPegaApi, ParameterPage oPage)
    {
        // Taking this automation from the injector lets Guice supply its dependencies. Whether
        // each call gets a new instance depends on the bindings in MetadataModule.
        GetDataViewMetadataAutomation oAutomation = injector.getInstance(GetDataViewMetadataAutomation.class);
        return oAutomation.execute(oPegaApi, oPage);
    }

    @Override
    public ParameterPage executeGetDataObjectsAutomation(PegaAPI oPegaApi, ParameterPage oPage)
    {
        GetDataObjectsAutomation oAutomation = new GetDataObjectsAutomation();
        return oAutomation.execute(oPegaApi, oPage);
    }

}
