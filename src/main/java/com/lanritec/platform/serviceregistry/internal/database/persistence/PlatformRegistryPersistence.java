/*
 * Stores service registry entries as rows of a platform class, using native SQL built with the
 * inherited builder and run by the data provider. Timestamps come from the AdjustingClock: insert
 * first adjusts it to the database time, while touch, the reads and the cleanup use the reading as
 * last adjusted. Each row holds the service fields, JSON-encoded meta and tags, a timeout in
 * milliseconds and a session id, which touch and delete use to address rows. Reads keep only rows
 * that pass a last-seen comparison built from the timeout and the current clock millis, and
 * clearFailedSessions deletes the rows that comparison rejects. Rows that are read are rebuilt
 * into ServiceDefinition objects and reduced to one per node and name.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.serviceregistry.ServiceDefinition;
import com.lanritec.platform.serviceregistry.internal.AdjustingClock;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;
import com.lanritec.platform.serviceregistry.internal.database.RegistryPersistence;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * This implementation of {@link RegistryPersistence} works over {@link NativeSqlBasedApi} and
 * stores services in 'System-Status-Registry-Services' table by default.
 */
public class PlatformRegistryPersistence extends NativeSqlBasedApi implements RegistryPersistence {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String NAME = "pyName";
    private static final String ADDRESS = "pyAddress";
    private static final String PORT = "pyPort";
    private static final String STATE = "pyState";
    private static final String NODE_ID = "pyNodeId";
    private static final String VERSION_FIELD = "pyVersion";
    private static final String META = "pyMeta";
    private static final String TAGS = "pyTags";
    private static final String START_TIME = "pyStartTime";
    /**
     * These three column names and the alias are package-visible, unlike the other column names;
     * every column value is written as a string.
     */
    static final String LAST_SEEN_DATE_TIME = "pyLastSeenDateTime";
    static final String TIMEOUT = "pyTimeout";
    static final String SESSION_ID = "pySessionId";
    private static final String AND = " AND ";
    /**
     * Alias under which the class is read and deleted from; the where clauses reach columns
     * through it, as in SSR.pyTimeout.
     */
    static final String TABLE_ALIAS = "SSR";
    public static final String PRPC_CLASS = "System-Status-Registry-Services";

    /**
     * One mapper is reused for all meta and tag conversions, which Jackson supports once the
     * mapper is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final PRDataProviderForModules dataProvider;
    private final AdjustingClock clock;
    private final DatabaseTimeProvider databaseTimeProvider;
    /**
     * Class every statement targets; the injected constructor sets it to PRPC_CLASS.
     */
    private final String prpcClass;

    /**
     * Instantiates persistence using {@value PRPC_CLASS} class.
     *
     * @param dataProvider         data provider
     * @param clock                adjusting a clock used for filtering slots by 'time-to-live' requirement
     * @param databaseTimeProvider database time provider
     */
    @Inject
    public PlatformRegistryPersistence(PRDataProviderForModules dataProvider,
                                       AdjustingClock clock,
                                       DatabaseTimeProvider databaseTimeProvider) {
        this(dataProvider, clock, databaseTimeProvider, PRPC_CLASS);
    }

    /**
     * Instantiates persistence using {@code prpcClass}.
     *
     * @param dataProvider         data provider
     * @param clock                adjusting a clock used for filtering slots by 'time-to-live' requirement
     * @param databaseTimeProvider database time provider
     * @param prpcClass            target class for persisting data
     */
    @VisibleForTesting
    public PlatformRegistryPersistence(PRDataProviderForModules dataProvider,
                                       AdjustingClock clock,
                                       DatabaseTimeProvider databaseTimeProvider,
                                       String prpcClass) {
        super(dataProvider);
        // The provider is passed to the base class and also kept here for the direct
        // executeNativeSQL and batch calls.
        this.dataProvider = dataProvider;
        this.clock = clock;
        this.databaseTimeProvider = databaseTimeProvider;
        this.prpcClass = prpcClass;
    }

    /**
     * Stores the row under a fresh random UUID and returns that id, which the caller needs to
     * touch or delete the entry later.
     */
    @Override
    public String insert(ServiceDefinition service) throws PersistenceException {
        String sessionId = UUID.randomUUID().toString();
        insert(service, sessionId);
        return sessionId;
    }

    /**
     * Stores the row under the session id the definition already carries; this method does not
     * check that id.
     */
    @Override
    public void insertWithId(ServiceDefinition service) throws PersistenceException {
        insert(service, service.getSessionId());
    }

    /**
     * Writes one row. Any exception from reading the definition, serializing JSON or running the
     * SQL is wrapped in a PersistenceException that names the service.
     */
    private void insert(ServiceDefinition service, String sessionId) throws PersistenceException {
        try {
            // The clock is adjusted to the database time before it is read, and that single
            // reading is used as both start time and last-seen time, so a new row starts with the
            // two equal.
            clock.adjustTo(databaseTimeProvider.get());
            String currentTime = Long.toString(clock.millis());
            // An absent port or version is written as null, meta and tags are written as JSON
            // text, and the timeout is written in milliseconds, so a 30-second timeout is stored
            // as 30000.
            INativeSQLBuilder builder = getNativeSQLBuilder()
                    .insertIntoClass(prpcClass)
                    .insertForColumnsWithValues(
                            NativeSQL.insertFieldWithValue(NAME, service.getName()),
                            NativeSQL.insertFieldWithValue(ADDRESS, service.getAddress()),
                            NativeSQL.insertFieldWithValue(PORT, service.getPort().isPresent() ? Integer.toString(service.getPort().get()) : null),
                            NativeSQL.insertFieldWithValue(STATE, service.getState().get()),
                            NativeSQL.insertFieldWithValue(NODE_ID, service.getNodeId()),
                            NativeSQL.insertFieldWithValue(VERSION_FIELD, service.getVersion().orElse(null)),
                            NativeSQL.insertFieldWithValue(META, MAPPER.writeValueAsString(service.getMeta())),
                            NativeSQL.insertFieldWithValue(TAGS, MAPPER.writeValueAsString(service.getTags())),
                            NativeSQL.insertFieldWithValue(START_TIME, currentTime),
                            NativeSQL.insertFieldWithValue(LAST_SEEN_DATE_TIME, currentTime),
                            NativeSQL.insertFieldWithValue(TIMEOUT, Long.toString(service.getTimeout().toMillis())),
                            NativeSQL.insertFieldWithValue(SESSION_ID, sessionId));
            List<StringMap> results = dataProvider.executeNativeSQL(builder);
            // The result is checked only for null; a null throws inside the try and so reaches the
            // caller as a PersistenceException.
            Preconditions.checkNotNull(results);
        } catch (Exception e) {
            throw new PersistenceException("Cannot insert service entry: " + service, e);
        }
    }


    /**
     * Updates specified services by setting current epoch time and their state from
     * provided map of session ids and service definitions.
     * <p>
     * The greatest effort is made to do the update for all of the provided services,
     * however this should not be treated as an atomic operation.
     *
     * @param sessions map of session ids and service definitions to be updated
     * @return immutable list of services which weren't updated
     * @throws PersistenceException when the update in the repository fails
     */
    @Override
    public ImmutableList<ServiceDefinition> touch(Map<String, ServiceDefinition> sessions) throws PersistenceException {
        // No SQL is run for an empty map, and nothing is reported as not updated.
        if (sessions.isEmpty()) {
            return ImmutableList.of();
        }
        // Fixed-order snapshot: batch rows are added in this order, which ties the i-th update
        // count to entries[i].
        Map.Entry<String, ServiceDefinition>[] entries = sessions.entrySet().toArray(new Map.Entry[0]);
        final int[] updates;
        try {
            // A single UPDATE with placeholders [:1] for last seen, [:2] for state and [:3] for
            // the session id, filtered only by session id; it is run once in query-only mode, and
            // the same builder then serves as the batch template.
            INativeSQLBuilder builder = getNativeSQLBuilder().setQueryOnlyMode(true)
                    .updateInClass(prpcClass).updateForColumns(
                            NativeSQL.updateField(LAST_SEEN_DATE_TIME, "[:1]"),
                            NativeSQL.updateField(STATE, "[:2]"))
                    .where(NativeSQL.filter(SESSION_ID, SESSION_ID, OperatorType.EQ, "[:3]", true))
                    .filterLogic(SESSION_ID);
            dataProvider.executeNativeSQL(builder);
            // All rows in the batch share one clock reading; unlike insert, the clock is not
            // re-adjusted to the database time here.
            String currentTime = Long.toString(clock.millis());
            INativeSQLBatchExecutor batch = dataProvider.createNativeSQLBatch(builder);
            for (Map.Entry<String, ServiceDefinition> session : entries) {
                Map<String, String> preparedValues = new HashMap<>();
                preparedValues.put("[:1]", currentTime);
                // The state written is the one the definition holds now, so a touch can also
                // change a stored state.
                preparedValues.put("[:2]", session.getValue().getState().get());
                preparedValues.put("[:3]", session.getKey());
                batch.addToBatch(preparedValues);
            }
            updates = batch.executeBatch();
        } catch (Exception e) {
            throw new PersistenceException("Cannot update sessions " + sessions.keySet(), e);
        }

        // A count of 0 means no row had that session id, for instance because the row was already
        // deleted; those definitions are returned. Any non-zero count is treated as updated.
        ImmutableList.Builder<ServiceDefinition> notUpdated = ImmutableList.builder();
        for (int i = 0; i < updates.length; i++) {
            if (updates[i] == 0) {
                notUpdated.add(entries[i].getValue());
            }
        }

        return notUpdated.build();
    }


    /**
     * Deletes specified services.
     *
     * @param sessionIds IDs of the service sessions
     * @throws PersistenceException when deletion of the provided services fails
     */
    @Override
    public void delete(String... sessionIds) throws PersistenceException {
        // Deletion by session id is delegated to the base helper, and any failure is wrapped with
        // the requested ids.
        try {
            deleteByColumn(prpcClass, SESSION_ID, sessionIds);
        } catch (Exception e) {
            throw new PersistenceException("Cannot delete services: " + Arrays.toString(sessionIds), e);
        }
    }

    /**
     * Retrieves non-expired services with provided name.
     *
     * @param serviceName name of the service to be retrieved
     * @return immutable list of transformed into {@link ServiceDefinition} services
     * @throws PersistenceException when the services cannot be read
     */
    @Override
    public ImmutableList<ServiceDefinition> getServicesByName(String serviceName) throws PersistenceException {
        // Selects every stored column except last seen. Results are ordered by node id ascending
        // and start time descending, so transform keeps the newest row for each node.
        List<StringMap> results;
        try {
            // Both filters are named after their columns, and filterLogic joins those names with
            // AND: the name must match, and last seen must be greater than the SubtractDecimal
            // result of SSR.pyTimeout and the current clock millis.
            INativeSQLBuilder builder = getNativeSQLBuilder()
                    .select(
                            NativeSQL.field(TABLE_ALIAS, NAME, NAME),
                            NativeSQL.field(TABLE_ALIAS, ADDRESS, ADDRESS),
                            NativeSQL.field(TABLE_ALIAS, PORT, PORT),
                            NativeSQL.field(TABLE_ALIAS, STATE, STATE),
                            NativeSQL.field(TABLE_ALIAS, NODE_ID, NODE_ID),
                            NativeSQL.field(TABLE_ALIAS, VERSION_FIELD, VERSION_FIELD),
                            NativeSQL.field(TABLE_ALIAS, META, META),
                            NativeSQL.field(TABLE_ALIAS, TAGS, TAGS),
                            NativeSQL.field(TABLE_ALIAS, TIMEOUT, TIMEOUT),
                            NativeSQL.field(TABLE_ALIAS, START_TIME, START_TIME),
                            NativeSQL.field(TABLE_ALIAS, SESSION_ID, SESSION_ID))
                    .from(prpcClass, TABLE_ALIAS)
                    .where(
                            NativeSQL.filter(NAME, NAME, OperatorType.EQ, serviceName, true),
                            NativeSQL.filter(LAST_SEEN_DATE_TIME, LAST_SEEN_DATE_TIME, OperatorType.GT,
                                    NativeSQL.function("SubtractDecimal",
                                            NativeSQL.parameter(TABLE_ALIAS + '.' + TIMEOUT),
                                            NativeSQL.parameter(Long.toString(clock.millis()), true))))
                    .orderBy(new SortType[]{SortType.ASC, SortType.DESC},
                            NativeSQL.field(TABLE_ALIAS, NODE_ID, NODE_ID),
                            NativeSQL.field(TABLE_ALIAS, START_TIME, START_TIME))
                    .filterLogic(NAME + AND + LAST_SEEN_DATE_TIME)
                    .setMaxRecords(0);
            results = dataProvider.executeNativeSQL(builder);
            Preconditions.checkNotNull(results);
        } catch (Exception e) {
            throw new PersistenceException("Cannot get [" + serviceName + "] services", e);
        }
        return transform(results);
    }

    /**
     * Keeps the first definition seen for each node id plus '/' plus name key. With the query's
     * ordering this is the row with the latest start time: rows for node n1 and service a started
     * at 200 and then at 100 yield only the one started at 200. The output comes from HashMap
     * values, so it does not keep the SQL order. A row that cannot be parsed throws
     * IllegalStateException here, outside the callers' try blocks.
     */
    private ImmutableList<ServiceDefinition> transform(List<StringMap> results) {
        List<ServiceDefinition> services = results.stream().map(this::toService).collect(Collectors.toList());
        Map<String, ServiceDefinition> nodeToService = new HashMap<>();
        for (ServiceDefinition service : services) {
            nodeToService.putIfAbsent(service.getNodeId() + '/' + service.getName(), service);
        }
        return ImmutableList.copyOf(nodeToService.values());
    }


    /**
     * Retrieves all non-expired services.
     *
     * @return non-expired services
     * @throws PersistenceException when the services cannot be read
     */
    @Override
    public ImmutableList<ServiceDefinition> getAllServices() throws PersistenceException {
        // Same query as getServicesByName without the name filter, so filterLogic names only the
        // last-seen filter.
        List<StringMap> results;
        try {
            INativeSQLBuilder builder = getNativeSQLBuilder()
                    .select(
                            NativeSQL.field(TABLE_ALIAS, NAME, NAME),
                            NativeSQL.field(TABLE_ALIAS, ADDRESS, ADDRESS),
                            NativeSQL.field(TABLE_ALIAS, PORT, PORT),
                            NativeSQL.field(TABLE_ALIAS, STATE, STATE),
                            NativeSQL.field(TABLE_ALIAS, NODE_ID, NODE_ID),
                            NativeSQL.field(TABLE_ALIAS, VERSION_FIELD, VERSION_FIELD),
                            NativeSQL.field(TABLE_ALIAS, META, META),
                            NativeSQL.field(TABLE_ALIAS, TAGS, TAGS),
                            NativeSQL.field(TABLE_ALIAS, TIMEOUT, TIMEOUT),
                            NativeSQL.field(TABLE_ALIAS, START_TIME, START_TIME),
                            NativeSQL.field(TABLE_ALIAS, SESSION_ID, SESSION_ID))
                    .from(prpcClass, TABLE_ALIAS)
                    .where(NativeSQL.filter(LAST_SEEN_DATE_TIME, LAST_SEEN_DATE_TIME, OperatorType.GT,
                            NativeSQL.function("SubtractDecimal",
                                    NativeSQL.parameter(TABLE_ALIAS + '.' + TIMEOUT),
                                    NativeSQL.parameter(Long.toString(clock.millis()), true))))
                    .orderBy(new SortType[]{SortType.ASC, SortType.DESC},
                            NativeSQL.field(TABLE_ALIAS, NODE_ID, NODE_ID),
                            NativeSQL.field(TABLE_ALIAS, START_TIME, START_TIME))
                    .filterLogic(LAST_SEEN_DATE_TIME)
                    .setMaxRecords(0);
            results = dataProvider.executeNativeSQL(builder);
            Preconditions.checkNotNull(results);
        } catch (Exception e) {
            throw new PersistenceException("Cannot get services", e);
        }
        return transform(results);
    }

    /**
     * A utility method for clearing failed service registrations.
     */
    @Override
    public void clearFailedSessions() throws PersistenceException {
        // Deletes rows whose SSR.pyLastSeenDateTime is less than or equal to the same
        // SubtractDecimal expression that the reads compare with greater-than. The rows the reads
        // leave out as expired are therefore the ones removed, judged at the clock's current
        // reading. The filter is labelled TIMEOUT, and filterLogic refers to that label.
        try {
            INativeSQLBuilder builder = getNativeSQLBuilder()
                    .deleteFromClass(prpcClass, TABLE_ALIAS)
                    .where(NativeSQL.filter(TIMEOUT, TABLE_ALIAS + '.' + LAST_SEEN_DATE_TIME, OperatorType.LTE,
                            NativeSQL.function("SubtractDecimal",
                                    NativeSQL.parameter(TABLE_ALIAS + '.' + TIMEOUT),
                                    NativeSQL.parameter(Long.toString(clock.millis()), true))))
                    .filterLogic(TIMEOUT);
            List<StringMap> results = dataProvider.executeNativeSQL(builder);
            Preconditions.checkNotNull(results);
        } catch (Exception e) {
            throw new PersistenceException("Cannot clear failed services", e);
        }
    }


    /**
     * Truncates table with stored services.
     *
     * @throws PersistenceException when the table cannot be truncated
     */
    @Override
    public void truncate() throws PersistenceException {
        truncate(prpcClass, TABLE_ALIAS);
    }

    @Override
    public int entries() throws PersistenceException {
        return getCount(prpcClass, TABLE_ALIAS);
    }

    /**
     * Rebuilds a definition from one row. A blank port becomes null, and Ints.tryParse also yields
     * null for a non-numeric port. The stored milliseconds are converted to whole seconds by
     * truncation: 30000 gives 30 and 1500 gives 1. The state is held in a local so the supplier
     * passed to the builder returns that fixed value.
     */
    private ServiceDefinition toService(StringMap result) {
        try {
            String state = result.getString(STATE);
            // Meta must be a JSON object with string values and tags a JSON array of strings, the
            // shapes insert writes.
            Map<String, String> meta = MAPPER.readValue(result.getString(META), new TypeReference<Map<String, String>>() {
            });
            List<String> tags = MAPPER.readValue(result.getString(TAGS), new TypeReference<List<String>>() {
            });
            ServiceDefinition.Builder builder = ServiceDefinition
                    .builder(result.getString(NAME))
                    .address(result.getString(ADDRESS))
                    .port(StringUtils.isBlank(result.getString(PORT)) ? null : Ints.tryParse(result.getString(PORT)))
                    .sessionId(result.getString(SESSION_ID))
                    .state(() -> state)
                    .nodeId(result.getString(NODE_ID))
                    .version(result.getString(VERSION_FIELD))
                    .timeout(TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(result.getString(TIMEOUT))));
            meta.forEach(builder::meta);
            tags.forEach(builder::tag);
            return builder.build();
        } catch (IOException e) {
            // Only Jackson read failures are caught here; they become IllegalStateException
            // carrying the raw row.
            throw new IllegalStateException("Cannot deserialize record: " + result, e);
        }
    }

}
