/*
 * Wraps a View so it can take part in table comparison and DDL planning alongside real tables.
 * Comparing against a model view gives a no-change or alter delta, and a model that is not a view
 * is rejected. rename, remap and replaceViewReferences each build a new ViewAPI around the View
 * returned by the wrapped view, reusing the same delta factory and comparator.
 * replaceViewReferences rewrites the table references in the stored select to the model table
 * names known for the view's database. Primary key and index renames return this instance, while
 * clone and getIndexes throw.
 */
package com.lanritec.platform.schemageneration.internal.table.api;

import com.google.common.base.Strings;
import com.google.inject.assistedinject.Assisted;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.internal.table.View;
import com.lanritec.platform.schemageneration.internal.table.delta.DeltaAction;
import com.lanritec.platform.schemageneration.internal.table.delta.ViewComparator;
import com.lanritec.platform.schemageneration.internal.table.delta.ViewDeltaFactory;
import com.lanritec.platform.schemageneration.table.Index;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.ViewQueryManipulationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewAPI
    extends AbstractTableAPI<View>
{
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger slf4jLog = LoggerFactory.getLogger(ViewAPI.class);

    /**
     * The %s is filled with the wrapped view's name by verifyConsistentTypes.
     */
    public static final String ERROR_MESSAGE_VIEW_TO_TABLE = "Cannot convert %s from a view to a table";

    private final ViewDeltaFactory viewDeltaFactory;
    private final ViewComparator viewComparator;

    @Inject
    public ViewAPI(
        @Assisted View aView,
        ViewDeltaFactory aViewDeltaFactory,
        ViewComparator aViewComparator)
    {
        // Only the view is checked here: a null view fails at once with NullPointerException,
        // while the factory and comparator are stored as given.
        super(Objects.requireNonNull(aView, ViewAPI.class.getSimpleName() + " cannot be constructed without a view"));
        viewDeltaFactory = aViewDeltaFactory;
        viewComparator = aViewComparator;
    }

    /**
     * Before comparing, the model view is cloned with qualifiers taken from the wrapped view, so
     * both sides carry the same qualifiers. The equivalence check then picks NO_CHANGE or ALTER.
     * The delta is built from the normalized clone, not from the model object passed in.
     */
    @Override
    protected TableDelta compareSchemaObject(
        View aModelObject,
        DBInfoMap aInfoMap,
        PegaTableTypes aTableType)
        throws SchemaGenerationException
    {
        View baseView = getSchemaObjectOrThrow();
        View normalizedModelView = aModelObject.cloneWithQualifiersFromOtherObject(baseView);
        DeltaAction action = viewComparator.areViewsEquivalent(baseView, normalizedModelView, aInfoMap) ? DeltaAction
            .NO_CHANGE
            : DeltaAction.ALTER;
        return viewDeltaFactory.create(normalizedModelView, action);
    }

    /**
     * Called with the model side: if the model is not a view, the wrapped view cannot be turned
     * into a table, and the error names the wrapped view.
     */
    @Override
    protected void verifyConsistentTypes(InternalTableAPI<?> aModelTable)
        throws SchemaGenerationException
    {
        if (!aModelTable.isView())
        {
            throw new SchemaGenerationException(String.format(ERROR_MESSAGE_VIEW_TO_TABLE,
                getSchemaObjectOrThrow().getName()));
        }
    }

    @Override
    public Table rename(String aNewName)
    {
        return new ViewAPI(getSchemaObjectOrThrow().rename(aNewName), viewDeltaFactory, viewComparator);
    }

    @Override
    public Table remap(String aNewDatabase)
    {
        return new ViewAPI(getSchemaObjectOrThrow().remap(aNewDatabase), viewDeltaFactory, viewComparator);
    }

    /**
     * Views take no primary key rename; the argument is ignored and this same instance is
     * returned.
     */
    @Override
    public Table renamePrimaryKey(String aNewPrimaryKeyName)
    {
        // no-op
        return this;
    }

    /**
     * Index renames are ignored in the same way, and this instance is returned.
     */
    @Override
    public Table renameIndexes(Map<String, String> aNewIndexNames)
    {
        // no-op
        return this;
    }

    @Override
    public Table replaceViewReferences(DBInfoMap aInfoMap)
    {
        return new ViewAPI(getSchemaObjectOrThrow()
            .replaceQuery(replaceTableReferencesWithModelTables(getSchemaObjectOrThrow(), aInfoMap)),
            viewDeltaFactory, viewComparator);
    }

    /**
     * Works in two passes over the references found in the stored select. The first resolves each
     * distinct unqualified name through the DBInfo for the view's database and caches successful
     * lookups. A lookup error or an empty or null name is logged and skipped, so that reference
     * stays as written. The second pass maps each original reference to its model name, putting
     * the original prefix back.
     */
    private String replaceTableReferencesWithModelTables(View aView, DBInfoMap aInfoMap)
    {
        List<String> references = ViewQueryManipulationUtils.getViewSelectTableReferences(aView.getStoredSelectQuery());
        DBInfo info = aInfoMap.getInfoForDB(aView.getDatabaseName());
        Map<String, String> unqualified2ModelTableNames = new HashMap<>();

        // the part before the first dot of a reference is treated as a schema qualifier
        for (String ref : references)
        {
            String uqRef = removeSchemaQualification(ref);
            // Only resolved names are cached, so a name that failed is looked up, and logged,
            // again each time it recurs.
            String modelTableName = unqualified2ModelTableNames.get(uqRef);
            if (modelTableName == null)
            {
                try
                {
                    modelTableName = info.getModelTableName(uqRef).orElse(null);
                }
                catch (SchemaGenerationException de)
                {
                    slf4jLog.error("Unable to locate model table name -- will leave reference {} intact.", uqRef, de);
                    continue;
                }
                if (Strings.isNullOrEmpty(modelTableName))
                {
                    slf4jLog.debug("Unable to locate model table name -- will leave reference {} intact.", uqRef);
                    continue;
                }
                slf4jLog.debug("Unqualified reference '{}' has been resolved to model table name '{}'.", uqRef,
                    modelTableName);
                unqualified2ModelTableNames.put(uqRef, modelTableName);
            }
        }
        Map<String, String> replacements = new HashMap<>();
        for (String ref : references)
        {
            String modelTableName = unqualified2ModelTableNames.get(removeSchemaQualification(ref));
            if (modelTableName != null)
            {
                // The prefix is taken up to the first dot. Example: "S1.T" with model name "M"
                // becomes "S1.M", while plain "T" becomes "M".
                int dotpos = ref.indexOf(".");
                String qualifiedModelTableName = dotpos < 0 ? modelTableName : ref.substring(0, dotpos)
                    + "." + modelTableName;
                replacements.put(ref, qualifiedModelTableName);
            }
        }
        return ViewQueryManipulationUtils.replaceViewSelectTableReferencesForTableNames(aView.getStoredSelectQuery(),
            replacements);
    }

    /**
     * Drops everything up to and including the first dot. Examples: "S.T" gives "T", "T" stays
     * "T", and "A.B.T" gives "B.T".
     */
    private String removeSchemaQualification(String aRef)
    {
        int pos = aRef.indexOf(".");
        if (pos < 0)
        {
            return aRef;
        }
        return aRef.substring(pos + 1);
    }

    @Override
    public boolean isView()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + '{' + "schemaObject=" + getSchemaObjectOrThrow() + '}';
    }

    /**
     * A view can never serve as a clone source, so this always throws the checked exception.
     */
    @Override
    public TableDelta clone(
        String aTargetTableName,
        String aTargetClassName,
        boolean aIncludeDescendantColumns,
        DBInfo aDbInfo)
        throws SchemaGenerationException
    {
        throw new SchemaGenerationException("This table is a view and cannot be used as the base for cloning.");
    }

    /**
     * Throws an unchecked exception, since a view has no indexes to list.
     */
    @Override
    public List<Index> getIndexes()
    {
        throw new SchemaGenerationRuntimeException("This table is a view and does not have indexes.");
    }
}
