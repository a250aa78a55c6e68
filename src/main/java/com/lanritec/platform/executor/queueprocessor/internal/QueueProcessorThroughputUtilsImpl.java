/*
 * Collects per-queue-processor record counts from the partition table and keeps throughput history
 * in one Log-QueueProcessor-Metrics instance with purpose DEFAULT. updateThroughput sums
 * pxrecordsprocessed per pxworkid and keeps only work ids the registrar knows. If any remain, it
 * loads the stored instance, feeds the counts to QueueProcessorThroughput, and saves the rebuilt
 * page. Database failures on open and save are logged at debug level only and are not rethrown. A
 * failed partition query yields an empty map, so the stored history is left untouched.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorThroughputUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *
 * This impl class includes utils for - getting the throughput of Queue Processors from Data Base
 * **/
public class QueueProcessorThroughputUtilsImpl implements QueueProcessorThroughputUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper("QueueProcessorThroughput");
    private static final String DEFAULT = "DEFAULT";
    /**
     * The instance handle joins the class name and the purpose with a space. It matches the
     * pxObjClass and pyPurpose set on the page before saving.
     */
    public static final String LOG_QUEUEPROCESSOR_METRICS_DEFAULT = StringUtils.concat(1, "Log-QueueProcessor-Metrics", " ", DEFAULT);
    /**
     * Sums counts across all partitions of each work id. The quoted aliases become the result page
     * property names read through PX_WORK_ID and PX_RECORDS_PROCESSED.
     */
    static final String FETCH_ALLRECORDS_IN_PARTITION_TABLE = "select pxworkid as \"pxWorkID\" , sum(pxrecordsprocessed) as \"pxRecordsProcessed\" from {Class:Data-Decision-DDF-Run-Partition} group by pxworkid";
    /**
     * The prepared value is read from the page named qpDetailsPage, which is the name
     * getRecordsProcessedByQP gives the page it creates.
     */
    static final String FETCH_QPRECORD_IN_PARTITION_TABLE = "select sum(pxrecordsprocessed) as \"pxRecordsProcessed\" from {Class:Data-Decision-DDF-Run-Partition} where pxworkid={qpDetailsPage.pyPreparedValues(1)}";
    private static final String PX_RECORDS_PROCESSED = "pxRecordsProcessed";
	private static final String PX_WORK_ID = "pxWorkID";
	private QueueProcessorRegistrar qpRegistrar;
    
    @Inject
    public QueueProcessorThroughputUtilsImpl(QueueProcessorRegistrar qpRegistrar) {
		this.qpRegistrar = qpRegistrar;
	}

	/**
     * Method to update Queue Processors Throughput
     */
    @Override
    public void updateThroughput(PublicAPI tools) {
        // A null status is passed because no status property needs to be marked on failure here.
        HashMap<String, Integer> recordsProcessed = getRecordsProcessedByAllQPsTillNow(tools, null);
        // Skipping an empty result keeps the stored history from being rebuilt as empty. Otherwise
        // updateThroughput would drop every queue.
        if(!recordsProcessed.isEmpty())
        {
            QueueProcessorThroughput throughputMap = getExistingThroughputOfAllQPsFromDB(tools);
            throughputMap.updateThroughput(recordsProcessed);
            saveThroughtputToDB(throughputMap, tools);
        }
    }

    private void saveThroughtputToDB(QueueProcessorThroughput throughputMap, PublicAPI tools) {
        ClipboardPage newThroughputOfQPs =  tools.createPage("Log-QueueProcessor-Metrics", "");
        newThroughputOfQPs = throughputMap.toPage(newThroughputOfQPs);
        newThroughputOfQPs.putString("pyPurpose", DEFAULT);
        newThroughputOfQPs.putString("pxObjClass", "Log-QueueProcessor-Metrics");

        if(oLog.isDebugEnabled())
            oLog.debug("Saving throughput of queue processors");
        printPageDetails(newThroughputOfQPs);
        try{
            // A failed save is only logged at debug level. The stored instance keeps its previous
            // content, and the next pass rebuilds from it.
            tools.getDatabase().save(newThroughputOfQPs, false, false);
        }catch( DatabaseException dbEx){
            if(oLog.isDebugEnabled())
                oLog.debug("Failed to save throughput of queue processors to database", dbEx);
        }
    }

    private QueueProcessorThroughput getExistingThroughputOfAllQPsFromDB(PublicAPI aTools) {

        if(oLog.isDebugEnabled())
            oLog.debug("Opening throughput instance of queue processors");
        final String instanceHandle = LOG_QUEUEPROCESSOR_METRICS_DEFAULT;
        ClipboardPage qpMetricsPage = null;
        try {
            // If the open fails, the page stays null. QueueProcessorThroughput then starts empty
            // with timestamp -1, so the next save replaces the stored history with fresh entries.
            qpMetricsPage = aTools.getDatabase().open(instanceHandle, false);
        } catch (DatabaseException dbEx) {
            if(oLog.isDebugEnabled())
                oLog.debug(dbEx, "Failed to open instance : %s", instanceHandle);
        }
        printPageDetails(qpMetricsPage);
        return new QueueProcessorThroughput(qpMetricsPage);
    }

    @Override
    public HashMap<String, Integer> getRecordsProcessedByAllQPsTillNow(PublicAPI tools, ClipboardProperty status) {
        
    	HashMap<String, Integer> recordsProcessed = new HashMap<>();
        // On a failed query the optional status property is set to "Failure", and this method
        // returns an empty map.
        ClipboardPage partitionInfoList = getPartitionInformationFromDB(tools, status);

        if (partitionInfoList != null) {
            Iterator<ClipboardProperty> iter = partitionInfoList.getProperty("pxResults").iterator();
            while (iter.hasNext()) {
                ClipboardPage pageValue = iter.next().getPageValue();
                String qpName = pageValue.getString(PX_WORK_ID);
                // Work ids with no queue processor config in the registrar are left out, so other
                // data flow runs sharing the partition table are ignored.
                if(checkIfDFCreatedForQueue(qpName))
                {
                	int records = pageValue.getInteger(PX_RECORDS_PROCESSED);
                	recordsProcessed.put(qpName, records);
                }
            }
        }
        return recordsProcessed;
    }

    private boolean checkIfDFCreatedForQueue(String qpName) {
    	return (this.qpRegistrar.getQueueProcessorConfig(qpName))!= null ;
	}

	private ClipboardPage getPartitionInformationFromDB(PublicAPI tools, ClipboardProperty status) {
        Database db = tools.getDatabase();
        ClipboardPage partitionInfoList = tools.createPage("Code-Pega-List", "");
        partitionInfoList.getProperty("pyMaxRecords").setValue(0);
        try {
            db.executeRDB(FETCH_ALLRECORDS_IN_PARTITION_TABLE, partitionInfoList);
            return partitionInfoList;
        } catch (DatabaseException e) {
            // status is optional. Only callers that pass a property get the failure marked on it,
            // and the error is logged in either case.
            if(status!=null)
                status.setValue("Failure");
            oLog.error("Failed to retrieve partition information from database.", e);
            return null;
        }
    }

    /**
     * Returns -1 both when the query fails and when it returns no row. Callers cannot tell these
     * cases apart by the value alone.
     */
    public int getRecordsProcessedByQP(PublicAPI tools, String queueProcessorName) {
        Database db = tools.getDatabase();
        ClipboardPage partitionInfoList = tools.createPage("Code-Pega-List", "qpDetailsPage");
        partitionInfoList.getProperty("pyMaxRecords").setValue(0);
        // Fills the prepared value that FETCH_QPRECORD_IN_PARTITION_TABLE reads as
        // qpDetailsPage.pyPreparedValues(1).
        partitionInfoList.putString(".pyPreparedValues(1)", queueProcessorName);
        try {
            db.executeRDB(FETCH_QPRECORD_IN_PARTITION_TABLE, partitionInfoList);
            Iterator<ClipboardProperty> iter = partitionInfoList.getProperty("pxResults").iterator();
            if (iter.hasNext()) {
                ClipboardPage pageValue = iter.next().getPageValue();
                return pageValue.getInteger(PX_RECORDS_PROCESSED);

            }
        } catch (DatabaseException e) {
            oLog.error("Failed to retrieve partition information from database.", e);
            return -1;
        }
        return -1;
    }

    /**
     * Reads the stored throughput without changing or saving it.
     */
    QueueProcessorThroughput getThroughput(PublicAPI tools){
        return getExistingThroughputOfAllQPsFromDB(tools);
    }

    /**
     * Does nothing unless debug logging is on. A null page, as left by a failed open, is allowed.
     */
    void printPageDetails(ClipboardPage page)
    {
        if(oLog.isDebugEnabled())
        {
            if(page !=null){
                Iterator<ClipboardProperty> qpMetricsIter = page.getProperty("pzQPMetrics").iterator();
                while (qpMetricsIter.hasNext()) {
                    ClipboardProperty metric = qpMetricsIter.next();
                    ClipboardPage metricPage = metric.getPageValue();
                    oLog.debug("create date time "+metricPage.getDate("pxCreateDateTime"));
                    oLog.debug("max throughput attained "+metricPage.getInteger("pzThroughput"));

                    oLog.debug("snapshots begin **********");
                    ClipboardProperty  snapshots = metricPage.getIfPresent(QueueProcessorThroughput.PZ_SNAPSHOTS);
                    printSnapshots (snapshots !=null? (List<QueueProcessorThroughput.SnapshotOfQueueProcessor>) snapshots.getObjectValue() : new ArrayList<>());
                    oLog.debug("snapshots end **********");
                }
            }
        }
    }

    /**
     * Snapshots are numbered from 1 in list order, oldest first.
     */
    private void printSnapshots(List<QueueProcessorThroughput.SnapshotOfQueueProcessor> previousSnapshots) {
        int i =1;
        for(QueueProcessorThroughput.SnapshotOfQueueProcessor snapshot : previousSnapshots){
            oLog.debug("index "+ i);
            oLog.debug("update time "+ new Date(snapshot.getSnapshotTime()));
            oLog.debug("records processed "+ snapshot.getRecordsProcessed());
            i++;
        }
    }
}
