package com.lanritec.platform.logicaldatastore;

import com.lanritec.platform.datastore.DataStoreRequest;

import java.util.Date;

/**
 * Provide information needed to get a request-specific connection
 */
public interface LogicalDataStoreRequest extends DataStoreRequest
{
    /**
     * Source control keyword; read by nothing shown here.
     */
    static final String VERSION = "$Id:$";

    /**
     * Returns database name to resolve LDS for the given database
     *
     * @return name of the LDS(DB)
     */
    public String getDbName();


    /**
     * Returns the requesters start time
     * 
     * @return the start time
     */
    public Date getRequestStartTime();
}
