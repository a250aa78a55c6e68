/*
 * Describes a table that must be created. It holds the SQLTable and, when asked for DDL, has the
 * TableRenderer produce the create statements from the DB info map and multi-tenant policy. The
 * renderer's list is widened to IDDLExecutionWrapper. Runtime exceptions from rendering pass
 * through ExceptionHelper.wrapRuntimeExceptions inside a method declared to throw
 * SchemaGenerationException.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.google.inject.assistedinject.Assisted;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.ExceptionHelper;
import com.lanritec.platform.schemageneration.internal.GenericCastHelper;
import com.lanritec.platform.schemageneration.internal.renderer.TableRenderer;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class CreateTableDelta
    implements TableDelta
{
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SQLTable table;
    private final TableRenderer tableRenderer;

    /**
     * The table is supplied per call through assisted injection, and the renderer by the injector.
     */
    @Inject
    public CreateTableDelta(
        @Assisted SQLTable aTable,
        TableRenderer aTableRenderer)
    {
        table = aTable;
        tableRenderer = aTableRenderer;
    }

    public SQLTable getTable()
    {
        return table;
    }

    @Override
    public List<IDDLExecutionWrapper> getDDL(
        DBInfoMap aDBInfoMap,
        MultiTenantPolicy aPolicy,
        Map<String, TargetDatabaseTable> aTableMappings)
        throws SchemaGenerationException
    {
        // The rendering runs as a lambda so that ExceptionHelper can catch runtime exceptions
        // thrown during it. upcastList only widens the element type of the renderer's list.
        return ExceptionHelper.wrapRuntimeExceptions(() -> GenericCastHelper
            .upcastList(tableRenderer.getCreateDDL(table, aDBInfoMap, aPolicy)));

    }
}
