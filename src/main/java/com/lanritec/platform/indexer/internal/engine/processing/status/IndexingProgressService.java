package com.lanritec.platform.indexer.internal.engine.processing.status;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.EntityStatusInfo;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.priv.biindexing.IndexingResultType;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusType;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

/**
 * It is responsible for resolving the indexing status for given entity. The status is constructed using data stored in
 * {@link DatabaseIndexingProgressFacade}
 *
 */
public class IndexingProgressService {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final DatabaseIndexingProgressFacade databaseIndexingProgressFacade;

    @Inject
    public IndexingProgressService(final DatabaseIndexingProgressFacade databaseIndexingProgressFacade) {
        // Fails at construction time so that a missing facade cannot surface later as a null
        // dereference.
        this.databaseIndexingProgressFacade = Objects.requireNonNull(databaseIndexingProgressFacade);
    }

    /**
     * Resolve the status and its result for given entity name.
     *
     * @param groupId    - the group id to which entity belongs
     * @param entityName - the entity fully qualified name
     * @return the pojo containing status, its result and all information used to
     * find these came up with this verdict.
     */
    public EntityStatusInfo getIndexingProgress(final String groupId,
                                                final String entityName) {
        // Both arguments must be non-empty; null or "" throws IllegalArgumentException before any
        // database read.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(groupId), "GroupId must be provided");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(entityName), "EntityName must be provided");

        try {
            final Optional<IndexingProgress> indexingProgressOpt = databaseIndexingProgressFacade.getIndexingProgress(groupId, entityName);
            if (!indexingProgressOpt.isPresent()) {
                // An entity with no stored record is reported as NEW with result OK and empty
                // progress, never as null.
                return createDefaultStatus(groupId, entityName);
            }
            return resolveStatus(indexingProgressOpt.get());

        } catch (DatabaseException exception) {
            // The checked database error is wrapped unchecked with the group and entity in the
            // message, so callers need not declare it.
            throw new PRRuntimeException("Unable to read the indexing progress for '" + groupId + ":" + entityName + "'", exception);
        }
    }

    /**
     * Computes status and its result for given indexing progress information
     *
     * @param indexingProgress - the indexing progress data.
     * @return the pojo containing status, its result and all information used to
     * find these came up with this verdict.
     */
    private EntityStatusInfo resolveStatus(final IndexingProgress indexingProgress) {
        final IndexingStatusType indexingStatusType = computeStatus(indexingProgress);
        final IndexingResultType indexingResultType = computeIndexingResult(indexingProgress);

        return EntityStatusInfo.builder()
            .status(indexingStatusType)
            .result(indexingResultType)
            .progress(indexingProgress)
            .build();
    }

    private EntityStatusInfo createDefaultStatus(final String appId,
                                                 final String entityName) {
        return EntityStatusInfo.builder()
            .result(IndexingResultType.OK)
            .status(IndexingStatusType.NEW)
            .progress(IndexingProgress.builder(appId, entityName).build())
            .build();
    }

    private IndexingStatusType computeStatus(final IndexingProgress indexingProgress) {
        // The order sets precedence: a record that is both cancelled and pending reports
        // CANCELLED, and one that is pending and finished reports PENDING.
        if (indexingProgress.isCancelled()) {
            return IndexingStatusType.CANCELLED;
        }
        if (indexingProgress.isPending()) {
            return IndexingStatusType.PENDING;
        }
        if (indexingProgress.isFinished()) {
            return IndexingStatusType.FINISHED;
        }
        // Anything not cancelled, pending or finished counts as in progress.
        return IndexingStatusType.IN_PROGRESS;
    }

    private IndexingResultType computeIndexingResult(final IndexingProgress indexingProgress) {
        // Any failed count or any recorded error makes the result FAILED, even when the status is
        // FINISHED.
        if (indexingProgress.getFailed() == 0
            && indexingProgress.getErrors().isEmpty()) {
            return IndexingResultType.OK;
        }
        return IndexingResultType.FAILED;
    }

}
