/*
 * Reads and writes operator presence data: one row per requestor session in the session class,
 * plus optional custom category classes keyed by operator ID. Session inserts, reads, updates and
 * deletes go through native SQL builders, while queries that must join a custom category use a
 * report-style query and put their bind values on a temporary clipboard page. Nearly every
 * statement is confined to the cluster ID captured at construction: the native path adds it
 * through addClusterIdInWhereClause and the report path through executeRDB. Session rows are
 * merged per operator into one presence record, chosen by the highest state value, and its login
 * time is set to the earliest login among the operator's ACTIVE rows.
 */
package com.lanritec.platform.presence.datastore.database;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinClause;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.presence.PresenceRuntimeException;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.presence.OperationType;
import com.lanritec.belvarex.pub.presence.PresenceException;
import com.lanritec.belvarex.pub.presence.PresenceQueryClause;
import com.lanritec.belvarex.pub.presence.PresenceRecord;
import com.lanritec.belvarex.pub.presence.PresenceStandardAttributes;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.presence.InvalidPresenceQueryException;
import com.lanritec.platform.presence.PresenceRecordInternal;
import com.lanritec.platform.presence.query.PresenceQueryOperationHelper;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds only configuration gathered at construction (tenant mode, cluster ID, projection arrays).
 * Each query builds its own builder or query object, and any scratch clipboard page comes from the
 * current thread.
 */
public class PresenceDatabaseDAO {
    /**
     * Registers the module version string once, when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * A single logger shared by every instance; errors in delete and save paths are written here
     * and not rethrown.
     */
    private static final LogHelper oLog = new LogHelper("Database_Presence");

    /**
     * Root class of all presence data. validateCustomCategory accepts only classes below it, and
     * getAllCustomCategoryClasses walks its descendants.
     */
    public static final String OP_TOP_CLASS_NAME = "Data-OperatorPresence-";
    /**
     * One of the two standard presence classes that isStandardPresenceClass rejects as custom
     * categories.
     */
    public static final String OP_OPERATOR_CLASS_NAME = OP_TOP_CLASS_NAME + "Operator";
    /**
     * The session class. Every native statement here reads or writes it, and report queries use it
     * as the main class under the alias Session_Q.
     */
    public static final String OP_SESSIONS_CLASS_NAME = OP_TOP_CLASS_NAME + "Session";
    /**
     * Alias given to the joined custom category class. The joined stream column and custom
     * attribute filters are read through this alias.
     */
    public static final String CUSTOM_CATEGORY_ALIAS = "CustomCategoryAlias";

    // Internal fields
    public static final String sInsKey = "pzInsKey";
    /**
     * Create and update times are written with PRDateFormat.formatInternalDateTime.
     */
    public static final String sCreateDateTime = "pxCreateDateTime";
    public static final String sUpdateDateTime = "pxUpdateDateTime";
    /**
     * Written on insert and again on every updateSessionRecord, so the row keeps its session
     * class.
     */
    public static final String sObjClass = "pxObjClass";
    /**
     * The requestor ID is the per-session key. Updates, deletes and disconnect or reconnect
     * handling all match on it.
     */
    public static final String sRequestorId = "pzRequestorId";
    /**
     * Node that holds the session. The cleanup methods delete by node, either one node or every
     * node outside a list of active ones.
     */
    public static final String sNodeId = "pxNodeId";
    /**
     * Column that holds mClusterId. Every cluster filter and the custom category join match on it.
     */
    public static final String sClusterId = "pxClusterId";
    public static final String sDevice = "pxDevice";
    public static final String sState = "pxState";
    /**
     * Stored as the text of a boolean. Cleanup compares it against String.valueOf(false), so only
     * rows holding "false" are removed as non-passivated.
     */
    public static final String sIsPassivated = "pxIsPassivated";
    /**
     * Table alias for the session class in selects and joins. Qualified column names take the form
     * SESS.column.
     */
    public static final String Session_Q = "SESS";
    public static final String sTenantID = "pzTenantId";
    /**
     * Regex for the literal "{}" separator between values of one multi-valued clause. For example,
     * "a{}b{}c" splits into three values, a, b and c, and each becomes its own filter value or
     * bind parameter.
     */
    public static final String CLAUSE_DELMITER_REGEX = "\\{\\}";

    /**
     * Supplies native SQL builders, class metadata, the multi-tenant flag and native statement
     * execution.
     */
    private PRDataProviderForModules mPRDataProvider;
    /**
     * Read again on each call, so pages, the database and the requestor all come from whichever
     * thread is current at call time.
     */
    private Supplier<PRThread> mThreadProvider;
    private DataGridLockController mDataGridLockController;
    /**
     * Captured once in the constructor. Decides whether tenant columns, filters and join
     * conditions are used.
     */
    private boolean isMT = false;
    /**
     * Session projection shared by every method that returns SessionRecord lists, so all of them
     * read the same column set.
     */
    private ProjectionField[] mSessionFields;
    /**
     * Projection for the standard presence query: operator ID, state and login time.
     * consolidateOperatorRecord reads exactly these columns.
     */
    private ProjectionField[] mOperatorRecordFields;
    /**
     * Cluster this DAO works in. Every cluster-scoped filter compares against it, and inserts and
     * custom attribute saves stamp it on the row.
     */
    public String mClusterId;

    /**
     * Built by injection. The service discovery argument is used only here, to read the cluster
     * identifier.
     */
    @Inject
    public PresenceDatabaseDAO(PRDataProviderForModules aPRDataProvider, Supplier<PRThread> aThreadProvider,
                               ServiceDiscovery serviceDiscovery, DataGridLockController aDataGridLockController) {
        mPRDataProvider = aPRDataProvider;
        mThreadProvider = aThreadProvider;
        mDataGridLockController = aDataGridLockController;
        // isMT must be set before initialize runs, because the session projection picks the real
        // tenant column or a literal based on it.
        isMT = aPRDataProvider.isMultiTenantEnvironment();
        mClusterId = serviceDiscovery.getPegaServiceClusterIdentifier();
        // Builds the projection arrays once. They are reused by every later query rather than
        // rebuilt per call.
        initialize();
    }

    /**
     * Builds the two reusable projection arrays from the tenant mode captured in the constructor.
     */
    private void initialize() {
        mSessionFields = new ProjectionField[] {
                NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName()),
                NativeSQL.field(Session_Q, sRequestorId, sRequestorId),
                NativeSQL.field(Session_Q, sState, sState),
                NativeSQL.field(Session_Q, sNodeId, sNodeId),
                NativeSQL.field(Session_Q, sDevice, sDevice),
                NativeSQL.field(Session_Q, sIsPassivated, sIsPassivated),
                isMT ? NativeSQL.field(Session_Q, sTenantID, sTenantID) : NativeSQL.literalField(Session_Q, TenantIdentifier.oDefaultShared.getTenantName(),
                        sTenantID, ColumnType.TEXT)};

        mOperatorRecordFields = new ProjectionField[] {
                NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName()),
                NativeSQL.field(Session_Q, sState, sState),
                NativeSQL.field(Session_Q, PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName(), PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName())};
    }

    /**
     * Joins an alias and a column with a dot; for example, qualify("SESS", "pxState") returns
     * "SESS.pxState".
     */
    private String qualify(String qualifier, String column) {
        return qualifier + "." + column;
    }


    /**
     * Determines if there are any active or away records for this operator.
     */
    public Optional<? extends PresenceRecord> getPresenceRecord(String operatorId, String tenantHash, String customCategory) {
        // Filter logic for the clauses below: "O" matches the operator clause, and "O AND T" adds
        // the tenant clause in multi-tenant mode.
        String token = "O";
        if (mPRDataProvider.isMultiTenantEnvironment()) {
            token = "O AND T";
        }
        // The category check is case-sensitive here, unlike isStandardCategory, so "standard" in
        // lower case takes the custom category branch and fails validation.
        if ("Standard".equals(customCategory)) {
            List<PresenceQueryClause> clauses = new ArrayList<>();
            PresenceQueryClause operatorIdQuery = PresenceQueryClause.Builder.createEqualsClause('O', "Standard",
                    "operatorId", operatorId, false);
            clauses.add(operatorIdQuery);
            if (mPRDataProvider.isMultiTenantEnvironment()) {
                PresenceQueryClause tenantId = PresenceQueryClause.Builder.createEqualsClause('T', "Standard",
                        "tenantHash", tenantHash, false);
                clauses.add(tenantId);
            }
            // Not tenant-qualified and no ACTIVE filter: the explicit clauses do the filtering,
            // and rows in every state are merged. Records come back grouped per operator, so the
            // first entry is this operator's merged record.
            List<PresenceRecord> presenceRecords = queryOnStandardBasedOnTenantQualifier(token, clauses, false, false);
            if (presenceRecords.isEmpty()) {
                // An operator with no session rows is reported as OFFLINE rather than as an empty
                // Optional.
                return getOfflinePresenceRecord(operatorId);
            }
            return Optional.of(presenceRecords.get(0));
        } else {
            // Throws InvalidPresenceQueryException for a standard class or for a class outside the
            // presence hierarchy.
            validateCustomCategory(customCategory);

            SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
            // Automatic tenant qualification is switched off; in multi-tenant mode the explicit T
            // filter below matches the tenant instead.
            sql.setbIsQryTenantQaulified(false);
            sql.addField(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName(), Session_Q);
            sql.addField(PresenceStandardAttributes.STATE.getColumnName(), PresenceStandardAttributes.STATE.getColumnName(), Session_Q);
            sql.addField(sCreateDateTime, sCreateDateTime, Session_Q);
            // The stream column of the joined custom category row; createPresenceRecord keeps the
            // whole result page so these custom values stay reachable.
            sql.addField("pzPVStream", "pzPVStream", CUSTOM_CATEGORY_ALIAS);
            sql.addClass(OP_SESSIONS_CLASS_NAME, Session_Q);

            WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
            JoinClause joinClause = buildJoinClause(customCategory, true);
            // The right-hand side references the property on the getOPRecord page built below. The
            // page must exist under that exact name while the query runs.
            whereClause.addFilter(new FilterImpl("O", new FieldInfoImpl(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName(), Session_Q),
                    new FieldInfoImpl("{getOPRecord." + PresenceStandardAttributes.OPERATOR_ID.getColumnName() + "}", true), SQLConstants.FILTEROPERATORS.EQUAL));
            if (mPRDataProvider.isMultiTenantEnvironment()) {
                whereClause.addFilter(new FilterImpl("T", new FieldInfoImpl(sTenantID, sTenantID, Session_Q),
                        new FieldInfoImpl("{getOPRecord." + sTenantID + "}", true), SQLConstants.FILTEROPERATORS.EQUAL));
            }
            whereClause.setFilterLogic(token);
            sql.setWhereClause(whereClause);
            sql.setJoinClause(joinClause);

            // Scratch page holding the bind values. Its tenant and operator properties must be set
            // before executeRDB, and the page is removed after the results are converted.
            ClipboardPage inputPage = mThreadProvider.get().createPage("", "getOPRecord");
            inputPage.putString(sTenantID, tenantHash);
            // Lower-cased to match how insertSessionRecord stores operator IDs.
            inputPage.putString(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), operatorId.toLowerCase());
            List<PresenceRecordInternal> presenceRecords = convertToPresenceRecords(executeRDB(sql, customCategory));
            inputPage.removeFromClipboard();
            // Picks the row with the highest state value. For example, with rows whose states have
            // values 1 and 3, the row with value 3 is returned.
            Optional<PresenceRecordInternal> record = presenceRecords.stream()
                    .max(Comparator.comparing(PresenceRecord::getState, Comparator.comparingInt(PresenceRecord.State::getValue)));
            if (record.isPresent()) {
                // The returned login time is the earliest login among ACTIVE rows only. If no row
                // is ACTIVE, the login time is cleared to null.
                Optional<PresenceRecordInternal> oldestLoggedPresenceRecord = presenceRecords.stream()
                        .filter(r -> r.getState() == PresenceRecord.State.ACTIVE)
                        .min(Comparator.comparing(rec -> PRDateFormat.parseInternalDateTime(rec.getLoggedInTime())));
                if (oldestLoggedPresenceRecord.isPresent()) {
                    record.get().setLoggedInTime(oldestLoggedPresenceRecord.get().getLoggedInTime());
                } else {
                    record.get().setLoggedInTime(null);
                }
                return record;
            } else {
                return getOfflinePresenceRecord(operatorId);
            }
        }
    }

    /**
     * Builds the fallback record for an operator with no sessions: state OFFLINE and no login
     * time.
     */
    private Optional<PresenceRecord> getOfflinePresenceRecord(String operatorId) {
        return Optional.of(new PresenceRecordDatabase(new OperatorRecord(operatorId, PresenceRecord.State.OFFLINE, null)));
    }


    /**
     * Inserts a session database record.
     */
    public void insertSessionRecord(SessionRecord sessionRecord) throws RuleSaveNotSupportedException {
        // One timestamp is used for both create and update time, so a fresh row has equal values.
        Date currentTime = new Date();
        StringBuilder keayBuilder = new StringBuilder();
        // The instance key is the upper-cased session class name, a space, and the upper-cased
        // requestor ID. For requestor ab12 that gives "DATA-OPERATORPRESENCE-SESSION AB12".
        keayBuilder.append(OP_SESSIONS_CLASS_NAME.toUpperCase()).append(" ").append(sessionRecord.getRequestorID().toUpperCase());
        INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true)
                .insertForColumnsWithValues(NativeSQL.insertFieldWithValue(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), sessionRecord.getOperatorID().toLowerCase()),
                        NativeSQL.insertFieldWithValue(PresenceStandardAttributes.STATE.getColumnName(), String.valueOf(sessionRecord.getState().getValue())),
                        NativeSQL.insertFieldWithValue(sDevice, sessionRecord.getDevice()),
                        NativeSQL.insertFieldWithValue(sNodeId, sessionRecord.getNodeId()),
                        NativeSQL.insertFieldWithValue(sIsPassivated, String.valueOf(sessionRecord.getIsPassivated())),
                        NativeSQL.insertFieldWithValue(sRequestorId, sessionRecord.getRequestorID()),
                        NativeSQL.insertFieldWithValue(sCreateDateTime, PRDateFormat.formatInternalDateTime(currentTime)),
                        NativeSQL.insertFieldWithValue(sUpdateDateTime, PRDateFormat.formatInternalDateTime(currentTime)),
                        NativeSQL.insertFieldWithValue(sObjClass, OP_SESSIONS_CLASS_NAME),
                        NativeSQL.insertFieldWithValue(sInsKey, keayBuilder.toString()),
                        NativeSQL.insertFieldWithValue(sClusterId, mClusterId))
                .insertIntoClass(OP_SESSIONS_CLASS_NAME);
        // Runs without the cluster filter, since an insert only adds the row stamped above.
        executeQuery(nativeSqlBuilder);

    }

    /**
     * Looks up one session by requestor ID within this cluster, without tenant qualification. The
     * requestor ID is compared as given, not lower-cased.
     */
    public SessionRecord getSessionInformation(String requestorID) {
        INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(false)
                .select(NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName()),
                        NativeSQL.field(Session_Q, sRequestorId, sRequestorId),
                        NativeSQL.field(Session_Q, sState, sState),
                        NativeSQL.field(Session_Q, sNodeId, sNodeId),
                        NativeSQL.field(Session_Q, sDevice, sDevice),
                        NativeSQL.field(Session_Q, sIsPassivated, sIsPassivated))
                .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                .where(NativeSQL.filter("A", qualify(Session_Q, sRequestorId), OperatorType.EQ, requestorID, true))
                .filterLogic("A");

        oLog.debug(String.format("SQL Query %s", nativeSqlBuilder.toString()));
        List<StringMap> result = executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
        oLog.debug("Records " + result);
        // With no match, a SessionRecord over an empty map is returned instead of null. If several
        // rows match, only the first is used.
        return result.isEmpty() ? new SessionRecord(new HashStringMap()) : new SessionRecord(result.get(0));
    }

    /**
     * Fetches the sessions for several requestor IDs with one IN filter, limited to this cluster.
     */
    public List<SessionRecord> getSessionRecords(List<String> requestorIds) {
        INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(false)
                .select(mSessionFields)
                .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                .where(NativeSQL.filter("A", qualify(Session_Q, sRequestorId), OperatorType.IN, requestorIds.toArray(new String[requestorIds.size()])))
                .filterLogic("A");
        List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
        return results.stream().map(r -> r).map(SessionRecord::new).collect(Collectors.toList());
    }

    /**
     * Returns every session of one operator in this cluster; the builder adds tenant
     * qualification.
     */
    public List<SessionRecord> getOperatorSessionRecords(String operatorId) {
        INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true)
                .select(mSessionFields)
                .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                .where(NativeSQL
                        .filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()),
                                OperatorType.EQ, operatorId.toLowerCase(), true))
                .filterLogic("A");

        List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
        return results.stream().map(r -> r).map(SessionRecord::new).collect(Collectors.toList());
    }

    /**
     * Deletes all the session records and custom category records for the given operator id.
     */
    public void deleteOperatorSessions(String operatorID) {
        try {
            INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true)
                    .deleteFromClass(OP_SESSIONS_CLASS_NAME)
                    .where(NativeSQL.filter("A", PresenceStandardAttributes.OPERATOR_ID.getColumnName(),
                            OperatorType.EQ, operatorID.toLowerCase(), true))
                    .filterLogic("A");
            executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
            // Removes the operator's rows from every concrete custom category class, after the
            // sessions are gone.
            deleteCustomCategoryClasses(operatorID);
        } catch (RuleSaveNotSupportedException e) {
            oLog.error("Error while deleting the operator presence sessions", e);
        }
    }

    /**
     * Updates the session record for a given Requestor ID.
     */
    public void updateSessionRecord(SessionRecord sessionRecord) throws RuleSaveNotSupportedException {
        INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(false)
                .updateForColumns(NativeSQL.updateField(PresenceStandardAttributes.STATE.getColumnName(), String.valueOf(sessionRecord.getState().getValue())),
                        NativeSQL.updateField(sIsPassivated, String.valueOf(sessionRecord.getIsPassivated())),
                        NativeSQL.updateField(sNodeId, sessionRecord.getNodeId()),
                        NativeSQL.updateField(sUpdateDateTime, PRDateFormat.formatInternalDateTime(new Date())),
                        NativeSQL.updateField(sObjClass, OP_SESSIONS_CLASS_NAME))
                .where(NativeSQL.filter("A", sRequestorId, OperatorType.EQ, sessionRecord.getRequestorID(), true))
                .filterLogic("A")
                .updateInClass(OP_SESSIONS_CLASS_NAME);

        executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
    }

    /**
     * Delete the session record based on their RequestorID. Deletion is based on
     * where clause  to get  rid of any records with same requestor id .
     */
    public void deleteSessionRecord(SessionRecord sessionRecord) throws RuleSaveNotSupportedException {
        INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true)
                .deleteFromClass(OP_SESSIONS_CLASS_NAME)
                .where(NativeSQL.filter("A", sRequestorId, OperatorType.EQ, sessionRecord.getRequestorID(), true))
                .filterLogic("A");
        executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
        // Counts after the delete, so the session just removed is no longer counted.
        if (hasNoSessionsForOperator(sessionRecord.getOperatorID())) {
            deleteCustomCategoryClasses(sessionRecord.getOperatorID());
        }
    }

    @VisibleForTesting
    protected boolean hasNoSessionsForOperator(String operatorId) {
        INativeSQLBuilder countOfSessions = getNativeSQLBuilder(true)
                .select(NativeSQL.aggregateField(AggregateType.COUNT, Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(),
                        qualify("CNT", PresenceStandardAttributes.OPERATOR_ID.getColumnName())))
                .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                .where(NativeSQL
                        .filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()), OperatorType.EQ, operatorId.toLowerCase(), true))
                .filterLogic("A");
        List<StringMap> result = executeQueryWithClusterIdWhereClause(countOfSessions);
        return (result.size() == 1 && ("0").equals(result.get(0).getString(qualify("CNT", PresenceStandardAttributes.OPERATOR_ID.getColumnName()))));
    }

    /**
     * Public standard query: tenant-qualified in multi-tenant mode, and limited to ACTIVE
     * sessions.
     */
    public List<PresenceRecord> queryOnStandard(String tokenString, List<PresenceQueryClause> whereClauses) {
        return queryOnStandardBasedOnTenantQualifier(tokenString, whereClauses, true, true);
    }

    /**
     * Runs a native select on the session class from the given clauses and merges the rows per
     * operator. The two flags add tenant qualification and an extra ACTIVE state filter.
     */
    private List<PresenceRecord> queryOnStandardBasedOnTenantQualifier(String tokenString, List<PresenceQueryClause> whereClauses,
                                                                       boolean isTenantQualified, boolean shouldAddActiveFilter) {
        List<Filter> standardAttributeFilters = getStandardAttributeFilters(whereClauses);
        if (shouldAddActiveFilter) {
            standardAttributeFilters.add(NativeSQL.filter("ACTIVE", PresenceStandardAttributes.STATE.getColumnName(), OperatorType.EQ,
                    new String[] {String.valueOf(PresenceRecord.State.ACTIVE.getValue())}));
            // The caller's filter logic gets the ACTIVE filter name appended. For example, "A"
            // becomes "A AND ACTIVE", so the names in the token must match the clause identifiers.
            tokenString = tokenString + " AND ACTIVE";
        }
        // Qualification applies only when both the environment and the caller ask for it.
        INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(isMT && isTenantQualified);
        buildQuery(tokenString, standardAttributeFilters, nativeSqlBuilder);
        // Adds the cluster filter, so the final logic becomes, for example, "A AND ACTIVE AND
        // ClusterId".
        List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
        return consolidateOperatorRecord(results);
    }

    /**
     * Converts each clause into a native filter. The clause identifier becomes the filter name,
     * the attribute name is mapped to its standard column, and the operator is looked up from its
     * operator string.
     */
    private List<Filter> getStandardAttributeFilters(List<PresenceQueryClause> whereClauses) {
        List<Filter> standardAttributeFilters = new ArrayList<>();
        for (PresenceQueryClause clause : whereClauses) {
            // Only standard attributes can be named here; the name is resolved through
            // PresenceStandardAttributes.getEnum.
            String columnName = PresenceStandardAttributes.getEnum(clause.getAttributeName()).getColumnName();
            standardAttributeFilters.add(NativeSQL.filter(clause.getQueryClauseIdentifier().toString(), columnName,
                    OperatorType.enumOf(clause.getOperation().getOperatorString()),
                    PresenceStandardAttributes.getValidValue(columnName,
                            clause.getOperation().rhsValueForSqlQuery(clause.getAttributeValue()).split(CLAUSE_DELMITER_REGEX))));
        }
        return standardAttributeFilters;
    }

    /**
     * Fills the caller's builder in place with the operator projection, the session class and the
     * given filters and logic.
     */
    private void buildQuery(String tokenString, List<Filter> standardAttributeFilters, INativeSQLBuilder nativeSqlBuilder) {
        // The array is sized in advance, so toArray fills and returns this same array.
        Filter[] filters = new Filter[standardAttributeFilters.size()];
        nativeSqlBuilder.select(mOperatorRecordFields)
                .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                .where(standardAttributeFilters.toArray(filters))
                .filterLogic(tokenString);
    }

    /**
     * Runs a query that can filter on standard and custom category attributes. The custom category
     * is left-joined, only ACTIVE sessions in this cluster are kept, and the rows are merged into
     * one record per operator.
     */
    public List<PresenceRecord> query(String tokenString, List<PresenceQueryClause> queryClauses, String returnCategory, String customCategoryClass) {

        SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
        // The category is upper-cased before setFields, which validates it when it is not
        // Standard.
        setFields(sql, returnCategory.toUpperCase());
        String queryValuesPageName = "queryOPRecord";
        // Holds the attrN bind values that buildWhereClause writes. It must remain on the
        // clipboard until executeRDB returns.
        ClipboardPage inputPage = mThreadProvider.get().createPage("", queryValuesPageName);
        WhereClauseImpl whereClause = buildWhereClause(tokenString, queryClauses, inputPage);
        sql.setWhereClause(whereClause);
        // The join is always added, even when the return category is Standard; it is a LEFT JOIN,
        // so sessions with no custom row still come back.
        JoinClause joinClause = buildJoinClause(customCategoryClass.toUpperCase(), true);
        sql.setJoinClause(joinClause);

        // tenant filtering is done by the explicit TenantId filter of the where clause
        if (isMT) {
            sql.setbIsQryTenantQaulified(false);
        }
        // executeRDB also adds the cluster filter to this where clause.
        List<PresenceRecordInternal> records = convertToPresenceRecords(executeRDB(sql, returnCategory));
        inputPage.removeFromClipboard();
        return consolidatePresenceRecords(records);
    }

    /**
     * Groups the native result rows by operator ID and returns one record per operator. Output
     * order follows the map that groupingBy returns, so it is not defined.
     */
    private List<PresenceRecord> consolidateOperatorRecord(List<StringMap> results) {
        List<PresenceRecord> presenceRecords = new ArrayList<>();
        Map<String, List<OperatorRecord>> groupByRecords = results.stream().map(r -> r).map(OperatorRecord::new)
                .collect(Collectors.groupingBy(OperatorRecord::getOperatorID, Collectors.mapping(Function.identity(), Collectors.toList())));

        groupByRecords.forEach((k, v) -> {

            // The get() cannot fail, because groupingBy creates a group only when a row exists.
            OperatorRecord maxRecord = v.stream()
                    .max(Comparator.comparing(OperatorRecord::getState, Comparator.comparingInt(PresenceRecord.State::getValue))).get();
            // For example, an operator with ACTIVE rows logged in at 10:00 and 09:00 and an AWAY
            // row gets 09:00. With no ACTIVE row, the login time becomes null.
            Optional<OperatorRecord> oldestOperatorRecord = v.stream().filter(r -> r.getState() == PresenceRecord.State.ACTIVE)
                    .min(Comparator.comparing(rec -> PRDateFormat.parseInternalDateTime(rec.getLoggedInTime())));
            if (oldestOperatorRecord.isPresent()) {
                maxRecord.setLoggedInTime(oldestOperatorRecord.get().getLoggedInTime());
            } else {
                maxRecord.setLoggedInTime(null);
            }
            presenceRecords.add(new PresenceRecordDatabase(maxRecord));

        });
        return presenceRecords;
    }

    /**
     * Does the same merge as consolidateOperatorRecord for report results. Login times are parsed
     * with parseAsDateTime, the earliest is taken, and it is written back in internal format.
     */
    private List<PresenceRecord> consolidatePresenceRecords(List<PresenceRecordInternal> records) {
        List<PresenceRecord> consolidatedRecords = new ArrayList<>();
        Map<String, List<PresenceRecordInternal>> groupByRecords =
                records.stream().collect(Collectors.groupingBy(PresenceRecord::getOperatorId, Collectors.mapping(Function.identity(), Collectors.toList())));
        groupByRecords.forEach((k, v) -> {
            PresenceRecordInternal maxRecord =
                    v.stream().max(Comparator.comparing(PresenceRecord::getState, Comparator.comparingInt(PresenceRecord.State::getValue))).get();
            Optional<Date> oldestLoggedInTime = v.stream().filter(r -> r.getState().equals(PresenceRecord.State.ACTIVE))
                    .map(r -> PRDateFormat.parseAsDateTime(null, null, null, r.getLoggedInTime())).min(Date::compareTo);
            if (oldestLoggedInTime.isPresent()) {
                maxRecord.setLoggedInTime(PRDateFormat.formatInternalDateTime(oldestLoggedInTime.get()));
            } else {
                maxRecord.setLoggedInTime(null);
            }
            // The kept record is the original result object, so its custom attributes page stays
            // attached.
            consolidatedRecords.add(maxRecord);
        });
        return consolidatedRecords;
    }


    /**
     * Turns the pxResults list of a report output page into presence records. A null page gives an
     * empty list.
     */
    protected List<PresenceRecordInternal> convertToPresenceRecords(ClipboardPage resultPage) {
        List<PresenceRecordInternal> records = new ArrayList<>();
        if (resultPage != null) {
            ClipboardProperty resultEntry = resultPage.getProperty("pxResults");
            // Clipboard list indexes start at 1, so the loop runs from 1 through size inclusive.
            for (int index = 1; index <= resultEntry.size(); index++) {
                ClipboardPage operatorPage = resultEntry.getPageValue(index);
                records.add(createPresenceRecord(operatorPage));
            }
        }
        return records;
    }

    /**
     * Builds a record from the standard columns of one result row and keeps the whole row page for
     * custom attribute access.
     */
    private PresenceRecordInternal createPresenceRecord(ClipboardPage operatorPage) {
        String operatorId = operatorPage.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName());
        String operatorState = operatorPage.getString(PresenceStandardAttributes.STATE.getColumnName());
        String operatorLoggedInTime = operatorPage.getString(PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName());
        PresenceRecordDatabase record = new PresenceRecordDatabase(new OperatorRecord(operatorId, operatorState, operatorLoggedInTime));
        record.setCustomAttributesPage(operatorPage);
        return record;
    }

    /**
     * Adds the standard projection always, and adds the joined stream column only for a custom
     * category, which is validated first.
     */
    private void setFields(SQLSelectQueryCreator sql, String returnCategory) {
        sql.addField(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName(), Session_Q);
        sql.addField(PresenceStandardAttributes.STATE.getColumnName(), PresenceStandardAttributes.STATE.getColumnName(), Session_Q);
        sql.addField(PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName(), PresenceStandardAttributes.LOGGED_IN_TIME.getColumnName(), Session_Q);
        if (!isStandardCategory(returnCategory)) {
            validateCustomCategory(returnCategory);
            sql.addField("pzPVStream", "pzPVStream", CUSTOM_CATEGORY_ALIAS);
        }
        sql.addClass(OP_SESSIONS_CLASS_NAME, Session_Q);
    }

    /**
     * Case-insensitive, so "STANDARD" (as passed by query after upper-casing) counts as standard.
     */
    private boolean isStandardCategory(String returnCategory) {
        return returnCategory.equalsIgnoreCase("Standard");
    }

    /**
     * Builds the where clause for query. Each clause value is stored on the input page as attrN
     * and referenced as a typed bind parameter, and the ACTIVE filter and, in multi-tenant mode, a
     * tenant filter are always appended.
     */
    private WhereClauseImpl buildWhereClause(String tokenString, List<PresenceQueryClause> queryClauses, ClipboardPage inputPage) {
        WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
        String filterLogic = tokenString;
        // One counter for the whole clause, so attrN names never repeat. For example, a two-valued
        // clause takes attr1 and attr2, a second clause attr3, ACTIVE attr4 and TenantId attr5.
        AtomicInteger inputPageAttributeValueCounter = new AtomicInteger(0);
        for (PresenceQueryClause clause : queryClauses) {
            String attributeName = clause.getAttributeName();
            String attributeValue = clause.getAttributeValue();
            String category = clause.getAttributeCategory();
            String classAlias = "";
            // Standard attributes are resolved to session class columns; custom attributes keep
            // their name and are read through the joined custom alias.
            if (isStandardCategory(category)) {
                attributeName = PresenceStandardAttributes.getEnum(attributeName).getColumnName();
                classAlias = Session_Q;
                category = OP_SESSIONS_CLASS_NAME;
            } else {
                validateCustomCategory(category);
                classAlias = CUSTOM_CATEGORY_ALIAS;
            }
            // The column's database type is put into each bind reference, using the session class
            // or the custom category class.
            String attributeType = getAttributeType(attributeName, category);
            List<FieldInfo> fieldInfos = Arrays.asList(PresenceStandardAttributes.getValidValue(attributeName,
                            clause.getOperation().rhsValueForSqlQuery(attributeValue).split(CLAUSE_DELMITER_REGEX)))
                    .stream()
                    .map(it ->
                            getFieldInfo(attributeType, inputPage, inputPageAttributeValueCounter.incrementAndGet(), it)
                    ).collect(Collectors.toList());
            whereClause.addFilter(new FilterImpl(clause.getQueryClauseIdentifier().toString(), new FieldInfoImpl(attributeName,
                    attributeName, classAlias),
                    fieldInfos, PresenceQueryOperationHelper.convertOperationToSQlConstant(clause.getOperation())));

        }
        // ACTIVE is always added, so query never returns records that come only from sessions in
        // other states.
        whereClause.addFilter(new FilterImpl("ACTIVE", new FieldInfoImpl(PresenceStandardAttributes.STATE.getColumnName(), PresenceStandardAttributes.STATE.getColumnName(), Session_Q),
                Arrays.asList(new FieldInfo[] {getFieldInfo("Integer", inputPage, inputPageAttributeValueCounter.incrementAndGet(),
                        String.valueOf(PresenceRecord.State.ACTIVE.getValue()))}), PresenceQueryOperationHelper.convertOperationToSQlConstant(OperationType.EQUALS)));
        // For example, a caller token "A AND B" becomes "A AND B AND ACTIVE", and in multi-tenant
        // mode then "... AND TenantId".
        filterLogic = filterLogic.concat(" AND ACTIVE");
        if (isMT) {
            whereClause.addFilter(new FilterImpl("TenantId", new FieldInfoImpl(sTenantID, sTenantID, Session_Q),
                    getFieldInfo("Text", inputPage, inputPageAttributeValueCounter.incrementAndGet(),
                            ((IPRRequestor) (mThreadProvider.get().getRequestor())).getTenantIDHash()),
                    SQLConstants.FILTEROPERATORS.EQUAL));
            inputPage.putString(sTenantID, ((IPRRequestor) (mThreadProvider.get().getRequestor())).getTenantIDHash());
            filterLogic = filterLogic.concat(" AND TenantId");
        }
        whereClause.setFilterLogic(filterLogic);
        return whereClause;
    }

    @VisibleForTesting
    public String getAttributeType(String property, String className) {
        Optional<String> propertyType = Optional.empty();
        try {
            PegaDatabase databaseInstance = (PegaDatabase) mThreadProvider.get().getDatabase();
            int columnType = databaseInstance.getColumnObjForProperty(className, property).getType();
            propertyType = Optional.of(databaseInstance.getBestPegaTypeForColumnType(columnType));
        } catch (DatabaseException dbEx) {
            // A DatabaseException is logged here rather than rethrown.
            oLog.error("Unable to get type for property %s", property, dbEx);
        }
        return propertyType.get();
    }

    /**
     * Stores the value on the input page and returns a field referencing it as a bind parameter.
     */
    private FieldInfoImpl getFieldInfo(String propertyType, ClipboardPage inputPage, int inputPageAttributeValueCounter, String value) {
        // Stores the value as property attrN of the page and returns a reference in the form
        // "{page.attrN Type}". For example, page queryOPRecord, counter 3 and type Text store
        // "attr3" on that page and reference "{queryOPRecord.attr3 Text}".
        String propertyName = inputPage.getName() + ".attr" + inputPageAttributeValueCounter;
        String inputPageAttributeName = "{" + propertyName + " " + propertyType + "}";
        inputPage.putString("attr" + inputPageAttributeValueCounter, value);
        return new FieldInfoImpl(inputPageAttributeName, true);
    }

    /**
     * Left-joins the custom category class as CustomCategoryAlias on operator ID and cluster ID.
     * When asked and in multi-tenant mode, it also joins on tenant ID. The LEFT JOIN keeps session
     * rows that have no custom category row.
     */
    protected JoinClause buildJoinClause(String customCategoryClass, boolean shallAddTenantQualification) {
        JoinClause joinClause = JoinClauseImpl.getInstance();
        FieldInfo joinFilterName = new FieldInfoImpl(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName(), Session_Q);
        FieldInfo joinFilterValue = new FieldInfoImpl(PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName(), CUSTOM_CATEGORY_ALIAS);
        FieldInfo joinFilterNameCluster = new FieldInfoImpl(sClusterId, sClusterId, Session_Q);
        FieldInfo joinFilterValueCluster = new FieldInfoImpl(sClusterId, sClusterId, CUSTOM_CATEGORY_ALIAS);
        com.lanritec.belvarex.data.external.sqlgeneration.Filter joinFilter = new FilterImpl("A", joinFilterName, joinFilterValue, SQLConstants.FILTEROPERATORS.EQUAL);
        com.lanritec.belvarex.data.external.sqlgeneration.Filter joinFilterCluster = new FilterImpl("ClusterId", joinFilterNameCluster, joinFilterValueCluster, SQLConstants.FILTEROPERATORS.EQUAL);
        JoinInfo joinInfo = getJoinInfo(customCategoryClass, CUSTOM_CATEGORY_ALIAS, "LEFT JOIN");
        joinInfo.addJoinCondition(joinFilter);
        joinInfo.addJoinCondition(joinFilterCluster);
        if (shallAddTenantQualification && isMT) {
            FieldInfo joinFilterNameTenant = new FieldInfoImpl(sTenantID, sTenantID, Session_Q);
            FieldInfo joinFilterValueTenant = new FieldInfoImpl(sTenantID, sTenantID, CUSTOM_CATEGORY_ALIAS);
            com.lanritec.belvarex.data.external.sqlgeneration.Filter joinFilterTenant = new FilterImpl("TenantId", joinFilterNameTenant, joinFilterValueTenant, SQLConstants.FILTEROPERATORS.EQUAL);
            joinInfo.addJoinCondition(joinFilterTenant);
            // The join filter logic has to name every condition added, in the form "A AND
            // ClusterId AND TenantId".
            joinInfo.setFilterLogic("A AND ClusterId AND TenantId");
        } else {
            joinInfo.setFilterLogic("A AND ClusterId");
        }
        joinClause.addJoinInfo(joinInfo);
        return joinClause;
    }

    /**
     * Overload that never adds the tenant join condition.
     */
    protected JoinClause buildJoinClause(String customCategoryClass) {
        return buildJoinClause(customCategoryClass, false);
    }

    /**
     * Protected factory for the join descriptor, so a subclass can supply its own instance.
     */
    protected JoinInfoImpl getJoinInfo(String aClassName, String aPrefix, String aJoinType) {
        return new JoinInfoImpl(aClassName, aPrefix, aJoinType);
    }

    @VisibleForTesting
    public ClipboardPage executeRDB(SQLSelectQueryCreator sql, String returnCategory) {
        StringBuilder filterLogicSB = new StringBuilder();

        // The query's where clause gets an extra filter and logic on every call, so each call
        // needs a freshly built query object.
        if (StringUtils.isNotBlank(sql.getWhereClause().getFilterLogic())) {
            filterLogicSB.append(sql.getWhereClause().getFilterLogic()).append(" AND ClusterId");
        } else {
            filterLogicSB.append("ClusterId");
        }

        sql.getWhereClause().addFilter(new FilterImpl("ClusterId", new FieldInfoImpl(sClusterId, sClusterId, Session_Q),
                new FieldInfoImpl("'" + mClusterId + "'", true),
                PresenceQueryOperationHelper.convertOperationToSQlConstant(OperationType.EQUALS)));

        sql.getWhereClause().setFilterLogic(filterLogicSB.toString());
        // A new output page receives the settings the database call reads: record limit, target
        // class, and reading both stream and columns.
        ClipboardPage outputPage = ClipboardPageFactory.acquire();
        outputPage.putString("pyMaxRecords", "0");
        // For a custom category the output class is that category; otherwise it is the session
        // class.
        outputPage.putString("pyObjClass", isStandardCategory(returnCategory) ? OP_SESSIONS_CLASS_NAME : returnCategory);
        outputPage.putString("pzReadBothStreamAndColumns", "true");
        try {
            mThreadProvider.get().getDatabase().executeRDB(sql, outputPage);
        } catch (DatabaseException ex) {
            throw new PresenceRuntimeException("Error in getting custom attributes ", ex);
        }
        return outputPage;
    }

    /**
     * Rejects a standard class, or one not below the presence root, with
     * InvalidPresenceQueryException. An undefined class is reported through the same exception
     * with a "does not exist" message.
     */
    private void validateCustomCategory(String category) {
        try {
            if ((isStandardPresenceClass(category) || !mPRDataProvider.getClassMap().isAncestorOf(OP_TOP_CLASS_NAME, category))) {
                throw new InvalidPresenceQueryException(String.format("%s is not a valid custom category", category));
            }
        } catch (BadClassDefinitionException ex) {
            throw new InvalidPresenceQueryException(String.format("Custom category %s doesnot exist", category));
        }
    }

    /**
     * Case-insensitive match against the operator and session classes, which are never treated as
     * custom categories.
     */
    private boolean isStandardPresenceClass(String className) {
        return (OP_OPERATOR_CLASS_NAME.equalsIgnoreCase(className) || OP_SESSIONS_CLASS_NAME.equalsIgnoreCase(className));
    }

    @VisibleForTesting
    public List<StringMap> executeQueryWithClusterIdWhereClause(INativeSQLBuilder nativeSqlBuilder) {
        addClusterIdInWhereClause(nativeSqlBuilder);
        return executeQuery(nativeSqlBuilder);
    }

    /**
     * Adds a ClusterId filter set to mClusterId and extends the logic. "A AND B" becomes "A AND B
     * AND ClusterId", and blank logic becomes just "ClusterId".
     */
    protected void addClusterIdInWhereClause(INativeSQLBuilder nativeSqlBuilder) {
        StringBuilder filterLogicSB = new StringBuilder();

        if (StringUtils.isNotBlank(nativeSqlBuilder.getFilterLogic())) {
            filterLogicSB.append(nativeSqlBuilder.getFilterLogic());
            filterLogicSB.append(" AND ClusterId");
        } else {
            filterLogicSB.append("ClusterId");
        }

        nativeSqlBuilder.where(NativeSQL.filter("ClusterId", sClusterId, OperatorType.EQ, mClusterId, true)).filterLogic(filterLogicSB.toString());
    }

    @VisibleForTesting
    public List<StringMap> executeQuery(INativeSQLBuilder nativeSqlBuilder) {
        disableSecurityPolicyOnNativeSQLBuilder(nativeSqlBuilder);
        return mPRDataProvider.executeNativeSQL(nativeSqlBuilder, mThreadProvider.get());
    }

    /**
     * Loops over every concrete custom category class and deletes this operator's rows from each
     * one.
     */
    public void deleteCustomCategoryClasses(String operatorId) {
        List<String> customClasses = getAllCustomCategoryClasses();
        customClasses.forEach(className -> deleteCustomCategory(className, operatorId));
    }

    /**
     * Validates the class, then deletes; an invalid class throws before any delete runs.
     */
    public boolean validateAndDeleteCustomCategory(String className, String operatorId) {
        validateCustomCategory(className);
        return deleteCustomCategory(className, operatorId);
    }

    /**
     * Deletes the operator's row from one custom category class in this cluster. It returns true
     * whenever it returns; a RuleSaveNotSupportedException is only logged.
     */
    private boolean deleteCustomCategory(String className, String operatorId) {
        try {
            INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(true)
                    .deleteFromClass(className)
                    .where(NativeSQL.filter("A", PresenceStandardAttributes.OPERATOR_ID.getColumnName(),
                            OperatorType.EQ, operatorId.toLowerCase(), true))
                    .filterLogic("A");
            executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
        } catch (RuleSaveNotSupportedException e) {
            oLog.error(e, "Error in deleting custom attribute class %s for operator id %s", className, operatorId);
        }
        return true;
    }

    /**
     * Builds the statement content and clears the security flag on it and on each of its
     * subreports, so subqueries run under the same setting.
     */
    private void disableSecurityPolicyOnNativeSQLBuilder(INativeSQLBuilder nativeSqlBuilder) {
        NativeSQLContent content = ((NativeSQLBuilder) nativeSqlBuilder).build();
        content.setSecurityEnabled(Boolean.FALSE);
        List<SubReport> subReports = content.getSubreports();
        for (SubReport subReport : subReports) {
            NativeSQLContent subReportContent = (NativeSQLContent) subReport.getContent();
            subReportContent.setSecurityEnabled(Boolean.FALSE);
        }
    }

    /**
     * Finds all concrete descendant classes of the presence top class, directly and indirectly,
     * excluding the standard presence classes.
     *
     * @return names of the custom category classes
     */
    protected List<String> getAllCustomCategoryClasses() {
        // The raw descendant iterator yields class definitions; each element is cast when read.
        Iterator iter = mPRDataProvider.getClass(OP_TOP_CLASS_NAME).getDescendantIter();

        List<String> descendants = new ArrayList<>();
        StreamSupport.stream(Spliterators.spliteratorUnknownSize(iter, 0), false)
                .filter(clazz -> (!isStandardPresenceClass(((EngineClassDefinition.I) clazz).getName())
                        && ((EngineClassDefinition.I) clazz).isConcrete()))
                .forEach(it -> descendants.add(((EngineClassDefinition.I) it).getName()));
        return descendants;
    }

    /**
     * Saving custom attributes in presence database
     */
    public boolean saveCustomAttributes(ClipboardPage aCustomAttributesPage) throws PresenceException {
        // The page's class must be a valid custom category; otherwise
        // InvalidPresenceQueryException is thrown before anything is written.
        validateCustomCategory(aCustomAttributesPage.getString(sObjClass));
        // Stamped with this cluster, so buildJoinClause's cluster condition can match the row.
        aCustomAttributesPage.putString(sClusterId, mClusterId);
        PRThread aThread = mThreadProvider.get();
        // If a saved copy exists, the new values are merged onto it. If none is found, or opening
        // fails and open returns null, the incoming page is saved as it is.
        ClipboardPage page = open(aCustomAttributesPage);
        if (page != null) {
            page.putAll(aCustomAttributesPage, (byte) 3);
        } else {
            page = aCustomAttributesPage;
        }
        // The current auto-populate setting is saved here and restored in the finally block, so
        // the caller's thread state is unchanged afterwards.
        boolean autoPopulateDisabledStatus = aThread.getDisableAutoPopulate();
        try {
            aThread.setDisableAutoPopulate(true);
            ((PegaDatabase) aThread.getDatabase()).setCurrentTransaction("SaveCustomAttributes");
            aThread.getDatabase().save(page, false, true, false);
            aThread.getDatabase().commit();
        } catch (BadInputException bie) {
            oLog.error(bie, "Saving custom attributes failed for operator id %s", page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName()));
            throw new PresenceException(String.format("Saving custom attributes failed for operator id %s",
                    page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName())), bie);
        } catch (PRException pre) {
            oLog.error(pre, "Saving custom attributes failed for operator id %s", page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName()));
            throw new PresenceException(String.format("Saving custom attributes failed for operator id %s",
                    page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName())), pre);
        } finally {
            // Runs after success or failure. An incomplete transaction is logged, not thrown.
            try {
                ((PegaDatabase) aThread.getDatabase()).assertTransactionComplete();
            } catch (DatabaseException de) {
                oLog.error(String.format("Transaction failed while committing custom attributes for operator %s and category %s",
                        page.getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName()), page.getString(sObjClass)), de);
            }
            aThread.setDisableAutoPopulate(autoPopulateDisabledStatus);
        }
        return true;
    }

    /**
     * Opens the stored copy of the page; a DatabaseException is logged and gives null.
     */
    private ClipboardPage open(ClipboardPage aCustomAttributesPage) {
        ClipboardPage savedPage = null;
        try {
            savedPage = mThreadProvider.get().getDatabase().open(aCustomAttributesPage, false);
        } catch (DatabaseException e) {
            oLog.error(e, "Got error in opening custom attributes page %s", aCustomAttributesPage.getXML());
        }
        return savedPage;
    }

    /**
     * Deletes the sessions of the listed requestors in this cluster in one IN delete. Failures are
     * logged only.
     */
    public void deleteSessions(List<String> requestorIds) {
        try {
            INativeSQLBuilder nativeSqlBuilder = getNativeSQLBuilder(false)
                    .deleteFromClass(OP_SESSIONS_CLASS_NAME)
                    .where(NativeSQL.filter("A", sRequestorId, OperatorType.IN,
                            requestorIds.toArray(new String[requestorIds.size()])))
                    .filterLogic("A");
            executeQueryWithClusterIdWhereClause(nativeSqlBuilder);
        } catch (RuleSaveNotSupportedException ex) {
            oLog.error(ex, "Error while deleting the Requestor Ids. %s", requestorIds);
        }

    }

    /**
     * Deletes non-passivated sessions held by nodes outside the active list. An empty list takes a
     * branch with no node filter, so every non-passivated session in this cluster is removed.
     */
    public void removeNonActiveSessionsFromNonActiveNodes(List<String> currentActiveNodes) throws RuleSaveNotSupportedException {
        INativeSQLBuilder nativeSQLBuilder;
        if (!currentActiveNodes.isEmpty()) {
            nativeSQLBuilder = getNativeSQLBuilder(false)
                    .deleteFromClass(OP_SESSIONS_CLASS_NAME)
                    .where(NativeSQL.filter("A", sNodeId, OperatorType.NOTIN, currentActiveNodes.toArray(new String[] {})),
                            NativeSQL.filter("B", sIsPassivated, OperatorType.EQ, String.valueOf(false), true))
                    .filterLogic("A AND B");
        } else {
            nativeSQLBuilder = getNativeSQLBuilder(false)
                    .deleteFromClass(OP_SESSIONS_CLASS_NAME)
                    .where(NativeSQL.filter("A", sIsPassivated, OperatorType.EQ, String.valueOf(false), true))
                    .filterLogic("A");
        }
        executeQueryWithClusterIdWhereClause(nativeSQLBuilder);
    }

    /**
     * Same node logic as the non-active cleanup, but it deletes ACTIVE sessions. Returns the
     * deleted row count from pxResultCount of the first result row.
     */
    public int removeActiveSessionsFromNonActiveNodes(List<String> currentActiveNodes) throws RuleSaveNotSupportedException {

        INativeSQLBuilder nativeSQLBuilder;
        if (currentActiveNodes.size() != 0) {
            nativeSQLBuilder = getNativeSQLBuilder(false)
                    .deleteFromClass(OP_SESSIONS_CLASS_NAME)
                    .where(NativeSQL.filter("A", sNodeId, OperatorType.NOTIN, currentActiveNodes.toArray(new String[currentActiveNodes.size()])),
                            NativeSQL.filter("B", sState, OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true))
                    .filterLogic("A AND B");
        } else {
            nativeSQLBuilder = getNativeSQLBuilder(false)
                    .deleteFromClass(OP_SESSIONS_CLASS_NAME)
                    .where(NativeSQL.filter("A", sState, OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true))
                    .filterLogic("A");
        }

        List<StringMap> result = executeQueryWithClusterIdWhereClause(nativeSQLBuilder);
        return (Integer.parseInt(result.get(0).getString("pxResultCount")));
    }

    /**
     * Marks one session DISCONNECTED only if it matches the requestor and node and is not AWAY. It
     * returns true only when exactly one row changed; for example, an AWAY session changes 0 rows
     * and gives false.
     */
    public boolean updateStateToDisconnected(String disconnectedRequestorId, String nodeId) {
        boolean isUpdateSuccessful = false;
        try {
            INativeSQLBuilder nativeSQLBuilder = getNativeSQLBuilder(false)
                    .updateForColumns(NativeSQL.updateField(sState, String.valueOf(PresenceRecord.State.DISCONNECTED.getValue())),
                            NativeSQL.updateField(sUpdateDateTime, PRDateFormat.formatInternalDateTime(new Date())))
                    .where(NativeSQL.filter("A", sRequestorId, OperatorType.EQ, disconnectedRequestorId, true),
                            NativeSQL.filter("B", sState, OperatorType.NEQ, String.valueOf(PresenceRecord.State.AWAY.getValue()), true),
                            NativeSQL.filter("C", sNodeId, OperatorType.EQ, nodeId, true))
                    .filterLogic("A AND B AND C")
                    .updateInClass(OP_SESSIONS_CLASS_NAME);
            List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSQLBuilder);
            isUpdateSuccessful = Integer.parseInt(results.get(0).getString("pxResultCount")) == 1;
        } catch (RuleSaveNotSupportedException ex) {
            oLog.error(ex, "Presence record state update to DISCONNECT failed for session with requestor id %s", disconnectedRequestorId);
            isUpdateSuccessful = false;
        }
        return isUpdateSuccessful;
    }

    /**
     * Sets the session ACTIVE again and moves it to the given node. Rows in the AWAY state are
     * left unchanged; success means exactly one row was updated.
     */
    public boolean updateStateToActiveOnReconnect(String reconnectedRequestorId, String nodeId) {
        boolean isUpdateSuccessful = false;
        try {
            INativeSQLBuilder nativeSQLBuilder = getNativeSQLBuilder(false)
                    .updateForColumns(NativeSQL.updateField(sState, String.valueOf(PresenceRecord.State.ACTIVE.getValue())),
                            NativeSQL.updateField(sUpdateDateTime, PRDateFormat.formatInternalDateTime(new Date())),
                            NativeSQL.updateField(sNodeId, nodeId))
                    .where(NativeSQL.filter("A", sRequestorId, OperatorType.EQ, reconnectedRequestorId, true),
                            NativeSQL.filter("B", sState, OperatorType.NEQ, String.valueOf(PresenceRecord.State.AWAY.getValue()), true))
                    .filterLogic("A AND B")
                    .updateInClass(OP_SESSIONS_CLASS_NAME);
            List<StringMap> results = executeQueryWithClusterIdWhereClause(nativeSQLBuilder);
            isUpdateSuccessful = Integer.parseInt(results.get(0).getString("pxResultCount")) == 1;
        } catch (RuleSaveNotSupportedException ex) {
            oLog.error(ex, "Presence record state update to ACTIVE failed for session with requestor id %s", reconnectedRequestorId);
            isUpdateSuccessful = false;
        }
        return isUpdateSuccessful;
    }


    /**
     * Finds the operator behind a requestor and returns that operator's ACTIVE sessions, using the
     * tenant-aware lookup only in multi-tenant mode.
     */
    public List<SessionRecord> activeSessionsForAnOperatorUsingRequestorId(String requestorId) {
        if (isMT) {
            return activeSessionsForAnOperatorUsingRequestorIdInMT(requestorId);
        }
        return activeSessionsForAnOperatorUsingRequestorIdInNonMT(requestorId);
    }

    /**
     * Two steps: read the operator and tenant hash of the requestor's session, then select the
     * sessions matching both. An unknown requestor gives an empty list.
     */
    private List<SessionRecord> activeSessionsForAnOperatorUsingRequestorIdInMT(String requestorId) {
        INativeSQLBuilder fetchOperatorIdAndTenantIdByRequestorIdSubQuery = getNativeSQLBuilder(false)
                .select(NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName()),
                        NativeSQL.field(Session_Q, PresenceStandardAttributes.TENANT_HASH.getColumnName(), PresenceStandardAttributes.TENANT_HASH.getColumnName()))
                .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                .where(NativeSQL.filter("A", qualify(Session_Q, sRequestorId), OperatorType.EQ, requestorId, true))
                .filterLogic("A");

        List<StringMap> results = executeQueryWithClusterIdWhereClause(fetchOperatorIdAndTenantIdByRequestorIdSubQuery);
        if (CollectionUtils.isEmpty(results)) {
            return Collections.emptyList();
        }
        // The operator ID comes from the stored row, so it is already in stored case and is not
        // lower-cased.
        String operatorId = results.get(0).getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName());
        String tenantHash = results.get(0).getString(PresenceStandardAttributes.TENANT_HASH.getColumnName());
        INativeSQLBuilder selectSessionQueryBuilder =
                getNativeSQLBuilder(false)
                        .select(mSessionFields)
                        .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                        .where(NativeSQL.filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()), OperatorType.EQ, operatorId, true),
                                NativeSQL.filter("B", qualify(Session_Q, PresenceStandardAttributes.TENANT_HASH.getColumnName()), OperatorType.EQ, tenantHash, true),
                                NativeSQL.filter("C", qualify(Session_Q, PresenceStandardAttributes.STATE.getColumnName()), OperatorType.EQ, "20", true))
                        .filterLogic("A AND B AND C");

        results = executeQueryWithClusterIdWhereClause(selectSessionQueryBuilder);
        return results.stream().map(r -> r).map(SessionRecord::new).collect(Collectors.toList());
    }

    /**
     * The single-tenant form: the requestor's operator ID is looked up first, then that operator's
     * ACTIVE sessions in this cluster are selected.
     */
    private List<SessionRecord> activeSessionsForAnOperatorUsingRequestorIdInNonMT(String requestorId) {
        INativeSQLBuilder fetchOperatorIdAndTenantIdByRequestorIdSubQuery = getNativeSQLBuilder(false)
                .select(NativeSQL.field(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName(), PresenceStandardAttributes.OPERATOR_ID.getColumnName()))
                .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                .where(NativeSQL.filter("A", qualify(Session_Q, sRequestorId), OperatorType.EQ, requestorId, true))
                .filterLogic("A");
        List<StringMap> results = executeQueryWithClusterIdWhereClause(fetchOperatorIdAndTenantIdByRequestorIdSubQuery);
        if (CollectionUtils.isEmpty(results)) {
            return Collections.emptyList();
        }
        String operatorId = results.get(0).getString(PresenceStandardAttributes.OPERATOR_ID.getColumnName());
        INativeSQLBuilder selectSessionQueryBuilder =
                getNativeSQLBuilder(false)
                        .select(mSessionFields)
                        .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                        .where(NativeSQL.filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()), OperatorType.EQ, operatorId, true),
                                NativeSQL.filter("B", qualify(Session_Q, PresenceStandardAttributes.STATE.getColumnName()), OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true))
                        .filterLogic("A AND B");

        results = executeQueryWithClusterIdWhereClause(selectSessionQueryBuilder);
        return results.stream().map(r -> r).map(SessionRecord::new).collect(Collectors.toList());

    }

    /**
     * Returns an operator's ACTIVE sessions in this cluster; the tenant hash filter is added only
     * in multi-tenant mode.
     */
    public List<SessionRecord> activeSessionsForAnOperatorUsingOperatorId(String operatorId, String tenantHash) {
        List<Filter> filters = new ArrayList<>();
        // Lower-cased to match the stored operator ID.
        filters.add(NativeSQL.filter("A", qualify(Session_Q, PresenceStandardAttributes.OPERATOR_ID.getColumnName()), OperatorType.EQ, operatorId.toLowerCase(), true));
        filters.add(NativeSQL.filter("B", qualify(Session_Q, PresenceStandardAttributes.STATE.getColumnName()), OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true));
        String filterLogic;
        if (isMT) {
            filterLogic = "A AND B AND C";
            filters.add(NativeSQL.filter("C", qualify(Session_Q, PresenceStandardAttributes.TENANT_HASH.getColumnName()), OperatorType.EQ, tenantHash, true));
        } else {
            filterLogic = "A AND B";
        }
        INativeSQLBuilder selectSessionQueryBuilder =
                getNativeSQLBuilder(false)
                        .select(mSessionFields)
                        .from(OP_SESSIONS_CLASS_NAME, Session_Q)
                        .where(filters.toArray(new Filter[0]))
                        .filterLogic(filterLogic);

        List<StringMap> results = executeQueryWithClusterIdWhereClause(selectSessionQueryBuilder);
        return results.stream().map(r -> r).map(SessionRecord::new).collect(Collectors.toList());
    }

    /**
     * Returns one merged record per operator, for every session state. Standard goes through the
     * native path; any other value must be a custom category and is joined through a report query.
     */
    public List<PresenceRecord> getAllPresenceRecords(String customCategory) {
        if (isStandardCategory(customCategory)) {
            List<PresenceQueryClause> clauses = new ArrayList<>();
            // In single-tenant mode the clause list and token stay empty. The cluster step then
            // sets the logic to just "ClusterId".
            String token = "";
            if (isMT) {
                PresenceQueryClause tenantId = PresenceQueryClause.Builder.createEqualsClause('T', "Standard",
                        "tenantHash", ((IPRRequestor) (mThreadProvider.get().getRequestor())).getTenantIDHash(), false);
                clauses.add(tenantId);
                token = "T";
            }
            // No ACTIVE filter is added, so AWAY and other states are included in the merge.
            return queryOnStandardBasedOnTenantQualifier(token, clauses, false, false);
        } else {
            validateCustomCategory(customCategory);

            SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
            setFields(sql, customCategory);
            JoinClause joinClause = buildJoinClause(customCategory, true);
            sql.setJoinClause(joinClause);
            ClipboardPage inputPage = null;
            // Only multi-tenant mode gets a where clause and a getOPRecords page holding the
            // caller's tenant hash for the T filter.
            if (isMT) {
                WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
                whereClause.addFilter(new FilterImpl("T", new FieldInfoImpl(sTenantID, sTenantID, Session_Q),
                        new FieldInfoImpl("{getOPRecords." + sTenantID + "}", true), SQLConstants.FILTEROPERATORS.EQUAL));
                whereClause.setFilterLogic("T");
                sql.setWhereClause(whereClause);
                sql.setbIsQryTenantQaulified(false);
                inputPage = mThreadProvider.get().createPage("", "getOPRecords");
                inputPage.putString(sTenantID, ((IPRRequestor) (mThreadProvider.get().getRequestor())).getTenantIDHash());
            }
            List<PresenceRecordInternal> records;
            try {
                records = convertToPresenceRecords(executeRDB(sql, customCategory));
            } finally {
                if (inputPage != null) {
                    inputPage.removeFromClipboard();
                }
            }
            return consolidatePresenceRecords(records);
        }
    }

    /**
     * Deletes the ACTIVE sessions of one node in this cluster and returns how many rows were
     * removed.
     */
    public int deleteActiveSessions(String nodeId) throws RuleSaveNotSupportedException {
        INativeSQLBuilder nativeSQLBuilder = getNativeSQLBuilder(false)
                .deleteFromClass(OP_SESSIONS_CLASS_NAME)
                .where(NativeSQL.filter("A", sNodeId, OperatorType.EQ, nodeId, true),
                        NativeSQL.filter("B", sState, OperatorType.EQ, String.valueOf(PresenceRecord.State.ACTIVE.getValue()), true))
                .filterLogic("A AND B");
        return getResultCount(executeQueryWithClusterIdWhereClause(nativeSQLBuilder));
    }

    /**
     * Deletes the non-passivated sessions of one node in this cluster; passivated sessions are
     * kept.
     */
    public void deleteNonActiveSessions(String nodeId) throws RuleSaveNotSupportedException {
        INativeSQLBuilder nativeSQLBuilder = getNativeSQLBuilder(false)
                .deleteFromClass(OP_SESSIONS_CLASS_NAME)
                .where(NativeSQL.filter("A", sNodeId, OperatorType.EQ, nodeId, true),
                        NativeSQL.filter("B", sIsPassivated, OperatorType.EQ, String.valueOf(false), true))
                .filterLogic("A AND B");
        executeQueryWithClusterIdWhereClause(nativeSQLBuilder);
    }

    /**
     * Each call gets a fresh builder from the data provider and sets its tenant qualification flag
     * before returning it.
     */
    private INativeSQLBuilder getNativeSQLBuilder(boolean tenantQualification) {
        return ((NativeSQLBuilder) mPRDataProvider.getNativeSQLBuilder()).setTenantQualification(tenantQualification);
    }

    /**
     * Parses pxResultCount from the first result row; callers use it after update and delete
     * statements.
     */
    private int getResultCount(List<StringMap> result) {
        return (Integer.parseInt(result.get(0).getString("pxResultCount")));
    }
}
