/*
 * Data API automation entry point that yields no result: every call of execute throws
 * UnsupportedOperationException.
 */
package com.lanritec.platform.datamgmt.dataapi.automation;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * The data API automation that counts the results a data view or report definition returns, with the parameters given on the parameter page. Its
 * content, and the parameters it takes and returns, were not shipped.
 */
public class GetResultCountAutomation
{
    /**
     * Neither argument is read; callers receive the exception, never a page with a count.
     */
    public ParameterPage execute(PegaAPI oPegaApi, ParameterPage oPage)
    {
        throw new UnsupportedOperationException("GetResultCountAutomation.execute: not shipped");
    }
}
