package com.lanritec.platform.schemageneration.internal.table.api;

import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.internal.table.AbstractSQLObject;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;

import java.util.Optional;

/**
 * The internal implementations of the table api which are
 * used by the schema generation implementation. This allows
 * us to hide the details of it from other clients to ensure
 * consistent domain logic across the internal classes.
 */
public interface InternalTableAPI<T extends AbstractSQLObject> extends Table {
    String VERSION = "$Id:$";

    /**
     * Is the XML where this table came from corrupt? If so, we need to flag it. Currently this is always false.
     *
     * @return False
     */
    default boolean isCorrupt() {
        // Corruption is currently never reported, so the CorruptXMLDelta branch in generateDelta
        // is never taken through this default.
        return false;
    }

    /**
     * Is the XML where this table came from empty? (Indicating a missing table)
     *
     * Currently false for {@link TableAPI}, and true for {@link EmptyTableAPI}
     *
     * @return false
     */
    @Override
    default boolean isEmpty() {
        return false;
    }

    /**
     * Is the XML where this table came from a view or a table?
     *
     * @return false for tables
     */
    @Override
    default boolean isView() {
        return false;
    }

    /**
     * Generates a tableDelta, which is an object that represents the differencces between the two tables.
     * @param modelTable  The model's representation of the table.  Both the source and model primary keys, indexes, and columns will be compared to the source
     * @param infoMap     the infomap containing the metadata for the database currently in use.
     * @throws SchemaGenerationException if comparison of modelTable fails
     * @return The {@link TableDelta} object describing the differencces between the two tables.
     */
    @Override
    default TableDelta generateDelta(Table modelTable, DBInfoMap infoMap) throws SchemaGenerationException {
        // With no table type passed, index names are not trimmed for table type; the cast throws
        // ClassCastException if the Table is not internal.
        return generateDelta((InternalTableAPI<?>) modelTable, infoMap, null);
    }

    /**
     * Generates a tableDelta, which is an object that represents the differencces between the two tables.
     * @param modelTable  The model's representation of the table.  Both the source and model primary keys, indexes, and columns will be compared to the source
     * @param infoMap     the infomap containing the metadata for the database currently in use.
     * @param tableType   The type of the table, used trim long index names for upgrades where required
     * @throws SchemaGenerationException Throws SchemaGenerationException
     * @return The {@link TableDelta} object describing the differencces between the two tables.
     */
    @Override
    default TableDelta generateDeltaFromTableType(Table modelTable, DBInfoMap infoMap, PegaTableTypes tableType) throws SchemaGenerationException {
        return generateDelta((InternalTableAPI<?>) modelTable, infoMap, tableType);
    }

    TableDelta generateDelta(InternalTableAPI<?> modelObject, DBInfoMap dbInfo, PegaTableTypes tableType) throws SchemaGenerationException;

    /**
     * Accesses the underlying table or view object, whichever is more appropriate. This
     * is empty for EmptyTables.
     *
     * If you are only interested in guaranteed return types, use {@link #getSchemaObjectOrThrow()}.
     *
     * @return The table or view object, or an empty candidate
     */
    Optional<T> getSchemaObject();

    /**
     * Accesses the schema object contained within this internal API, and throws if there is none. To be called
     * in contexts where the implementing class is guaranteed to carry a schema object.
     *
     * @throws IllegalStateException if invoked on {@link EmptyTableAPI}.
     * @return A schema object if one exists
     */
    default T getSchemaObjectOrThrow() {
        // Throws IllegalStateException when there is no schema object, which is always the case
        // for EmptyTableAPI.
        return getSchemaObject().orElseThrow(() -> new IllegalStateException("Schema Object must be present here."));
    }
}
