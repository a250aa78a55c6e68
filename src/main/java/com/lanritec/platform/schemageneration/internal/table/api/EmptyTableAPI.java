/*
 * Stands in for a table that has no source object, so comparing it with a model produces a create
 * delta. AbstractTableAPI.generateDelta first rejects corrupt and empty models and only then calls
 * compareSchemaObject here, which picks a view create delta or a create-table delta from the model
 * object's kind. The rename and remap methods return this same instance, clone always throws, and
 * toXML gives an empty string. As a singleton it holds only the two injected factories and a
 * shared empty index list.
 */
package com.lanritec.platform.schemageneration.internal.table.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.internal.table.AbstractSQLObject;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.View;
import com.lanritec.platform.schemageneration.internal.table.delta.CreateTableDeltaFactory;
import com.lanritec.platform.schemageneration.internal.table.delta.DeltaAction;
import com.lanritec.platform.schemageneration.internal.table.delta.ViewDeltaFactory;
import com.lanritec.platform.schemageneration.table.Index;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Empty implementation of {@link InternalTableAPI}.
 *
 */
@Singleton
public class EmptyTableAPI extends AbstractTableAPI<AbstractSQLObject<?>> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ViewDeltaFactory viewDeltaFactory;
    private final CreateTableDeltaFactory createTableDeltaFactory;

    /**
     * Shared by every call to getIndexes; being unmodifiable, no caller can add to the index list
     * that all empty tables report.
     */
    private static final List<Index> indexes = Collections.unmodifiableList(new ArrayList<>());

    @Inject
    public EmptyTableAPI(
            ViewDeltaFactory viewDeltaFactory,
            CreateTableDeltaFactory createTableDeltaFactory) {
        this.viewDeltaFactory = viewDeltaFactory;
        this.createTableDeltaFactory = createTableDeltaFactory;
    }

    /**
     * Because this is true, comparing this source with an empty model makes generateDelta in the
     * base class throw instead of producing a delta.
     */
    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    protected TableDelta compareSchemaObject(AbstractSQLObject<?> modelObject, DBInfoMap infoMap, PegaTableTypes tableType) {
        // The model object is present here because the base class has already rejected empty
        // models; views get a CREATE view delta.
        if (modelObject.isView()) {
            return viewDeltaFactory.create((View) modelObject, DeltaAction.CREATE);
        } else {
            // Any object that is not a view is treated as an SQLTable and cleaned of portability
            // issues before the create-table delta is built from it.
            return createTableDeltaFactory.create(((SQLTable) modelObject).cleanUpPotentialPortabilityIssues());
        }
    }

    /**
     * An empty source has no kind of its own, so both view and table models are accepted.
     */
    @Override
    protected void verifyConsistentTypes(InternalTableAPI<?> modelTable) {
        // There are no types to verify
    }

    /**
     * Overridden because the base toXML calls getSchemaObjectOrThrow, which would throw
     * IllegalStateException here since there is no schema object.
     */
    @Override
    public String toXML() {
        return "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{}";
    }

    /**
     * {@inheritDoc}
     *
     * <b>EmptyTableAPI::rename() does nothing and returns the object without change.</b>
     */
    @Override
    public Table rename(String newName) {
        // Returning the same instance means every rename of an empty table yields the single
        // shared empty table, whatever name is passed.
        return this;
    }

    /**
     * {@inheritDoc}
     * <b>EmptyTableAPI::remap() does nothing and returns the object without change.</b>
     */
    @Override
    public Table remap(String newDatabase) {
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * <b>EmptyTableAPI::renamePrimaryKey() does nothing and returns the object without change.</b>
     */
    @Override
    public Table renamePrimaryKey(String newPrimaryKeyName) {
        return this;
    }

    /**
     * {@inheritDoc}
     * <b>EmptyTableAPI::renameIndexes() does nothing and returns the object without change.</b>
     */
    @Override
    public Table renameIndexes(Map<String, String> newIndexNames) {
        return this;
    }

    /**
     * {@inheritDoc}
     *
     * @throws SchemaGenerationException Always, since cloning is currently not allowed from empty tables
     */
    @Override
    public TableDelta clone(String targetTableName,
            String targetClassName,
            boolean includeDescendantColumns,
            DBInfo dbInfo) throws SchemaGenerationException {
        throw new SchemaGenerationException("This table is empty and cannot be used as the base for cloning.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Index> getIndexes() {
        return indexes;
    }
}
