package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * A utility class for logging batch bundle deployment support status, progress, and final status.
 */
public abstract class AbstractDeploymentLog implements IMgmtLog {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Instance of LogHelper used to write log output.  This is a direct call to the com.lanritec.belvarex.priv.LogHelper.
      */
    private static final LogHelper oLog = new LogHelper(AbstractDeploymentLog.class);

    /**
     * Number of moved records between progress updates.
     */
    protected static final int DEFAULT_PROGRESS_FREQUENCY = 100;

    /** The constant indicating that the library compilation is bad. **/
    public static final String LIBRARY_COMPILATION_BAD = "bad";
    /** The constant indicating that the library compilation is good. **/
    public static final String LIBRARY_COMPILATION_GOOD = "good";

    /** The fraction complete, from 0 to 1. */
    protected double percentComplete = 0.0;

    /** Start time of processing in milliseconds.  This is reset using the setStartTime() method */
    protected long mStartTime = 0;

    /**
     * The moveProgress count at the time the progress was last calculated.
     */
    protected int recordsMovedWhenProgressLastCalculated = 0;

    /**
     * Logs the progress in the form:
     * Processed 14147 of 14227 (99.44%): 14073 committed, 72 skipped, 3 errors, 0:02 minutes remaining
     */
    @Override
    public void logPercentComplete() {
        logPercentCompleteWithPrefix("", false);
    }

    @Override
    public void logPercentComplete(String className) {
        logPercentCompleteWithPrefix(className + "-> ", false);
    }

    /**
     * The percentage and time left are refreshed here, but the moved-record baseline is not. So
     * logging never delays the next frequency-based update.
     */
    private void logPercentCompleteWithPrefix(String prefix, boolean withErrorCount) {
        calculateProgressWithoutUpdatingRecordsMoved();

        // Example:
        // > Processed 14147 of 14227 (99.44%): 14073 committed, 72 skipped, 3 errors, 0:02 minutes remaining
        logMessage(prefix
                + "Processed " + (getRecordsMovedCount() + getSkippedCount()) + " of " + getTotalRecordsCount()
                + " ("
                + getPercentageComplete() + "): "
                + getRecordsMovedCount() + " committed, " + getSkippedCount() + " skipped, "
                + getErrorCount() + " errors,"
                + " " + getTimeLeft() + " remaining");
    }

    /**
     * Calculates the percentage complete and time left.  This method must be called before logging the percentage complete.
     * This should be called after every granular step of the import to ensure that the %'s logged are always accurate.
     */
    protected void calculateProgress() {
        calculateProgressWithoutUpdatingRecordsMoved();
        // Records the baseline used by recordsMovedAboveFrequency.
        recordsMovedWhenProgressLastCalculated = getRecordsMovedCount();
    }

    /**
     * Calculates the progress. Does not update the number of units processed.
     */
    private void calculateProgressWithoutUpdatingRecordsMoved() {
        calculatePercentageComplete();
        calculateTimeRemaining();
    }

    /** Calculates the percent complete. This method must be called before logging the percentage complete.  The
     *  total count of units is monitored. */
    private void calculatePercentageComplete() {
        final int totalRecords = getTotalRecordsCount();
        // With zero total records the percentage is not recalculated, which avoids dividing by
        // zero.
        if (totalRecords > 0) {
            // Errors count as processed here, although the log line's "Processed" figure leaves
            // them out.
            final int processedCount = getRecordsMovedCount() + getSkippedCount() + getErrorCount();

            // Capped at 1 so the display never goes above 100%.
            if (processedCount > totalRecords) {
                percentComplete = 1;
                oLog.warn("Processed records has exceeded total records.  Percent complete is likely inaccurate.");
            } else {
                percentComplete = (double) processedCount / totalRecords;
            }

            setPercentageCompleteString();
        }
    }

    /**
     * Returns the percentage complete as a string, with 2 digit decimal precision
     *
     * @return percentage complete
     */
    protected String getPercentageCompleteAsString() {
        // Pattern "00.00" pads to two integer digits. For example, 0.0525 gives "05.25%".
        NumberFormat formatted = new DecimalFormat("00.00");
        return formatted.format(percentComplete * 100.0) + "%";
    }

    /**
     * Stores the formatted percentage complete.
     */
    protected abstract void setPercentageCompleteString();

    /** Calculates the time remaining in minutes and seconds */
    private void calculateTimeRemaining(){

        // Skipped until some progress exists. Otherwise the total estimate would divide by zero.
        if (percentComplete > 0){
            // calculate time left
            final long currentTime = System.currentTimeMillis();
            // This is integer division of milliseconds, so elapsed time is truncated to whole
            // seconds. For example, 1999 ms gives 1.
            final double elapsedSeconds = (currentTime - mStartTime) / 1000;
            // Extrapolates linearly. For example, 30 s elapsed at 0.25 complete gives an estimated
            // 120 s total and 90 s remaining.
            final double totalEstimatedSeconds = elapsedSeconds / percentComplete;
            final double secondsRemaining = totalEstimatedSeconds - elapsedSeconds;
            final int nMinutesLeft = (int) secondsRemaining / 60;
            final int nSecondsLeft = (int) secondsRemaining % 60;
            String strSeconds = Integer.toString(nSecondsLeft);
            if (strSeconds.length() > 2){
                strSeconds = strSeconds.substring(0, 2);
            }
            // The seconds are zero-padded only when minutes are shown. For example, 125 s gives
            // "2:05 minutes", while 5 s gives "5 seconds".
            if (strSeconds.length() == 1 && nMinutesLeft > 0){
                strSeconds = "0" + strSeconds;
            }

            String timeLeft = "";
            if (nMinutesLeft == 0){
                timeLeft = strSeconds + " seconds";
            } else {
                timeLeft = nMinutesLeft + ":" + strSeconds + " minutes";
            }

            setTimeLeft(timeLeft);

        }
    }

    /**
     * Determines if we've processed enough instances to perform an update of the progress.  The following are the criteria
     * (there must be at least one record in total):
     * <li> We've processed the last instance
     * <li> The total number of instances is at most the update frequency
     * <li> We've moved at least the update frequency since the last time the progress was calculated
     *
     * @return  true if we should log percent complete, false otherwise
     */
    protected boolean haveProcessedEnoughInstancesToPerformUpdate(){
        // A bundle with no records never triggers a progress update.
        if (noRecords()){
            return false;
        }
        // With at most DEFAULT_PROGRESS_FREQUENCY records in total, every call reports an update.
        return fewerRecordsThanFrequency() || recordsMovedAboveFrequency() || processedAllRecords();
    }

    /**
     * We're at the last record.
     *
     * @return whether we've processed all records
     */
    private boolean processedAllRecords() {
        return (getRecordsMovedCount() + getSkippedCount() + getErrorCount()) >= getTotalRecordsCount();
    }

    /**
     * We've moved at least the update frequency since the last time the progress was calculated.
     *
     * @return whether we've processed enough records since the last progress message
     */
    private boolean recordsMovedAboveFrequency() {
        // Only moved records count here. Skipped and errored records do not advance the interval.
        final int recordsProcessedSinceLastUpdate = getRecordsMovedCount() - recordsMovedWhenProgressLastCalculated;
        return recordsProcessedSinceLastUpdate >= DEFAULT_PROGRESS_FREQUENCY;
    }

    /**
     * The total number of records does not exceed the update frequency.
     *
     * @return whether the total number of records is at most the update frequency
     */
    private boolean fewerRecordsThanFrequency() {
        return getTotalRecordsCount() <= DEFAULT_PROGRESS_FREQUENCY;
    }

    /**
     * Returns true when importing a bundle when the unzipped contents do not contain any rule records.  For example when importing a zip containing only libraries.
     *
     * @return whether the total number of records is zero
     */
    private boolean noRecords() {
        return getTotalRecordsCount() == 0;
    }

    /**
     * Sets the time left, in the proper format to be viewed by the end user, e.g. "17:58 minutes".
     *
     * @param left  the time left formatted in a way to be displayed to the user
     *
     * */
    protected abstract void setTimeLeft(String left);

    /**
     * Sets the time left, given the number of seconds that remains.
     *
     * @param timeLeftInSeconds  the number of seconds remaining to complete the current task
     *
     * */
    @Override
    public final void setTimeLeftInSeconds(int timeLeftInSeconds) {
        // The seconds are not converted into minutes here.
        setTimeLeft(timeLeftInSeconds + " seconds");
    }

    @Override
    public void setStartTime() {
        mStartTime = System.currentTimeMillis();
    }

}
