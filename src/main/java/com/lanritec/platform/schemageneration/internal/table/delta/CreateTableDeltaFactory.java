/*
 * Assisted-inject factory that builds a CreateTableDelta for the given SQLTable, with its renderer
 * injected.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.lanritec.platform.schemageneration.internal.table.SQLTable;

public interface CreateTableDeltaFactory
{
    @SuppressWarnings("unused")
    String VERSION = "$Id:$";

    CreateTableDelta create(SQLTable aTable);
}
