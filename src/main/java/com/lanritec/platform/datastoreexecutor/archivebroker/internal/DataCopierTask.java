/*
 * Wraps one copy so the batch activity can run it: the constructor keeps the copier, the batch,
 * its number and the copy manager's semaphore, and runService calls doCopy once, then releases one
 * permit. The release sits in a finally block, so it happens whether the copy returns or throws.
 */
package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.belvarex.priv.logicaldatastore.archivebroker.DataBrokerService;
import com.lanritec.platform.datastoreexecutor.copier.DataCopier;

import java.util.concurrent.Semaphore;

/**
 * One copier task of the copy manager: run by the pzDataBrokerService batch activity, it copies
 * one archival batch and then gives back the requestor slot the copy manager took for it.
 */
public class DataCopierTask implements DataBrokerService {

    private static final String VERSION = ModuleVersion.register("$Id:DataCopierTask.java$");

    private static final LogHelper oLog = new LogHelper("datastoreexecutor.databroker.DataCopierTask");

    private final DataCopier copier;
    private final DataArchivalBatch archivalBatch;
    private final String batchNumber;
    /**
     * Shared with the copy manager and the other copier tasks; each runService call gives back
     * exactly one permit.
     */
    private final Semaphore requestorAvailable;

    public DataCopierTask(DataCopier copier, DataArchivalBatch archivalBatch, String batchNumber, Semaphore requestorAvailable) {
        this.copier = copier;
        this.archivalBatch = archivalBatch;
        this.batchNumber = batchNumber;
        this.requestorAvailable = requestorAvailable;
    }

    @Override
    public void runService() {
        try {
            oLog.debug(String.format("Copier task %s has started", batchNumber));
            copier.doCopy(archivalBatch, batchNumber);
            oLog.debug(String.format("Copier task %s has finished", batchNumber));
        } finally {
            // Without the finally, every copy that threw would keep its permit for good and lower
            // how many batches can be copied at once.
            requestorAvailable.release();
        }
    }
}
