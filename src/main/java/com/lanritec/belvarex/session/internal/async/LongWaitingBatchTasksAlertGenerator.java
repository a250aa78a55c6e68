package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.exec.external.timers.EnvironmentDiagnostics;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.session.external.async.IBatchRequestorTask;

import java.util.concurrent.BlockingQueue;

/**
 * The methods and attributes for this class provide the functionality to generate an alert
 * when the waiting time of the oldest IBRT in the queue is higher than a threshold.
 */
public class LongWaitingBatchTasksAlertGenerator {

    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

    static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(LongWaitingBatchTasksAlertGenerator.class);

    private long mIBRTPermissibleWaitTime;

    private BlockingQueue mIBRTQueue;

    private boolean mGenerateThreadDump;

    public LongWaitingBatchTasksAlertGenerator(BlockingQueue aIBRTQueue, long aIBRTPermissibleWaitTime, boolean aGenerateThreadDump){
        mIBRTQueue = aIBRTQueue;
        mIBRTPermissibleWaitTime = aIBRTPermissibleWaitTime;
        mGenerateThreadDump = aGenerateThreadDump;
    }

    /**
     * Checks if the time of the oldest IBRT in the queue exceeds the threshold.
     */
    public void checkAndRaiseAlert(){
        // Only the queue head is examined, so the check treats the head as the oldest task; an
        // empty queue raises no alert.
        IBatchRequestorTask oldestBrt = (IBatchRequestorTask)mIBRTQueue.peek();
        if(oldestBrt == null)
            return;

        //the time of the oldest batch requestor task has been recorded at the time of adding to the queue
        long timeNow = System.currentTimeMillis();
        long longestWaitingTime = timeNow - oldestBrt.getCreatedTimeMillis();

        // Alerts only when the wait strictly exceeds the threshold; both values are in
        // milliseconds. A task created 90000 ms ago against a 60000 ms limit raises an alert
        // reporting 90 seconds.
        if(longestWaitingTime > mIBRTPermissibleWaitTime){
            //alert
            generateLongWaitingBatchTasksAlert(mIBRTQueue.size(),longestWaitingTime);

            if(mGenerateThreadDump){
                try{
                    EnvironmentDiagnostics.requestThreadDump();
                }catch(Throwable t){
                    OutOfMemoryReporter.reportIfOutOfMemory(t);
                    oLog.error("Problem encountered while requesting thread dump.", t);
                }
            }
        }
    }

    void generateLongWaitingBatchTasksAlert(int aSize, long aLongestWaitingTime){
        if (oLog.isDebugEnabled()){
            oLog.debug("Long waiting background tasks detected. Number of waiting tasks: "+
                aSize + "; Waiting time of the oldest task : " + aLongestWaitingTime/1000 + " seconds");
        }

        // The wait time is shown in whole seconds, truncated; 1999 ms is reported as 1 second,
        // while the raw milliseconds and threshold are passed as alert values.
        oLog.alert("PEGA0104", "Long waiting background tasks detected. Number of waiting tasks: "+
            aSize + "; Waiting time of the oldest task : " + aLongestWaitingTime/1000 + " seconds",
            aLongestWaitingTime, mIBRTPermissibleWaitTime, null);
    }

    public void setIBRTPermissibleWaitTime(long aI){
        mIBRTPermissibleWaitTime = aI;
    }

    public void setGenerateThreadDump(boolean aGenerateThreadDump){
        mGenerateThreadDump = aGenerateThreadDump;
    }

}
