/*
 * Holds the string keys that response handlers use to read fields from parsed response pages,
 * along with file and folder names for the logs area, a timestamp pattern, and the job status
 * words a response can report. Every member is a compile-time constant, and the private
 * constructor prevents instances.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

public final class ResponseConstants {
    private static final String VERSION = "$Id: ResponseConstants.java 203464 2016-07-14 11:29:28Z AlexMorgan $";
    /**
     * RollbackOperationHandler.extractDetails reads the status code from this key and stores it as
     * the status of the result.
     */
    public static final String PY_STATUS_CODE = "pyStatusCode";
    public static final String PY_JOB_ID = "pyJobID";
    public static final String PY_STATUS_MESSAGE = "pyStatusMessage";
    /**
     * extractDetails lets a value under this key override the first message from the errors list.
     * XMLResponseAdapter writes a value here when XML parsing fails.
     */
    public static final String PY_ERROR_MESSAGE = "pyErrorMsg";
    public static final String PZ_ERROR_LIST = "pzErrorList";
    public static final String PZ_CLASS_NAME = "pzClassName";
    public static final String PZ_ERROR_MAP = "pzErrorMap";
    public static final String BLANK_STRING = "";
    public static final String PROPERTY_LIST="PropertyList";
    public static final String PAGE_LIST="PageList";
    public static final String REPEATINGTYPE="REPEATINGTYPE";
    public static final String JOB_IDS_TXT = "jobIds.txt";
    public static final String LOGS_FOLDER = "logs";
    /**
     * The pattern uses an abbreviated month name and no colons, so the formatted text contains
     * only letters, digits, hyphens and an underscore.
     */
    public static final String DIR_TIMESTAMP_FORMAT = "yyyy-MMM-dd_HH-mm-ss";
    /**
     * SystemStatus.toString uses this as the label of the job id field.
     */
    public static final String JOBID_PROPERTY = "jobID";
    public static final String OPERATION_NAME_PROPERTY = "operationName";
    public static final String HOTFIX_STATUS = "pyHotfixStatus";
    public static final String HOTFIX_ID = "pyHotfixID";
    public static final String HOTFIX_DESC = "pyHotfixDescription";
    public static final String HOTFIX_ACTION = "pyHotfixAction";
    public static final String HOTFIX_ERRORS = "pyErrorList";
    public static final String RESPONSE_JOB_STATUS_FAILED="FAILED";
    public static final String RESPONSE_JOB_STATUS_SUCCESS="SUCCESS";
    public static final String RESPONSE_JOB_STATUS_QUEUED="QUEUED";
    /**
     * Unlike the other status words, this one contains a hyphen.
     */
    public static final String RESPONSE_JOB_STATUS_INPROGRESS="IN-PROGRESS";
	/**
	 * extractDetails stores the value under this key as the job id of a rollback result, rather
	 * than reading PY_JOB_ID.
	 */
	public static final String ROLLBACK_QUEUE_ITEM_RESPONSE="QueueItemID";
    /**
     * This key names a page list, and extractDetails reads only the message of its first entry.
     */
    public static final String API_ERROR_LIST = "errors";
    public static final String API_ERROR_MESSAGE = "message";
    /**
     * These keys map onto RollbackSystemStatus fields: the initiating user becomes the operator,
     * the restore point name becomes the name, and the start and end times become startTime and
     * finishTime.
     */
    public static final String ROLLBACK_INITIATING_USER = "pxInitiatingUser";
    public static final String ROLLBACK_RESTORE_POINT_NAME = "pxRestorePointName";
    public static final String ROLLBACK_START_TIME = "pxRollbackStartTime";
    public static final String ROLLBACK_END_TIME = "pxRollbackEndTime";
    /**
     * This key names a page list, and each entry supplies pzInsKey and pyLabel for one
     * RollbackInstance.
     */
    public static final String ROLLBACK_MODIFIED_INSTANCES = "pxModifiedInstances";
    public static final String ROLLBACK_INS_KEY = "pzInsKey";
    public static final String ROLLBACK_OPERATION = "pyLabel";
    public static final String RESTORE_POINT_LABEL = "pxRestorePointLabel";
    /**
     * This holds the same key string as ROLLBACK_RESTORE_POINT_NAME.
     */
    public static final String RESTORE_POINT_NAME = "pxRestorePointName";
    public static final String RESTORE_POINT_TIMESTAMP = "pxRestorePointTimestamp";
    public static final String RESTORE_POINTS = "pxRestorePoints";
    public static final String RESTORE_POINT_CREATOR = "pxRestorePointCreator";
    public static final String ARCHIVE_LOCATION_TXT = "ArchiveLocation.txt";
    public static final String PZ_REPOSITORY_LOCATION = "pzRepositoryLocation";

    private ResponseConstants() {
    }
}
