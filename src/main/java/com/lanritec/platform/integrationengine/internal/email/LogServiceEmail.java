/*
 * Records emails that a listener reads from a mail folder as Log-Service-Email rows, then lists,
 * re-statuses and deletes those rows. batchInsert splits the incoming messages into groups of
 * batchSize and gives each group to insert, which fills one native SQL batch through a builder
 * made once by initializeQueryBuilder. When a batch fails, insert asks getUnprocessedMessages for
 * the rows already stored, marks those messages as seen through the email client proxy and retries
 * with the rest. updateStatus saves status changes deferred and commits them together. delete
 * removes one row by its pzInsKey and, on failure, stores the error on the page and sets the error
 * status through updateStatus.
 */
package com.lanritec.platform.integrationengine.internal.email;

import com.google.common.collect.Lists;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.integrationcore.Loggable;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottleException;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationengine.EmailErrorCode;
import com.lanritec.platform.integrationengine.EmailException;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxy;
import com.lanritec.platform.integrationengine.email.MessageStatus;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Reads / Updates / Deletes Log-Service-Email instance present in the database.
 *
 */
@Loggable
public class LogServiceEmail {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //NOSONAR

    // Used for logging:
    private static final LogHelper oLog = new LogHelper(LogServiceEmail.class);

    /**
     * Stored as pxObjClass on every inserted row, and used as the class for the list query, the
     * delete statement and the key lookup page.
     */
    public static final String CLASS_NAME = "Log-Service-Email";

    private static final String PY_UNIQUE_ID = "pyUniqueId";

    private static final String PY_UNIQUE_ID_VALIDITY = "pyUIDValidity";

    private static final String PY_LISTENER_NAME = "pyListenerName";

    private static final String PY_FOLDER_NAME = "pyFolderName";

    private static final String PY_PROCESSING_STATUS = "pyProcessingStatus";
    
    private static final String MESSAGE_ID_HEADER = "Message-Id";

    private static final String WHEN_CONDITION = "Embed-WhenConditions";

    /**
     * Joins uid, listener, folder and validity, in that order, both into pxInsName and into the
     * keys insert compares after a failed batch; e.g. uid 42, listener L1, folder INBOX, validity
     * 7 gives "42!L1!INBOX!7". Both places must keep the same order or duplicates are no longer
     * detected.
     */
    private static final String FIELD_SEPERATOR = "!";

    private static final DateTimeFormatter PATTERN = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'.'SSS z");

    /**
     * Messages per native SQL batch; e.g. 250 messages become partitions of 100, 100 and 50.
     */
    private static int batchSize = 100;

    /**
     * Injected provider that runs the native SQL in delete and initializeQueryBuilder.
     */
    private PRDataProviderForModules prDataProviderForModules;

    /**
     * Each constant pairs a column name with a placeholder key. initializeQueryBuilder binds every
     * constant's column to its placeholder, and insert puts one value per placeholder into each
     * row's map, so a new constant also needs a matching put in insert.
     */
    enum COLUMNS {
        pxcreatedatetime("pxCreateDateTime", 1),
        pxobjclass("pxObjClass", 2),
        pyuniqueid("pyUniqueId", 3),
        pyuidvalidity("pyUIDValidity", 4),
        pyprocessingstatus("pyProcessingStatus", 5),
        pylistenername("pyListenerName", 6),
        pyfoldername("pyFolderName", 7),
        pzinskey("pzInsKey", 8),
        pymessageid("pyMessageId", 9),
        pxinsname("pxInsName", 10),
        pxsavedatetime("pxSaveDateTime", 11),
        pxcommitdatetime("pxCommitDateTime", 12);

        private String columnName;

        private String paramKey;

        COLUMNS(String columnName, int paramIndex) {
            this.columnName = columnName;
            // e.g. index 3 gives the placeholder "[:3]"; the indexes must stay distinct or two
            // columns would share one value.
            this.paramKey = "[:" + paramIndex + "]";
        }

        public String getColumnName(){
            return columnName;
        }

        public String getParamKey(){
            return paramKey;
        }
    }

    @Inject
    public LogServiceEmail(PRDataProviderForModules prDataProviderForModules) {
        this.prDataProviderForModules = prDataProviderForModules;
    }

    /**
     * An empty input returns an empty list before any builder is made. Each partition is inserted
     * on its own: a partition that throws PRException is logged with its uids and subjects and
     * adds nothing, so the result holds only what the other partitions' insert calls returned.
     */
    public List<PegaEmailMessage> batchInsert(final List<PegaEmailMessage> messages, final String listenerName, final String folderName, final PRThread prThread,
                                              final EmailClientProxy emailClientProxy) throws PRException {
        if (messages.isEmpty()) {
            return Collections.emptyList();
        }
        // Built once here so that every partition and every retry inside insert reuses the same
        // insert statement.
        final INativeSQLBuilder queryBuilder = initializeQueryBuilder(prThread);
        return Lists.partition(messages, batchSize).stream()
                .map(list -> {
                    try {
                        return insert(list, listenerName, folderName, prThread, queryBuilder, emailClientProxy);
                    } catch (final PRException e) {
                        oLog.error("batch failed with messages: [" +
                                list.stream().map(msg -> msg.getUniqueID() + " " + msg.getSubject()).collect(Collectors.joining("; ")) + "]");
                        return Collections.<PegaEmailMessage>emptyList();
                    }
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Adds one row per message to a batch and returns the input list when the batch runs; a
     * message whose key lookup fails is logged and left out of the batch but is still in the
     * returned list. On batch failure it filters out stored messages and recurses, which also
     * returns an empty list when nothing is left.
     */
    private List<PegaEmailMessage> insert(final List<PegaEmailMessage> messages, final String listenerName, final String folderName, PRThread prThread,
                                          INativeSQLBuilder queryBuilder, final EmailClientProxy emailClientProxy) throws PRException {

        if (messages.isEmpty()) {
            return Collections.emptyList();
        }

        final PegaDatabase database = (PegaDatabase) prThread.getDatabase();
        final INativeSQLBatchExecutor batchExecutor = database.createNativeSQLBatch(queryBuilder);

        messages.forEach(msg -> {
            try {
                final String insKey = getInsKey(prThread, String.valueOf(msg.getUniqueID()), listenerName, folderName, String.valueOf(msg.getValidity()));
                final Map<String, String> preparedValues = new HashMap<>();
                // One timestamp per message fills create, save and commit dates so the three
                // match.
                final String strDate = prThread.getDateTimeUtils().getCurrentTimeStamp();
                preparedValues.put(COLUMNS.pxcreatedatetime.getParamKey(), strDate);
                preparedValues.put(COLUMNS.pxobjclass.getParamKey(), CLASS_NAME);
                preparedValues.put(COLUMNS.pyuniqueid.getParamKey(), String.valueOf(msg.getUniqueID()));
                preparedValues.put(COLUMNS.pyuidvalidity.getParamKey(), String.valueOf(msg.getValidity()));
                // Every new row starts in the initial status.
                preparedValues.put(COLUMNS.pyprocessingstatus.getParamKey(), MessageStatus.STATUS_INITIAL.getStatus());
                preparedValues.put(COLUMNS.pylistenername.getParamKey(), listenerName);
                preparedValues.put(COLUMNS.pyfoldername.getParamKey(), folderName);
                preparedValues.put(COLUMNS.pzinskey.getParamKey(), insKey);
                // Same layout as the keys built after a failed batch, e.g. "42!L1!INBOX!7".
                preparedValues.put(COLUMNS.pxinsname.getParamKey(), msg.getUniqueID() + FIELD_SEPERATOR + listenerName + FIELD_SEPERATOR + folderName + FIELD_SEPERATOR + msg.getValidity());
                preparedValues.put(COLUMNS.pymessageid.getParamKey(), msg.getMessageID());
                preparedValues.put(COLUMNS.pxsavedatetime.getParamKey(), strDate);
                preparedValues.put(COLUMNS.pxcommitdatetime.getParamKey(), strDate);
                batchExecutor.addToBatch(preparedValues);
            } catch (final DatabaseException e) {
                oLog.error("Error in getting insKey, continuing with next message", e.getMessage());
            }
        });

        // The batch is all-or-nothing from this method's view: any DatabaseException leads to the
        // duplicate check below.
        try {
            batchExecutor.executeBatch();
            return messages;
        } catch (final DatabaseException e) {
            // A failed batch is treated as caused by records that are already present.
            // The messages already in the DB are marked as seen, removed from the input list and the rest is inserted again.
            oLog.info("Email stubs records already present in DB. No action required.", e);

            // Integer.MAX_VALUE lifts the row limit so every row of this listener and folder in
            // any valid status is checked, not just the newest ones.
            final List<String> unprocessedDBRecords = getUnprocessedMessages(prThread, listenerName, folderName, Integer.MAX_VALUE, MessageStatus.getAllValidStatuses())
                    .stream()
                    .map(page -> String.join(FIELD_SEPERATOR, page.getString(PY_UNIQUE_ID), listenerName, folderName, page.getString(PY_UNIQUE_ID_VALIDITY)))
                    .collect(Collectors.toList());

            final List<PegaEmailMessage> filteredList = messages.stream()
                    .filter(msg -> {
                        if(unprocessedDBRecords.contains(msg.getUniqueID() + FIELD_SEPERATOR + listenerName + FIELD_SEPERATOR + folderName + FIELD_SEPERATOR + msg.getValidity())) {
                            try {
                                emailClientProxy.markMessageAsSeen(msg);
                            } catch (final EmailClientThrottleException ex) {
                                // A throttle error stops the whole filter and the retry by
                                // escaping as a runtime exception; other client errors are only
                                // logged.
                                throw new PRRuntimeException("Error while marking the message as seen", ex);
                            } catch (EmailClientException e1) {
                                oLog.warn(String.format("Unable to mark the message uid: %s as seen when it is already present in database", msg.getUniqueID()), e1);
                            }
                            return false;
                        }
                        return true;
                    })
                    .collect(Collectors.toList());

            // Retrying only when at least one message was dropped keeps the recursion finite,
            // since each call works on a strictly smaller list. If no message matched a stored
            // row, the failure has some other cause and the original exception is thrown.
            if(filteredList.size() < messages.size()) {
                return insert(filteredList, listenerName, folderName, prThread, queryBuilder, emailClientProxy);
            } else {
                throw e;
            }
        }
    }

    /**
     * Lists the Log-Service-Email instances of the given listener and folder whose processing status is one of
     * the given statuses, newest first.
     */
    public List<ClipboardPage> getUnprocessedMessages(final PRThread prThread, final String aListenerName, final String aFolderName, final int maxRecords, final Set<MessageStatus> filterStatuses)
            throws EmailException {
        // Builds a list request page whose pyCondition holds three filters and a sort order, runs
        // it, and copies each result page into the returned list.
        Database database = prThread.getDatabase();
        ClipboardPage browsePage = prThread.createPage("Code-Pega-List", null);

        browsePage.putString("pyObjClass", CLASS_NAME);
        // Get the max size to return (optimize perf)
        final String strMaxRecords = String.valueOf(Integer.max(maxRecords, 1));
        if (oLog.isTraceEnabled()) {
            oLog.trace("strMaxRecords: " + strMaxRecords);
        }
        browsePage.putString("pyMaxRecords", strMaxRecords);

        // Add the search conditions
        final ClipboardProperty condition = browsePage.getProperty("pyCondition");

        // ----------------------------------------
        // Filter for pyListenerName
        final ClipboardPage listenerNameFilter = prThread.createPage("Code-Pega-List", null);
        listenerNameFilter.putString("pxObjClass", WHEN_CONDITION);
        listenerNameFilter.putString("pyConditionFieldName", PY_LISTENER_NAME);
        listenerNameFilter.putString("pyConditionOperation", "=");
        listenerNameFilter.putString("pyConditionValue1", aListenerName);
        condition.add(listenerNameFilter);

        // ----------------------------------------
        // Filter for folderName
        final ClipboardPage folderNameFilter = prThread.createPage("Code-Pega-List", null);
        folderNameFilter.putString("pxObjClass", WHEN_CONDITION);
        folderNameFilter.putString("pyConditionFieldName", PY_FOLDER_NAME);
        folderNameFilter.putString("pyConditionOperation", "=");
        folderNameFilter.putString("pyConditionValue1", aFolderName);
        condition.add(folderNameFilter);

        // ----------------------------------------
        // Filter for pyProcessingStatus
        final ClipboardPage procStatusFilter = prThread.createPage("Code-Pega-List", null);
        procStatusFilter.putString("pxObjClass", WHEN_CONDITION);
        procStatusFilter.putString("pyConditionFieldName", PY_PROCESSING_STATUS);
        procStatusFilter.putString("pyConditionOperation", "in");
        ClipboardProperty props = procStatusFilter.getProperty("pyConditionValueList");
        // Every given status becomes one value of the "in" condition, so rows in any of them
        // match.
        filterStatuses.stream().forEach(messageStatus -> props.add(messageStatus.getStatus()));
        condition.add(procStatusFilter);

        // ----------------------------------------
        // Sort order
        final ClipboardPage orderByPage = prThread.createPage("Code-Pega-List", null);
        orderByPage.putString("pxObjClass", "Embed-OrderBy");
        // Newest rows come first, ordered by create time descending.
        orderByPage.putString("pyColumnName", COLUMNS.pxcreatedatetime.getColumnName());
        orderByPage.putString("pyDirection", "desc");
        condition.add(orderByPage);

        int entries;
        try {
            entries = database.list(browsePage, false);
        } catch (final DatabaseException e) {
            // Database errors reach callers as EmailException with the database error code; insert
            // lets this propagate out of its failure handling.
            throw new EmailException(EmailErrorCode.DATABASE_EXCEPTION, "Exception in database.list", e);
        }

        // Sized from the count returned by the list call.
        final List<ClipboardPage> foundLogs = new ArrayList<ClipboardPage>(entries);

        if (entries > 0) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("LogServiceFile.load:  Generated SQL: " + browsePage.getXML());
            }

            // The property that is a list of embedded logs
            final ClipboardProperty resultList = (ClipboardProperty) browsePage.get("pxResults");

            // Iterate the list and add each one to our own "list".
            final Iterator itr = resultList.iterator();
            while (itr.hasNext()) {
                // Each instance is a page of this list
                final ClipboardProperty prop = (ClipboardProperty) itr.next();
                final ClipboardPage logItem = prop.getPageValue();
                foundLogs.add(logItem);
            } // while
        }

        if (foundLogs.isEmpty() && oLog.isDebugEnabled()) {
            oLog.debug("No unprocessed instances of Log-Service-Email found for [" + aListenerName + ":" + aFolderName + "]");
        }

        return foundLogs;
    }

    /**
     * Adds the leading dot to the property name.
     */
    public static String getDotPrefixedTo(final String propName) {
        // e.g. "pzInsKey" becomes ".pzInsKey", the form the native SQL filter expects.
        return StringUtils.concat(0, ".", propName);
    }

    /**
     * Deletes the provided Log-Service-Email instance from the database.
     *
     * @return true if exactly one record was deleted
     * @throws PRException
     */
    public boolean delete(final ClipboardPage lseInstance, final Database db, final PRThread thread) throws PRException {
        // A null page or a blank pzInsKey returns false without touching the database.
        if (lseInstance == null) {
            oLog.error("Cannot delete a null instance page");
            return Boolean.FALSE;
        }

        // log an error if the ins key is blank, since it's essential for this operation
        if (StringUtils.isBlank(lseInstance.getString("pzInsKey"))) {
            oLog.error("No key available to delete LogServiceEmail for "+ lseInstance.getString(PY_LISTENER_NAME) +" "+lseInstance.getString(PY_FOLDER_NAME)+" "+lseInstance.getString(PY_UNIQUE_ID)+".");
            return Boolean.FALSE;
        }

        final PegaDatabase pegaDatabase = (PegaDatabase) db;
        INativeSQLBuilder queryBuilder = null;
        try {
            // A single filter labelled "A" on pzInsKey; filterLogic "A" makes that filter the
            // whole condition.
            queryBuilder = pegaDatabase.getNativeSQLBuilder().deleteFromClass(CLASS_NAME)
                    .where(NativeSQL.filter("A", getDotPrefixedTo("pzInsKey"), OperatorType.EQ, lseInstance.getString("pzInsKey"), true))
                    .filterLogic("A");

            // The statement content is built and its security flag turned off before the provider
            // runs it.
            NativeSQLContent content = ((NativeSQLBuilder) queryBuilder).build();
            content.setSecurityEnabled(false);
            // Returns true only when the reported result count is exactly "1"; zero rows, or any
            // other count, gives false.
            return "1".equals(prDataProviderForModules.executeNativeSQL(queryBuilder, thread).get(0).getString("pxResultCount"));
        } catch (final RuleSaveNotSupportedException e) {
            // Before rethrowing, the error text is put on the page and the row is saved with the
            // error status, so a failed delete leaves a record of why.
            oLog.error("Exception occurred while deleting the message from DB with pzInsKey:" + lseInstance.getString("pzInsKey"), e);
            // the error details are truncated to 1000 characters
            final String errorDetails = "Error Reason: " + e.getMessage() + " and StackTrace: \n" + org.apache.commons.lang.StringUtils.join(e.getStackTrace(), "\n");
            // e.g. a 1500-character text keeps its first 1000 characters.
            lseInstance.putString("pyErrorReason", errorDetails.length() > 1000 ? errorDetails.substring(0, 1000) : errorDetails);
            this.updateStatus(lseInstance, db, MessageStatus.STATUS_ERROR);
            throw new PRException("Exception occurred while deleting the message.", e);
        }
    }

    /**
     * Updates the status of the input message instance page in the database.
     *
     * @throws EmailException
     */
    public void updateStatus(final ClipboardPage lseInstance, final Database db, final MessageStatus msgStatus) throws EmailException {
        // A null page is logged at debug level and ignored instead of raising an error.
        if (lseInstance == null) {
            oLog.debug("lseInstance is null");
            return;
        }
        this.updateStatus(Collections.singletonList(lseInstance), db, msgStatus);
    }

    /**
     * Updates the status of the instance pages in input list in the database.
     *
     * @throws EmailException
     */
    public void updateStatus(final List<ClipboardPage> lseInstances, final Database db, final MessageStatus msgStatus) throws EmailException {
        // Saves every page deferred and commits once after the loop, so the status changes are
        // committed together. A DatabaseException from any save or from the commit becomes an
        // EmailException. An empty list only runs the commit.
        try {
            for(final ClipboardPage lseInstance : lseInstances) {
                // For the error status the old status is copied to pyErrorCategory first; this
                // must come before the new status overwrites pyProcessingStatus.
                if (msgStatus == MessageStatus.STATUS_ERROR) {
                    lseInstance.putString("pyErrorCategory", lseInstance.getString(PY_PROCESSING_STATUS));
                }
                // Message content is removed from the page so it is not saved with the status
                // change.
                lseInstance.remove("msgContent");
                lseInstance.putString(PY_PROCESSING_STATUS, msgStatus.getStatus());
                db.saveDeferred(lseInstance, false, false);
            }
            db.commit();
        } catch (final DatabaseException dbe) {
            throw new EmailException(EmailErrorCode.DATABASE_EXCEPTION, "Exception occurred while attempting to update the status of Log-Service-Email instance ", dbe);
        }
    }

    /**
     * Builds a temporary page with the four properties that identify a row (uid, listener, folder,
     * validity) and asks the database for its instance key; insert stores this as pzInsKey and
     * delete later removes rows by it.
     */
    private String getInsKey(final PRThread prThread, final String uId, final String listenerName, final String folderName, final String uIdValidity)
            throws DatabaseException {
        ClipboardPage instancePage = prThread.createPage(CLASS_NAME, "logServiceEmail");

        instancePage.putString(PY_UNIQUE_ID, uId);
        instancePage.putString(PY_LISTENER_NAME, listenerName);
        instancePage.putString(PY_FOLDER_NAME, folderName);
        instancePage.putString(PY_UNIQUE_ID_VALIDITY, uIdValidity);
        return prThread.getDatabase().getHandle(instancePage);
    }

    /**
     * Creates the insert builder in query-only mode for this class, binds every COLUMNS constant's
     * column to its placeholder, and runs it through the provider under the name "multipleInsert".
     * The returned builder is what insert passes to createNativeSQLBatch, with one placeholder map
     * per row.
     */
    private INativeSQLBuilder initializeQueryBuilder(final PRThread prThread) throws RuleSaveNotSupportedException {
        PegaDatabase database = (PegaDatabase) prThread.getDatabase();
        NativeSQLBuilder queryBuilder = (NativeSQLBuilder) database.getNativeSQLBuilder().setQueryOnlyMode(true)
                .insertIntoClass(CLASS_NAME);
        Arrays.stream(COLUMNS.values())
                .forEach(entry -> queryBuilder.insertForColumnsWithValues(NativeSQL.insertFieldWithValue(entry.getColumnName(), entry.getParamKey())));
        NativeSQLContent content = queryBuilder.build();
        // Security is turned off on the built content before the builder is handed to the
        // provider.
        content.setSecurityEnabled(false);
        this.prDataProviderForModules.executeNativeSQL("multipleInsert", queryBuilder, prThread);
        return queryBuilder;
    }
}
