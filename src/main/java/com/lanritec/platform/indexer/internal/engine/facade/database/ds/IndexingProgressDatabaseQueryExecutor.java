package com.lanritec.platform.indexer.internal.engine.facade.database.ds;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.IndexingProgressUpdateType;
import com.lanritec.platform.indexer.internal.infrastructure.facade.LowLevelDatabaseAccess;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * An executor for querying the database about "Log-Indexing-Progress" table records.
 */
public class IndexingProgressDatabaseQueryExecutor {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(IndexingProgressDatabaseQueryExecutor.class);
    private static final String TABLE_PREFIX = "IP";

    private final PRDataProviderForModules dataProvider;
    private final Supplier<PRThread> threadSupplier;
    private final Supplier<EngineDatabase> engineDatabaseSupplier;
    private volatile String fullTableName;

    /**
     * Create an instance of {@link IndexingProgressDatabaseQueryExecutor}
     *
     * @param dataProvider data provider
     */
    @Inject
    public IndexingProgressDatabaseQueryExecutor(final PRDataProviderForModules dataProvider) throws DatabaseException {
        // Binds the thread supplier to the current request's thread, so each call resolves the
        // thread at call time.
        this(dataProvider, ThreadContainer::get);
    }

    /**
     * Constructor for unit testing purposes.
     *
     * @param dataProvider   data provider
     * @param threadSupplier BelvaRexThread supplier
     */
    @VisibleForTesting
    public IndexingProgressDatabaseQueryExecutor(final PRDataProviderForModules dataProvider, final Supplier<PRThread> threadSupplier) throws DatabaseException {
        this(dataProvider, threadSupplier, () -> {
            // A new low-level access object is built on every supplier call, using the thread
            // current at that moment.
            return new LowLevelDatabaseAccess(dataProvider, threadSupplier.get()).getEngineDb();
        });
    }

    /**
     * Constructor for unit testing purposes.
     *
     * @param dataProvider    data provider
     * @param threadSupplier  pega thread supplier
     * @param engineDbSupplier supplier of the engine db
     */
    @VisibleForTesting
    public IndexingProgressDatabaseQueryExecutor(
            final PRDataProviderForModules dataProvider,
            final Supplier<PRThread> threadSupplier,
            final Supplier<EngineDatabase> engineDbSupplier) throws DatabaseException {
        this.threadSupplier = Objects.requireNonNull(threadSupplier);
        this.dataProvider = Objects.requireNonNull(dataProvider);
        this.engineDatabaseSupplier = Objects.requireNonNull(engineDbSupplier);
    }

    /**
     * Create "Log-Indexing-Progress" record in database.
     *
     * @param clipboardPage object that contains data provided in the indexing progress record database table.
     * @throws DatabaseException when {@link EngineDatabase} throws exception
     */
    public void saveIndexingProgress(final ClipboardPage clipboardPage) throws DatabaseException {
        if (oLog.isTraceEnabled()) {
            oLog.trace("[Indexer][Status] Saving initial indexing progress for '%s:%s'",
                    clipboardPage.getString("pzAppId"), clipboardPage.getString("pzEntityName"));
        }
        // The two false flags are passed through as the engine defines them; the record goes in
        // exactly as the page holds it.
        engineDatabaseSupplier.get().save(clipboardPage, false, false);
    }

    /**
     * Updates "Log-Indexing-Progress" record in database. Record is identified using groupName and entityName properties of
     * given indexing progress.
     *
     * @param progress       indexing progress object
     * @param whatToUpdate set of update types that will set appropriate updates to perform on database record
     * @throws DatabaseException if any database error occurred
     */
    public void updateIndexingProgress(
            IndexingProgress progress,
            final Set<IndexingProgressUpdateType> whatToUpdate) throws DatabaseException {
        final DateTimeUtils dateTimeUtils = threadSupplier.get().getDateTimeUtils();
        final IndexingProgressUpdateQueryBuilder queryBuilder = new IndexingProgressUpdateQueryBuilder(dateTimeUtils, dataProvider.getDatabaseType());
        // Checked after the builder is made but before any visitor runs; an empty set would
        // otherwise fail later in build() with a less clear state error.
        Preconditions.checkArgument(!whatToUpdate.isEmpty(), "whatToUpdate set cannot be empty.");
        // Each update type adds its own SET fragment; the order of the set decides the order of
        // the fragments in the query.
        whatToUpdate.forEach(updateType -> updateType.accept(queryBuilder, progress));
        executeSqlQuery(queryBuilder.build(progress.getGroupName(), progress.getEntityName(), retrieveFullIndexingProcessTableName()));
    }

    /**
     * Retrieves "Log-Indexing-Progress" record from database. Record is identified using appId and entityName properties.
     *
     * @param appId      application id
     * @param entityName fully qualified entity name
     * @return {@link StringMap} containing the indexing progress entity
     */
    public StringMap getIndexingProgress(final String appId, final String entityName) {


        // Security is turned off on the builder so the lookup of this log class is not filtered by
        // the caller's access rights.
        final INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) this.dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false).select().from("Log-Indexing-Progress", TABLE_PREFIX).
                where(NativeSQL.filter("A", TABLE_PREFIX + ".pzAppId", OperatorType.EQ, appId, true),
                        NativeSQL.filter("B", TABLE_PREFIX + ".pzEntityName", OperatorType.EQ, entityName, true)
                )
                .filterLogic("A AND B");

        final List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder, threadSupplier.get());
        // Only the first row is returned when several match; null, not an empty map, means no
        // record.
        return CollectionUtils.isNotEmpty(results) ? results.get(0) : null;
    }

    /**
     * Deletes "Log-Indexing-Progress" record from database. Record is identified using appId and entityName properties.
     *
     * @param appId      application id
     * @param entityName fully qualified entity name
     * @return deleted record if it was present in the database.
     */
    public Optional<StringMap> deleteIndexingProgress(final String appId, final String entityName) {
        final INativeSQLBuilder deleteIndexingProgressBuilder;
        try {
            // Building a delete on this class can be refused by the builder; that checked
            // exception is rethrown unchecked with the keys for context.
            deleteIndexingProgressBuilder = ((NativeSQLBuilder) this.dataProvider.getNativeSQLBuilder()).setSecurityEnabled(false).deleteFromClass("Log-Indexing-Progress", TABLE_PREFIX).
                    where(NativeSQL.filter("A", TABLE_PREFIX + ".pzAppId", OperatorType.EQ, appId, true),
                            NativeSQL.filter("B", TABLE_PREFIX + ".pzEntityName", OperatorType.EQ, entityName, true)
                    )
                    .filterLogic("A AND B");
        } catch (RuleSaveNotSupportedException e) {
            final String message = String.format("Cannot delete indexing progress for appId [%s], entityName [%s]", appId, entityName);
            throw new IndexerException(message, e);
        }
        final List<StringMap> results = dataProvider.executeNativeSQL(deleteIndexingProgressBuilder, threadSupplier.get());
        // A null first row is treated the same as no row and yields an empty Optional.
        return CollectionUtils.isNotEmpty(results) ? Optional.ofNullable(results.get(0)) : Optional.empty();
    }

    /**
     * Executes given SQL update query.
     *
     * @param query SQL query.
     * @throws DatabaseException if any database error occurred during query execution.
     */
    private void executeSqlQuery(final String query) throws DatabaseException {
        final EngineDatabase engineDatabase = engineDatabaseSupplier.get();
        // The list page only carries pyObjClass so executeRDB knows which class the raw statement
        // targets.
        final ClipboardPage listPage = engineDatabase.getThread().createPage("Code-Pega-List", null);
        listPage.putString("pyObjClass", "Log-Indexing-Progress");

        // The changed-row count is only logged; zero rows is not treated as an error.
        final int changes = engineDatabase.executeRDB(query, listPage);

        if (oLog.isTraceEnabled()) {
            oLog.trace("[Indexer][Status] Indexing progress update: changed rows = %d | query = '%s'", changes, query);
        }
    }

    /**
     * Retrieve the full name of {@link IndexingProgress} database table.
     *
     * @return full name of the log indexing progress table.
     * @throws DatabaseException when {@link EngineDatabase} throws exception
     */
    @VisibleForTesting
    String retrieveFullIndexingProcessTableName() throws DatabaseException {
        // Double-checked lazy init: the field is volatile so a thread skipping the lock sees a
        // fully built name; the lookup runs at most once per instance unless it throws, in which
        // case the next call retries.
        if (null == fullTableName) {
            synchronized (this) {
                if (null == fullTableName) {
                    // The name is built in a local and the field is written once inside the lock,
                    // so a thread outside the lock never sees the unqualified name.
                    String tableName = dataProvider.getClassMap().getDef("Log-Indexing-Progress").getTable().getTableName();
                    final String indexingProgressTableSchemaName = dataProvider.getClassMap().getDef("Log-Indexing-Progress").getBaseClass().getSchemaName();

                    // With no schema name the bare table name is used, e.g. "pr_log" stays
                    // "pr_log" but schema "data" gives "data.pr_log".
                    if (!Strings.isNullOrEmpty(indexingProgressTableSchemaName)) {
                        tableName = indexingProgressTableSchemaName + "." + tableName;
                    }
                    fullTableName = tableName;
                }
            }
        }

        return fullTableName;
    }
}
