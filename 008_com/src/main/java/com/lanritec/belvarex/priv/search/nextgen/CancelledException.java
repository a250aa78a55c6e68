package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
* An exception that is thrown when an operation was cancelled.
*
*/
public class CancelledException extends Exception
{

    /**
     * Checked exception, unlike the FTSException family, so callers must catch or declare it.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** serialVersionUID. */
    static final long serialVersionUID = -2548864731125361155L;

}
