/*
 * Keeps registry key-value entries as rows of a configurable platform class, each with its key,
 * parent path, value, version, create and update times, mode, and an optional owning session id.
 * Every statement is assembled with the native SQL builder inherited from NativeSqlBasedApi and
 * run through the data provider. The keyed and subtree reads drop rows whose session is missing
 * from the registry class or has passed its timeout, using two subqueries on that class. Writes
 * either upsert by key, where an update bumps the version, or do a compare-and-put in which
 * version 0 means insert and any other version must match the stored one. The clock supplies every
 * timestamp and the timeout cutoff.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.field;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.filter;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.function;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.insertFieldWithValue;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.parameter;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.subQueryFilter;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.updateField;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.upsertField;
import static com.lanritec.belvarex.priv.database.sqlgen.NativeSQL.valueField;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.UpsertField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ValueField;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.Path;
import com.lanritec.platform.serviceregistry.internal.database.KeyValueStorePersistence;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.model.PutResult;
import com.lanritec.platform.serviceregistry.model.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class PlatformKeyValueStorePersistence extends NativeSqlBasedApi implements KeyValueStorePersistence {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Column names of the store class; queries qualify them with TABLE_ALIAS, and the merge uses
     * "N" for its source row.
     */
    private static final String KEY = "pyKey";
    private static final String PARENT = "pyParent";
    private static final String VALUE = "pyValue";
    private static final String VERSION_FIELD = "pyVersion";
    private static final String CREATE_TIME = "pyCreateDateTime";
    private static final String UPDATE_TIME = "pyUpdateDateTime";
    private static final String MODE_FIELD = "pyMode";
    private static final String SESSION_ID = "pySessionId";
    /**
     * Default class name for stored entries, used by the injected constructor.
     */
    private static final String PRPC_CLASS = "System-Status-Registry-Store";
    private static final String TABLE_ALIAS = "SKVS";
    private static final String AND = " AND ";

    /**
     * Runs every built statement and returns its result rows as string maps.
     */
    private final PRDataProviderForModules dataProvider;

    /**
     * Source of the millisecond timestamps written to rows and of the cutoff used to decide which
     * sessions have timed out.
     */
    private final AdjustingClock clock;

    /**
     * Class holding the key-value rows that every statement in this store reads or writes.
     */
    private final String prpcClass;

    /**
     * Class holding session rows with pySessionId, pyLastSeenDateTime and pyTimeout, which the
     * session subqueries read.
     */
    private final String registryPrpcClass;

    /**
     * Injected constructor that fills in the default entry and registry class names.
     */
    @Inject
    public PlatformKeyValueStorePersistence(
            PRDataProviderForModules dataProvider,
            AdjustingClock clock) {
        this(dataProvider, clock, PRPC_CLASS, "System-Status-Registry-Services");
    }

    /**
     * Lets tests point the store at other entry and registry classes.
     */
    @VisibleForTesting
    public PlatformKeyValueStorePersistence(
            PRDataProviderForModules dataProvider,
            AdjustingClock clock, String prpcClass, String registryPrpcClass) {
        super(dataProvider);
        this.dataProvider = dataProvider;
        this.clock = clock;
        this.prpcClass = prpcClass;
        this.registryPrpcClass = registryPrpcClass;
    }

    @Override
    public Optional<Value> get(final String key) throws PersistenceException {
        final List<StringMap> results;
        try {
            results = selectKey(key);
        } catch (final Exception e) {
            throw new PersistenceException("Cannot retrieve value for key: " + key, e);
        }

        if (results.isEmpty()) {
            return Optional.empty();
        }
        return results.stream().map(this::deserialize).findFirst();
    }

    @Override
    public ImmutableList<Value> getAll(final String parent) throws PersistenceException {
        // The root is queried as the empty string. Traced: getAll("/") becomes getAll(""), which
        // matches pyKey = '', pyParent = '', or pyParent LIKE '/%', so every absolute path
        // qualifies.
        if (parent.equals("/")) {
            return getAll("");
        }

        final List<StringMap> results;
        try {
            results = selectRecursively(parent);
        } catch (final Exception e) {
            throw new PersistenceException("Cannot retrieve values for keys with parent: " + parent, e);
        }

        if (results.isEmpty()) {
            return ImmutableList.of();
        }
        // Each row becomes a Value, and the rows are copied into an immutable list in the order
        // the query returned them.
        return results.stream().
                map(this::deserialize).
                collect(Collectors.collectingAndThen(
                        Collectors.toList(),
                        ImmutableList::copyOf));
    }

    /**
     * Selects rows with this exact key whose session id is null, or is both present in the
     * registry and not timed out. The subquery aliases must match the names passed to
     * subQueryFilter, because the filters refer to the subqueries by alias.
     */
    private List<StringMap> selectKey(final String key) {
        final String failedSessionsAlias = "FSRS";
        final String knownSessionsAlias = "NSRS";
        final INativeSQLBuilder failedSessions = getFailedSessions(failedSessionsAlias);
        final INativeSQLBuilder knownSessions = getKnownSessions(knownSessionsAlias);

        final INativeSQLBuilder builder = getNativeSQLBuilder()
                .select(
                        field(TABLE_ALIAS, KEY, KEY),
                        field(TABLE_ALIAS, PARENT, PARENT),
                        field(TABLE_ALIAS, VALUE, VALUE),
                        field(TABLE_ALIAS, VERSION_FIELD, VERSION_FIELD),
                        field(TABLE_ALIAS, CREATE_TIME, CREATE_TIME),
                        field(TABLE_ALIAS, UPDATE_TIME, UPDATE_TIME),
                        field(TABLE_ALIAS, MODE_FIELD, MODE_FIELD),
                        field(TABLE_ALIAS, SESSION_ID, SESSION_ID)
                )
                .from(prpcClass, TABLE_ALIAS)

                // pyKey = key AND (SKVS.pySessionId is null
                //   OR (SKVS.pySessionId in known sessions AND SKVS.pySessionId not in failed sessions))
                .where(
                        filter(KEY, KEY, OperatorType.EQ, key, true),
                        filter("sessionNull", "SKVS.pySessionId", OperatorType.ISNULL, "", true),

                        subQueryFilter("known", "SKVS.pySessionId", OperatorType.IN, knownSessionsAlias),
                        subQueryFilter("notTimedOut", "SKVS.pySessionId", OperatorType.NOTIN, failedSessionsAlias)
                )
                .addSubQuery(failedSessions)
                .addSubQuery(knownSessions)
                .filterLogic("pyKey AND (sessionNull OR (known AND notTimedOut))")
                .setMaxRecords(0);

        // checkNotNull throws a NullPointerException on a null result, and the caller's catch
        // wraps that in PersistenceException.
        final List<StringMap> results = dataProvider.executeNativeSQL(builder);
        checkNotNull(results);
        return results;
    }

    /**
     * Same as selectKey but matches a subtree. For parent "/a" it matches key "/a", rows whose
     * parent is "/a", and rows whose parent is like "/a/%", such as "/a/b". A sibling such as
     * "/ab" is not matched, because the pattern requires the slash.
     */
    private List<StringMap> selectRecursively(final String parent) {
        final String failedSessionsAlias = "FSRS";
        final String knownSessionsAlias = "NSRS";
        final INativeSQLBuilder failedSessions = getFailedSessions(failedSessionsAlias);
        final INativeSQLBuilder knownSessions = getKnownSessions(knownSessionsAlias);

        final INativeSQLBuilder builder = getNativeSQLBuilder()
                .select(
                        field(TABLE_ALIAS, KEY, KEY),
                        field(TABLE_ALIAS, PARENT, PARENT),
                        field(TABLE_ALIAS, VALUE, VALUE),
                        field(TABLE_ALIAS, VERSION_FIELD, VERSION_FIELD),
                        field(TABLE_ALIAS, CREATE_TIME, CREATE_TIME),
                        field(TABLE_ALIAS, UPDATE_TIME, UPDATE_TIME),
                        field(TABLE_ALIAS, MODE_FIELD, MODE_FIELD),
                        field(TABLE_ALIAS, SESSION_ID, SESSION_ID)
                )
                .from(prpcClass, TABLE_ALIAS)

                // (SKVS.pyKey = parent OR SKVS.pyParent = parent OR SKVS.pyParent like 'parent/%')
                // AND the same session conditions as for a single key
                .where(
                        filter("isKey", "SKVS.pyKey", OperatorType.EQ, parent, true),
                        filter("child", "SKVS.pyParent", OperatorType.EQ, parent, true),
                        filter("descendant", "SKVS.pyParent", OperatorType.LIKE, parent + "/" + "%", true),

                        filter("sessionNull", "SKVS.pySessionId", OperatorType.ISNULL, "", true),

                        subQueryFilter("known", "SKVS.pySessionId", OperatorType.IN, knownSessionsAlias),
                        subQueryFilter("notTimedOut", "SKVS.pySessionId", OperatorType.NOTIN, failedSessionsAlias)
                )
                .addSubQuery(failedSessions)
                .addSubQuery(knownSessions)
                .filterLogic("(isKey OR child OR descendant) AND (sessionNull OR (known AND notTimedOut))")
                .setMaxRecords(0);

        final List<StringMap> results = dataProvider.executeNativeSQL(builder);
        checkNotNull(results);
        return results;
    }


    /**
     * Lists every session id in the registry class. A row whose session is in this list counts as
     * known, whatever its last-seen time.
     */
    private INativeSQLBuilder getKnownSessions(final String knownSessionsAlias) {
        return getNativeSQLBuilder()
                .select(field(knownSessionsAlias, SESSION_ID, SESSION_ID))
                .from(registryPrpcClass, knownSessionsAlias);
    }

    /**
     * Lists registry sessions whose last-seen time is at or below a value computed by
     * SubtractDecimal from the row's timeout and the current clock time. The clock is read when
     * the subquery is built, so the cutoff is fixed for that one statement.
     */
    private INativeSQLBuilder getFailedSessions(final String failedSessionsAlias) {
        return getNativeSQLBuilder()
                .select(field(failedSessionsAlias, SESSION_ID, SESSION_ID))
                .from(registryPrpcClass, failedSessionsAlias)
                .where(
                        // alias.pyLastSeenDateTime <= now - alias.pyTimeout
                        filter("pyLastSeenDateTime",
                                failedSessionsAlias + "." + "pyLastSeenDateTime", OperatorType.LTE,
                                function("SubtractDecimal",
                                        parameter(failedSessionsAlias + "." + "pyTimeout"),
                                        parameter(Long.toString(clock.millis()), true)
                                ))
                )
                .filterLogic("pyLastSeenDateTime");
    }

    /**
     * Maps one result row to a Value. The mode column is selected but not copied. Long.valueOf
     * throws NumberFormatException if the version, create or update column is null or not numeric.
     */
    private Value deserialize(final StringMap map) {
        return Value.builder(map.getString(KEY), map.getString(VALUE))
                .withParent(map.getString(PARENT))
                .withVersion(Long.valueOf(map.getString(VERSION_FIELD)))
                .createdOn(Long.valueOf(map.getString(CREATE_TIME)))
                .updatedOn(Long.valueOf(map.getString(UPDATE_TIME)))
                .withSessionId(map.getString(SESSION_ID))
                .build();
    }

    @Override
    public void putEphemeral(final String sessionId, final String key, final String value)
            throws PersistenceException {
        // Ephemeral entries are tied to the session id, which the upsert then uses both for
        // matching and for storage.
        put(sessionId, key, value, MODE.EPHEMERAL);
    }

    @Override
    public void putPersistent(final String key, final String value)
            throws PersistenceException {
        // Persistent entries carry no session id, so reads always treat them as live and the
        // upsert matches on key alone.
        put(null, key, value, MODE.PERSISTENT);
    }

    /**
     * Upserts unconditionally. A matching row gets the new value and update time, and its version
     * goes up by one. Otherwise a row is inserted with version 1 and equal create and update
     * times.
     */
    private void put(final String sessionId,
                     final String key,
                     final String value,
                     final MODE mode)
            throws PersistenceException {
        // The parent is stored so that subtree reads and removerAll can match children by
        // pyParent.
        final String parent = Path.from(key).getParent();
        final long insertTime = clock.millis();
        // Source row "N" for the merge. Version 1, the create time and the mode are used only by
        // the insert branch, because the update branch touches only the value, the update time and
        // the version.
        final List<ValueField> values = Lists.newArrayList(
                valueField(KEY, key),
                valueField(PARENT, parent),
                valueField(VALUE, value),
                valueField(VERSION_FIELD, Long.toString(1L)),
                valueField(CREATE_TIME, Long.toString(insertTime)),
                valueField(UPDATE_TIME, Long.toString(insertTime)),
                valueField(MODE_FIELD, mode.name())
        );
        // Rows are matched on the key. For ephemeral puts, the row's session must also equal
        // sessionId, so a key held by another session does not match and the insert branch runs
        // instead.
        final List<Filter> filters = Lists.newArrayList(
                filter(KEY, "SKVS.pyKey", OperatorType.EQ, "N.pyKey", false)
        );
        String filterLogic = KEY;
        final List<UpsertField> insertFields = Lists.newArrayList(
                upsertField(KEY),
                upsertField(PARENT),
                upsertField(VALUE),
                upsertField(VERSION_FIELD),
                upsertField(CREATE_TIME),
                upsertField(UPDATE_TIME),
                upsertField(MODE_FIELD)
        );
        if (mode == MODE.EPHEMERAL) {
            values.add(valueField(SESSION_ID, sessionId));
            filters.add(filter(SESSION_ID, "SKVS.pySessionId", OperatorType.EQ, sessionId, true));
            // Filter logic names must equal the filter names, here producing "pyKey AND
            // pySessionId".
            filterLogic += AND + SESSION_ID;
            insertFields.add(upsertField(SESSION_ID));
        }

        try {
            // upsert by item key: bump the version on update, insert a new row otherwise
            INativeSQLBuilder builder = getNativeSQLBuilder()
                    .mergeIntoClass(prpcClass, TABLE_ALIAS)
                    .using("N", values.toArray(new ValueField[0]))
                    .on(filters.toArray(new Filter[0]))
                    .filterLogic(filterLogic)
                    .whenMatchedThenUpdateColumn(
                            upsertField(VALUE),
                            upsertField(UPDATE_TIME),
                            upsertField(VERSION_FIELD,
                                    function("Add", parameter("SKVS.pyVersion"), parameter("1", true))
                            )
                    )
                    .whenNotMatchedThenInsertValue(
                            insertFields.toArray(new UpsertField[0])
                    );
            // The merge result is only null-checked, so the caller cannot tell whether a row was
            // inserted or updated.
            final List<StringMap> results = dataProvider.executeNativeSQL(builder);
            checkNotNull(results);
        } catch (final Exception e) {
            throw new PersistenceException("Cannot upsert entry [" + key + "] -> [" + value + "]", e);
        }
    }

    @Override
    public PutResult compareAndPutEphemeral(final String sessionId,
                                            final String key,
                                            final long currentVersion,
                                            final String newValue)
            throws PersistenceException {
        return compareAndPut(sessionId, key, currentVersion, newValue, MODE.EPHEMERAL);
    }

    @Override
    public PutResult compareAndPutPersistent(final String key,
                                             final long currentVersion,
                                             final String newValue)
            throws PersistenceException {
        return compareAndPut(null, key, currentVersion, newValue, MODE.PERSISTENT);
    }

    /**
     * A currentVersion of 0 means the caller expects no entry and takes the insert path. Any other
     * version must equal the stored one. Both paths return a failure, carrying the current value
     * when one exists, instead of overwriting a concurrent change.
     */
    private PutResult compareAndPut(final String sessionId,
                                    final String key,
                                    final long currentVersion,
                                    final String newValue,
                                    final MODE mode)
            throws PersistenceException {
        if (currentVersion == 0) {
            final String parent = Path.from(key).getParent();
            return insert(sessionId, key, parent, newValue, mode);
        }
        return update(sessionId, key, currentVersion, newValue, mode);
    }

    /**
     * Conditional update. With currentVersion 3, only a row with pyVersion = 3 (and the same
     * session, if ephemeral) is changed, and it is set to version 4.
     */
    private PutResult update(final String sessionId,
                             final String key,
                             final long currentVersion,
                             final String value,
                             final MODE mode)
            throws PersistenceException {

        final String parent = Path.from(key).getParent();

        final List<Filter> filters = Lists.newArrayList(
                filter(KEY, KEY, OperatorType.EQ, key, true),
                filter(VERSION_FIELD, VERSION_FIELD, OperatorType.EQ, Long.toString(currentVersion), true)
        );

        String filterLogic = KEY + AND + VERSION_FIELD;
        if (mode == MODE.EPHEMERAL) {
            filters.add(filter(SESSION_ID, SESSION_ID, OperatorType.EQ, sessionId, true));
            filterLogic += AND + SESSION_ID;
        }

        final long now = clock.millis();
        final List<StringMap> results;

        try {
            final INativeSQLBuilder builder = getNativeSQLBuilder()
                    .updateInClass(prpcClass)
                    .updateForColumns(
                            updateField(VALUE, value),
                            updateField(VERSION_FIELD, Long.toString(currentVersion + 1)),
                            updateField(UPDATE_TIME, Long.toString(now)))
                    .where(filters.toArray(new Filter[0]))
                    .filterLogic(filterLogic)
                    .setMaxRecords(0);
            results = dataProvider.executeNativeSQL(builder);
            checkNotNull(results);
        } catch (final Exception e) {
            throw new PersistenceException("Cannot update entry [" + key + "] -> [" + value + "]", e);
        }


        // No modified row means the version moved on, the key is missing, or another session owns
        // it. The current value is then re-read with get, which applies the session filter, so the
        // failure may carry no value.
        final boolean wasUpdated = wasModified(results);
        if (!wasUpdated) {
            final Optional<Value> current = get(key);
            return current.map(PutResult::failure).orElseGet(PutResult::failure);
        }

        // The success value is built locally rather than re-read, so it has no creation time.
        return PutResult.success(Value.builder(key, value)
                .withSessionId(sessionId)
                .withVersion(currentVersion + 1)
                .withParent(parent)
                .updatedOn(now)
                .build());
    }

    /**
     * Plain insert that depends on the store rejecting a duplicate key. That rejection is how a
     * concurrent creator of the same key is detected.
     */
    private PutResult insert(final String sessionId,
                             final String key,
                             final String parent,
                             final String value,
                             final MODE mode) throws PersistenceException {
        final long insertTime = clock.millis();
        final List<StringMap> results;
        try {
            final INativeSQLBuilder builder = getNativeSQLBuilder()
                    .insertIntoClass(prpcClass)
                    .insertForColumnsWithValues(
                            insertFieldWithValue(KEY, key),
                            insertFieldWithValue(PARENT, parent),
                            insertFieldWithValue(VALUE, value),
                            insertFieldWithValue(VERSION_FIELD, Long.toString(1)),
                            insertFieldWithValue(CREATE_TIME, Long.toString(insertTime)),
                            insertFieldWithValue(UPDATE_TIME, Long.toString(insertTime)),
                            insertFieldWithValue(MODE_FIELD, mode.name()),
                            insertFieldWithValue(SESSION_ID, sessionId));
            results = dataProvider.executeNativeSQL(builder);
            checkNotNull(results);
            // An insert reporting no modified rows throws here and goes through the same catch as
            // a database error.
            checkState(wasModified(results), "Did not insert entry");
        } catch (final Exception e) {
            // A duplicate key becomes a compare failure that carries the existing value if it is
            // still visible. Any other error is wrapped and thrown.
            if (isConstraintViolation(e)) {
                final Optional<Value> current = get(key);
                return current.map(PutResult::failure).orElseGet(PutResult::failure);
            } else {
                throw new PersistenceException("Cannot insert entry [" + key + "] -> [" + value + "]", e);
            }
        }

        return PutResult.success(Value.builder(key, value)
                .withSessionId(sessionId)
                .withVersion(1L)
                .withParent(parent)
                .updatedOn(insertTime)
                .createdOn(insertTime)
                .build());
    }

    @Override
    public void removerAll(final String parent) throws PersistenceException {
        // "/" is stored as the empty parent, as in getAll.
        if (parent.equals("/")) {
            removerAll("");
            return;
        }
        try {
            final INativeSQLBuilder builder = getNativeSQLBuilder().
                    deleteFromClass(prpcClass)
                    // where pyKey = parent OR pyParent = parent OR pyParent like 'parent/%'
                    .where(
                            filter("isKey", KEY, OperatorType.EQ, parent, true),
                            filter("isDirectChild", PARENT, OperatorType.EQ, parent, true),
                            filter("isChild", PARENT, OperatorType.LIKE, parent + "/" + "%", true)
                    ).filterLogic("isKey OR isDirectChild OR isChild");

            final List<StringMap> results = dataProvider.executeNativeSQL(builder);
            checkNotNull(results);
        } catch (final Exception e) {
            throw new PersistenceException("Could not remove all entries for parent: " + parent, e);
        }
    }

    @Override
    public void remove(final String key) throws PersistenceException {
        try {
            deleteByColumn(prpcClass, KEY, key);
        } catch (final Exception e) {
            throw new PersistenceException("Could not remove entry with key [" + key + "]", e);
        }
    }

    @Override
    public void clearSessions(final String... sessionIds) throws PersistenceException {
        try {
            deleteByColumn(prpcClass, SESSION_ID, sessionIds);
        } catch (final Exception e) {
            throw new PersistenceException("Cannot clear sessions: " + Arrays.toString(sessionIds), e);
        }
    }

    @Override
    public void clearFailedSessions() throws PersistenceException {
        try {
            final String failedSessionsAlias = "SRFS";
            final String allSessionsAlias = "SRAS";
            final INativeSQLBuilder failedSessions = getFailedSessions(failedSessionsAlias);
            final INativeSQLBuilder allSessions = getKnownSessions(allSessionsAlias);

            final INativeSQLBuilder builder = getNativeSQLBuilder()
                    .deleteFromClass(prpcClass, TABLE_ALIAS)
                    .where(
                            subQueryFilter("failedSession", "SKVS.pySessionId", OperatorType.IN, failedSessionsAlias),
                            subQueryFilter("unknownSession", "SKVS.pySessionId", OperatorType.NOTIN, allSessionsAlias)
                    )
                    .addSubQuery(failedSessions)
                    .addSubQuery(allSessions)
                    .filterLogic("failedSession OR unknownSession");

            final List<StringMap> results = dataProvider.executeNativeSQL(builder);
            checkNotNull(results);
        } catch (final Exception e) {
            throw new PersistenceException("Cannot delete entries for failed sessions", e);
        }
    }

    @Override
    public ImmutableList<Value> getAll() throws PersistenceException {
        final List<StringMap> results;
        try {
            // select all records
            final INativeSQLBuilder builder = getNativeSQLBuilder()
                    .select(
                            field(TABLE_ALIAS, KEY, KEY),
                            field(TABLE_ALIAS, PARENT, PARENT),
                            field(TABLE_ALIAS, VALUE, VALUE),
                            field(TABLE_ALIAS, VERSION_FIELD, VERSION_FIELD),
                            field(TABLE_ALIAS, CREATE_TIME, CREATE_TIME),
                            field(TABLE_ALIAS, UPDATE_TIME, UPDATE_TIME),
                            field(TABLE_ALIAS, MODE_FIELD, MODE_FIELD),
                            field(TABLE_ALIAS, SESSION_ID, SESSION_ID)
                    )
                    .from(prpcClass, TABLE_ALIAS)
                    .setMaxRecords(0);
            results = dataProvider.executeNativeSQL(builder);
            checkNotNull(results);
        } catch (final Exception e) {
            throw new PersistenceException("Cannot retrieve all entries", e);
        }
        if (results.isEmpty()) {
            return ImmutableList.of();
        }
        return results.stream().
                map(this::deserialize).
                collect(Collectors.collectingAndThen(
                        Collectors.toList(),
                        ImmutableList::copyOf));
    }

    @Override
    public void truncate() throws PersistenceException {
        truncate(prpcClass, TABLE_ALIAS);
    }

    @Override
    public int entries() throws PersistenceException {
        return getCount(prpcClass, TABLE_ALIAS);
    }
}
