package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.DataFlowRunMessage;
import com.lanritec.dsm.dnode.impl.dataflow.model.TopRunsWithCount;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

public interface LogEventPersistence {
    String LOG_CLASS = "Log-Decision-DataFlow-Event";
    String RUN_ID = "pyRunID";
    /**
     * Column names for rows of LOG_CLASS; the comments note which DataFlowMessage field each one
     * comes from.
     */
    String SERVICE_INSTANCE = "pyServiceInstanceName"; //Node Instance
    String EVENT_TYPE = "pyEventType";         //following from DataFlowMessage
    String SENDER_ID = "pySenderID";           //following from DataFlowMessage
    String RECIPIENT_ID = "pyRecipientID";     //following from DataFlowMessage
    String TIMESTAMP = "pyEventTimeStamp";     //sorting ID
    String MILLIS = "pyEventMillis";           //following from DataFlowMessage
    String CONTENT = "pyContent";              //following from DataFlowMessage
    String GUID = "pyGUID";                    //PZGUID of node where event was received
    String INSERTION_KEY = "pzInsKey";             //Added by BelvaRex Engine

    /**
     * Upper bound, in days, for the retention interval passed to deleteOlderThan.
     */
    int MAX_DAYS_INTERVAL = 365;

    void deleteForRun(PublicAPI tools, String runId);

    void deleteAll(PublicAPI tools);

    /**
     * Removes events older than intervalInDays days.
     */
    void deleteOlderThan(PublicAPI tools, int intervalInDays);

    void saveRunEvent(PublicAPI tools, DataFlowRunMessage event);

    List<DataFlowMessage> getEvents(PublicAPI tools, String runId);

    long getRowCount(PublicAPI tools);

    List<TopRunsWithCount> getTopRunsWithMostEvents(PublicAPI tools, int resultCount);
}
