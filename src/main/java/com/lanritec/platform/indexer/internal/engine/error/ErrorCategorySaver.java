/*
 * Records an error category against an indexable entity in the stored indexing progress, and the
 * exception handlers use it to persist the category they pick. It builds an IndexingProgress keyed
 * by the entity's group name and entity name, carrying only the given category, and passes it to
 * the progress facade. A DatabaseException from the facade becomes an unchecked PRRuntimeException
 * whose message names the category and the entity key.
 */
package com.lanritec.platform.indexer.internal.engine.error;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.facade.database.IndexingProgressUpdateType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import javax.inject.Inject;

public class ErrorCategorySaver {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final DatabaseIndexingProgressFacade databaseIndexingProgressFacade;

	@Inject
	public ErrorCategorySaver(DatabaseIndexingProgressFacade databaseIndexingProgressFacade) {
		this.databaseIndexingProgressFacade = databaseIndexingProgressFacade;
	}

	public void save(ErrorCategory errorCategory, IndexableEntity entity) {
		IndexingProgress indexingProgress = IndexingProgress.builder(entity.getGroupName(), entity.getEntityName()).addErrors(errorCategory)
				.build();

		try {
			// The update is requested for the ERROR_MSG type alone, so only the error part of the
			// stored progress is targeted.
			databaseIndexingProgressFacade.updateIndexingProgress(indexingProgress, ImmutableSet.of(IndexingProgressUpdateType.ERROR_MSG));
		} catch (DatabaseException e) {
			throw new PRRuntimeException("Unable to save the error category '" + errorCategory
					+ "' for indexable entity '" + entity.getKey() + "' in the database.", e);
		}
	}

}
