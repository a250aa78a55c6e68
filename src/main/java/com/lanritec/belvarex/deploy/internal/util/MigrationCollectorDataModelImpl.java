/*
 * Reads, for a migration collector, the history records changed since a given time, keeping only
 * those whose pxSchemaName equals the requested schema. The database given at construction serves
 * both the query and getDatabase.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.deploy.internal.restorepoint.HistoryRecords;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;
import java.util.List;

/**
 * What a migration collector reads: the history records (kept in the shared data schema) of the
 * changes made since a time to instances stored in a given rules schema, the last one of each
 * instance.
 */
public class MigrationCollectorDataModelImpl
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final EngineDatabase mDB;

    public MigrationCollectorDataModelImpl(EngineDatabase aDB)
    {
        mDB = aDB;
    }

    public List<ClipboardPage> getLastChangesSince(String aSchema, Date aSince) throws DatabaseException
    {
        // The schema is compared ignoring case, so "RULES" matches a record naming "rules".
        // HistoryRecords picks the last change of each instance, and this filter decides which of
        // its records are kept.
        return new HistoryRecords(mDB).lastChangesSince(aSince, record -> aSchema.equalsIgnoreCase(record.getString("pxSchemaName")));
    }

    public EngineDatabase getDatabase()
    {
        return mDB;
    }
}
