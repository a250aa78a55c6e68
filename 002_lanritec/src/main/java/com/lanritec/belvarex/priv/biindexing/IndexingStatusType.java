package com.lanritec.belvarex.priv.biindexing;

/**
 * Represents type of indexing requested for the entity: NEW for a newly
 * created indexing request, IN_PROGRESS for ones that are being processed
 * and FINISHED
 */
public enum IndexingStatusType
{
    NEW, IN_PROGRESS, FINISHED
}
