/*
 * Data API automation entry point that yields no result: every call of execute throws
 * UnsupportedOperationException.
 */
package com.lanritec.platform.datamgmt.dataapi.automation;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * The data API automation that lists the data objects of the application, with the parameters given on the parameter page. Its
 * content, and the parameters it takes and returns, were not shipped.
 */
public class GetDataObjectsAutomation
{
    /**
     * Neither argument is read, so callers get the exception instead of a parameter page, whatever
     * they pass.
     */
    public ParameterPage execute(PegaAPI oPegaApi, ParameterPage oPage)
    {
        throw new UnsupportedOperationException("GetDataObjectsAutomation.execute: not shipped");
    }
}
