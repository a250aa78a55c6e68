/*
 * Holds the parameter page given to DatastoreQueryExecutor.getStatus, so an executor can report
 * availability from it. The page is stored and returned as given.
 */
package com.lanritec.platform.logicalqueryservice;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class QueryServiceInfo {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ParameterPage parameterPage;

    public QueryServiceInfo(ParameterPage parameterPage) {
        this.parameterPage = parameterPage;
    }

    public ParameterPage getParameterPage() {
        return parameterPage;
    }
}
