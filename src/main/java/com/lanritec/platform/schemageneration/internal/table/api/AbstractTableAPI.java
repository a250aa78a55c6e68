package com.lanritec.platform.schemageneration.internal.table.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.internal.table.AbstractSQLObject;
import com.lanritec.platform.schemageneration.internal.table.delta.CorruptXMLDelta;
import com.lanritec.platform.schemageneration.internal.table.delta.NoSourceDelta;
import com.lanritec.platform.schemageneration.table.TableDelta;

import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skeleton implementation for all {@link InternalTableAPI}.
 *
 */
public abstract class AbstractTableAPI<T extends AbstractSQLObject> implements InternalTableAPI<T> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Comparing two empty tables has no defined result, so it is treated as a caller error rather
     * than returning a delta.
     */
    private static final String BOTH_TABLES_EMPTY_ERROR_MESSAGE = "Comparing two empty tables with each other is not allowed.  At least one must have contents";

    private static final Logger slf4jLog = LoggerFactory.getLogger(AbstractTableAPI.class);

    private final T schemaObject;

    /**
     * @param schemaObject The schema object being wrapped. Can be null if the table is empty.
     */
    AbstractTableAPI(@Nullable T schemaObject) {
        // Null here marks an empty table; the name, database and schema getters below fall back to
        // default values in that case.
        this.schemaObject = schemaObject;
    }

    AbstractTableAPI() {
        this(null);
    }

    /**
     * Generates a tableDelta, which is an object that represents the differences
     * between the two tables.
     *
     * Note: If one of the tables is empty, then we just create an empty delta,
     * which will result either in a create table or an no table delta, depending
     * on which table is empty.
     *
     * @param modelTable  The model's representation of the table.  Both the source and model primary
     *                    keys, indexes, and columns will be compared to the source
     * @param infoMap     the infomap containing the metadata for the database currently in use.
     * @param tableType   The type of the table, used trim long index names for upgrades where required
     * @return The {@link TableDelta} object describing the differencces between the two tables.
     */
    @Override
    public TableDelta generateDelta(InternalTableAPI<?> modelTable, DBInfoMap infoMap, PegaTableTypes tableType)
            throws SchemaGenerationException {
        // Corruption is checked first, so a corrupt model yields a corrupt delta even when either
        // side is empty.
        if (modelTable.isCorrupt()) {
            return new CorruptXMLDelta();
        }

        // When the model is empty but this source is not, the result is a no-source delta named
        // after the source table.
        if (modelTable.isEmpty()) {
            if (isEmpty()) {
                slf4jLog.error(BOTH_TABLES_EMPTY_ERROR_MESSAGE);
                throw new SchemaGenerationException(BOTH_TABLES_EMPTY_ERROR_MESSAGE);
            }
            return new NoSourceDelta(getName());
        }

        // The type check must run before the unchecked cast below; without it, a mismatched model
        // would only fail later with a ClassCastException.
        verifyConsistentTypes(modelTable);

        @SuppressWarnings("unchecked") // Types have been verified consistent above
        InternalTableAPI<T> castedModelTable = (InternalTableAPI<T>) modelTable;

        // By this point the model is known to be non-empty, so the object must be present.
        T modelObject = castedModelTable.getSchemaObjectOrThrow();
        return compareSchemaObject(modelObject, infoMap, tableType);
    }

    /**
     * Abstract method which compares two schema objects, and checks if there's a change between them.
     * Responsible for knowing how to compare the two objects, checking for changes and returning
     * changes.
     *
     * @param modelObject        The object from the model.
     * @param infoMap            the infomap containing the metadata for the database currently in use.
     * @param tableType          the type of the table, used trim long index names for upgrades
     * @return The delta to change the source object to the model object
     * @throws SchemaGenerationException if the comparison of the two tables fails
     */
    protected abstract TableDelta compareSchemaObject(T modelObject, DBInfoMap infoMap, PegaTableTypes tableType) throws SchemaGenerationException;

    /**
     * Throws a SchemaGenerationException if the two table types do not match. For example, comparing
     * a view to a table will throw an exception. Subtypes must implement this method to determine
     * whether the types are consistent.
     *
     * @param modelTable The model's representation of the table.  Types must match the current implementation.
     * @throws SchemaGenerationException if the table types being compared are of different types
     */
    protected abstract void verifyConsistentTypes(InternalTableAPI<?> modelTable) throws SchemaGenerationException;

    @Override
    public Optional<T> getSchemaObject() {
        return Optional.ofNullable(schemaObject);
    }

    @Override
    public String getName() {
        return getSchemaObject()
                .map(AbstractSQLObject::getName)
                .orElse("");
    }

    @Override
    public String getDatabaseName() {
        return getSchemaObject()
                .map(AbstractSQLObject::getDatabaseName)
                .orElse("PegaDATA");
    }

    @Override
    public Optional<String> getOverrideSchema() {
        return getSchemaObject().flatMap(AbstractSQLObject::getOverrideSchema);
    }

    @Override
    public Optional<DBPlatform> getSourceDBType() {
        return getSchemaObject().map(AbstractSQLObject::getSourceDBType);
    }

    @Override
    public String toXML() throws SchemaGenerationException {
        // This throws IllegalStateException on an empty table; EmptyTableAPI overrides the method
        // to return "" instead.
        AbstractSQLObject<?> object = getSchemaObjectOrThrow();
        String xml = object.toXML();
        // Empty XML from a table that does exist means serialization failed, so it is raised as an
        // error instead of being passed on.
        if (xml.isEmpty() && !isEmpty()) {
            throw new SchemaGenerationException("Failed to generate metadata xml for existing table " + object.getName() +
                    ". Check the server logs for more information.");
        }
        return xml;
    }
}
