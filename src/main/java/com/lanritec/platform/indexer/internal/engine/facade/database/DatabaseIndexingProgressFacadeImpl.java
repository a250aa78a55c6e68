/*
 * Saves, updates, reads and deletes indexing progress records through a query executor. The
 * injected converter turns an IndexingProgress into a clipboard page for saving, and turns a
 * StringMap result back into an IndexingProgress for reading. An update that includes counters
 * first recomputes processed from succeeded and failed. A read with no record gives an empty
 * Optional, and a delete reports the count taken from "pxResultCount", or 0 when there is none.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.facade.database.IndexingProgressUpdateType;
import com.lanritec.platform.indexer.internal.engine.facade.database.ds.IndexingProgressDatabaseQueryExecutor;
import com.lanritec.platform.indexer.internal.engine.facade.processing.BaseConverter;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

/**
 * Implementation of {@link DatabaseIndexingProgressFacade} that provides methods
 * for interacting with the indexing progress information stored in a database.
 */
public class DatabaseIndexingProgressFacadeImpl implements DatabaseIndexingProgressFacade {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Handles both directions: convertToClipboardPage when saving and convertFromStringMap when
     * reading.
     */
    private final BaseConverter<IndexingProgress> indexProgressConverter;
    private final IndexingProgressDatabaseQueryExecutor indexingProgressDatabaseQueryExecutor;

    @Inject
    public DatabaseIndexingProgressFacadeImpl(BaseConverter<IndexingProgress> indexProgressConverter, IndexingProgressDatabaseQueryExecutor indexingProgressDatabaseQueryExecutor) {
        this.indexProgressConverter = Objects.requireNonNull(indexProgressConverter);
        this.indexingProgressDatabaseQueryExecutor = Objects.requireNonNull(indexingProgressDatabaseQueryExecutor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveIndexingProgress(final IndexingProgress indexingProgress) throws DatabaseException {
        final ClipboardPage clipboardPage = indexProgressConverter.convertToClipboardPage(indexingProgress);
        indexingProgressDatabaseQueryExecutor.saveIndexingProgress(clipboardPage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateIndexingProgress(IndexingProgress indexingProgress, Set<IndexingProgressUpdateType> whatToUpdate) throws DatabaseException {
        // Processed always equals succeeded plus failed, whatever value the caller set; for
        // example 7 succeeded and 3 failed give 10 processed. Without COUNTERS in the set, the
        // progress is passed on unchanged.
        if (whatToUpdate.contains(IndexingProgressUpdateType.COUNTERS)) {
            // if counters need to be updated, we need to calculate proper value for 'processed' key
            indexingProgress = IndexingProgress.from(indexingProgress)
                    .processed(indexingProgress.getSucceeded() + indexingProgress.getFailed())
                    .build();
        }

        indexingProgressDatabaseQueryExecutor.updateIndexingProgress(indexingProgress, whatToUpdate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<IndexingProgress> getIndexingProgress(String appId, String entityName) {
        final StringMap result = indexingProgressDatabaseQueryExecutor.getIndexingProgress(appId, entityName);
        // A null result from the executor means no record for this app and entity, so it is
        // returned as empty instead of being converted.
        return result != null ? Optional.of(indexProgressConverter.convertFromStringMap(result)) : Optional.empty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int deleteIndexingProgress(final String appId, final String entityName) {
       // An empty result from the executor counts as 0 deleted records.
       return indexingProgressDatabaseQueryExecutor.deleteIndexingProgress(appId, entityName)
               .map(this::getResultCount).orElse(0);
    }

    private int getResultCount(final StringMap stringMap) {
        if (stringMap.containsKey("pxResultCount")) {
            // The count is parsed from its string form, so a non-numeric value throws
            // NumberFormatException. A map without the key gives 0.
            return Integer.valueOf(stringMap.getString("pxResultCount"));
        }
        return 0;
    }
}
