/*
 * Reads indexable instances and their keys from the database and returns them as index content,
 * single results or key batches. Every DatabaseException is wrapped in a DatabaseIndexingException
 * whose message names the class being read. Each read gets a fresh LowLevelDatabaseAccess from the
 * provider. Reads of several instances go through the private fetchInstances. It chooses an
 * iterator by whether the class is external and wraps it in a TypeConversionIterator, which turns
 * clipboard pages into IndexContent. Single-instance reads use DatabaseInstanceReader and convert
 * the page when one is found, otherwise they return empty.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.facade.database.KeyCollection;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.DatabaseExternalInstanceIterator;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.DatabaseInstanceIterator;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.DatabaseInstanceReader;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.DatabaseKeyIterator;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.DatabaseKeyReader;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.TypeConversionIterator;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPageToIndexContentConverter;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;
import com.lanritec.platform.indexer.internal.infrastructure.facade.LowLevelDatabaseAccess;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;

public class DatabaseFacadeImpl implements DatabaseFacade {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Resolved on every call through get(), not once at construction, so each read gets the
     * provider's current access object.
     */
    private final Provider<LowLevelDatabaseAccess> lowLevelDatabaseProvider;
    /**
     * Converts fetched clipboard pages into IndexContent, both for single pages and through
     * TypeConversionIterator.
     */
    private final ClipboardPageToIndexContentConverter typeConverter;

    /**
     * Constructor
     * @param lowLevelDatabaseProvider  a provider acting as database access gateway
     * @param clipboardPageToIndexContentConverter converter from clipboards to document
     */
    @Inject
    public DatabaseFacadeImpl(final Provider<LowLevelDatabaseAccess> lowLevelDatabaseProvider,
                              final ClipboardPageToIndexContentConverter clipboardPageToIndexContentConverter) {
        this.lowLevelDatabaseProvider = Objects.requireNonNull(lowLevelDatabaseProvider);
        typeConverter = Objects.requireNonNull(clipboardPageToIndexContentConverter);
    }

    @Override
    public DatabaseIterator<IndexContent> fetchInstances(final IndexableEntity entity, final String className, final Collection<String> keys) {
        // The selector filters by key but sets no projection, so the full instances are fetched.
        final InstanceSelector instanceSelector = InstanceSelector.filter(DataModelFilterType.KEYS, keys);
        try {
            return fetchInstances(entity, className, instanceSelector);
        } catch (DatabaseException exception) {
            // The message names the entity's database class, not the className argument used for
            // the query.
            throw new DatabaseIndexingException("Failed retrieving the instances for batch indexing from DB (class '" + entity.getDbClassName() + "')", exception);
        }
    }

    @Override
    public Optional<IndexContent> fetchInstance(final IndexableEntity entity, final String pzInsKey) {
        try {
            final LowLevelDatabaseAccess lldb = lowLevelDatabaseProvider.get();
            final DatabaseInstanceReader instReader = new DatabaseInstanceReader();
            // A null page means no row matched the key and becomes an empty Optional rather than
            // an error.
            final ClipboardPage clipboardPage = instReader.fetchSingleInstance(entity, pzInsKey, lldb);

            if (null != clipboardPage) {
                return Optional.of(typeConverter.toIndexContent(clipboardPage, entity));
            }

            return Optional.empty();
        } catch(DatabaseException exception) {
            throw new DatabaseIndexingException("Failed retrieving the instance for indexing from DB (class '" + entity.getDbClassName() + "')", exception);
        }
    }

    @Override
    public DatabaseIterator<KeyCollection> fetchKeysInBulk(IndexableEntity entity, String className, int batchSize) {
        try {
            final LowLevelDatabaseAccess lldb = lowLevelDatabaseProvider.get();
            final DatabaseKeyReader keyReader = new DatabaseKeyReader();
            // Only building the iterator is covered by the try. Failures raised later, while the
            // caller iterates the result, are not wrapped here.
            ResultIteratorResultPackager packager  = keyReader.fetchKeysFor(className, lldb);

            return new DatabaseKeyIterator(entity, className,
                    packager, packager.getResultIter(), batchSize);
        } catch(DatabaseException exception) {
            throw new DatabaseIndexingException("Failed retrieving the instance keys for batch indexing from DB (class '" + className + "')", exception);
        }
    }

    @Override
    public DatabaseIterator<IndexContent> fetchInstancesKeys(final IndexableEntity entity, final String className, final Collection<String> pzInsKeys) {
        // The projection limits the non-external query to the entity's key properties. The
        // external path uses only the filter elements and does not apply this projection.
        final InstanceSelector instanceSelector = InstanceSelector.builder()
                .filter(DataModelFilterType.KEYS, pzInsKeys)
                .projection(entity.getKeyProperties())
                .build();
        try {
            return fetchInstances(entity, className, instanceSelector);
        } catch (DatabaseException exception) {
            throw new DatabaseIndexingException("Failed retrieving the instance keys for attachment batch indexing from DB (class '" + className + "')", exception);
        }
    }

    @Override
    public Optional<IndexContent> fetchInstanceKeys(final IndexableEntity entity, final String pzInsKey) {
        try {
            final LowLevelDatabaseAccess lldb = lowLevelDatabaseProvider.get();
            final DatabaseInstanceReader instReader = new DatabaseInstanceReader();
            ClipboardPage clipboardPage;

            // Key-only reading is used only for non-external classes, while external classes load
            // the whole instance. The check uses the entity's database class name, not a className
            // argument.
            if(lldb.isExternalClass(lldb.getClassDef(entity.getDbClassName()))) {
                clipboardPage = instReader.fetchSingleInstance(entity, pzInsKey, lldb);
            } else {
                clipboardPage = instReader.fetchSingleInstanceKeys(entity, pzInsKey, lldb);
            }

            // A null page becomes empty; otherwise the page is converted with the same converter
            // used for full instances.
            return Optional.ofNullable(clipboardPage).map(page -> typeConverter.toIndexContent(page, entity));
        } catch(DatabaseException exception) {
            throw new DatabaseIndexingException("Failed retrieving the instance for indexing from DB (class '" + entity.getDbClassName() + "')", exception);
        }
    }

    /**
     * Checked DatabaseException propagates so that each public caller can wrap it with its own
     * message.
     */
    private DatabaseIterator<IndexContent> fetchInstances(final IndexableEntity entity, final String className, final InstanceSelector instanceSelector) throws DatabaseException {
        final LowLevelDatabaseAccess lldb = lowLevelDatabaseProvider.get();
        DatabaseIterator<ClipboardPage> instanceIterator = selectInstanceIterator(entity, className, instanceSelector, lldb);
        return new TypeConversionIterator(typeConverter, entity, instanceIterator);
    }
    
    private DatabaseIterator<ClipboardPage> selectInstanceIterator(final IndexableEntity entity, final String className, final InstanceSelector instanceSelector, LowLevelDatabaseAccess lldb) throws DatabaseException {
        // For an external class, the iterator walks the selector's filter elements, such as the
        // given keys, against the access object. No query packager is built in that case.
        if (lldb.isExternalClass(lldb.getClassDef(className))) {
            return new DatabaseExternalInstanceIterator(lldb, instanceSelector.getFilterElements().iterator());
        }

        final DatabaseInstanceReader instReader = new DatabaseInstanceReader();
        final ResultIteratorResultPackager packager = instReader.fetchInstancesForClass(className, instanceSelector, lldb);
        // The packager and its result iterator are passed together, so the query result is read as
        // the returned iterator advances.
        return new DatabaseInstanceIterator(entity, packager, packager.getResultIter());
    }
}
