/*
 * Data API automation entry point that yields no result: every call of execute throws
 * UnsupportedOperationException.
 */
package com.lanritec.platform.datamgmt.dataapi.automation;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * The data API automation that describes a data view: its fields and parameters, with the parameters given on the parameter page. Its
 * content, and the parameters it takes and returns, were not shipped.
 */
public class GetDataViewMetadataAutomation
{
    /**
     * Neither argument is read, so the exception comes whatever the API object and parameter page
     * hold.
     */
    public ParameterPage execute(PegaAPI oPegaApi, ParameterPage oPage)
    {
        throw new UnsupportedOperationException("GetDataViewMetadataAutomation.execute: not shipped");
    }
}
