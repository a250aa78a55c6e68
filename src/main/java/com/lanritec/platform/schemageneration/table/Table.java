package com.lanritec.platform.schemageneration.table;

import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * <p>
 * Interface for a Table representation, regardless of physical database or source of origin.
 * <p>
 * Typically a table is built either from XML or from a database, but can be generated directly within custom
 * {@link TableFactory} implementations.
 * <p>
 * This domain object represents the definition of a table - it's name, columns, indexes, etc.
 */
public interface Table {

    String VERSION = "$Id:$";

    /**
     * True when the definition holds nothing, for example no columns.
     */
    boolean isEmpty();

    boolean isView();

    /**
     * Generates a TableDelta that includes all actions that need to happen to this table to convert it to the destination table represented by
     * targetTable.
     *
     * @param targetTable The table definition this table should be converted to
     * @return A TableDelta that includes all actions that need to happen to this table to convert it to the destination table represented by
     *         targetTable.
     * @throws SchemaGenerationException
     */
    TableDelta generateDelta(Table targetTable, DBInfoMap dbInfoMap) throws SchemaGenerationException;

    /**
     * A null tableType is allowed; generateDelta gives no table type.
     */
    TableDelta generateDeltaFromTableType(Table targetTable, DBInfoMap dbInfoMap, @Nullable PegaTableTypes tableType) throws SchemaGenerationException;

    /**
     * Get a string XML representation of this Table instance.
     */
    String toXML() throws SchemaGenerationException;

    /**
     * Returns the table name
     *
     * @return
     */
    String getName();

    /**
     * Name of the database the table belongs to, as opposed to its table name.
     */
    String getDatabaseName();

    /**
     * Returns an optional schema override
     *
     * @return
     */
    Optional<String> getOverrideSchema();

    /**
     * <P>
     * Obtains the source DBPlatform, if applicable
     * <P>
     * A source DBPlatform is only applicable when a Table = is derived from snapshot(s) of database tables that were read by retrieving <i>alias
     * virtual</i> TableClasses.
     * <H3>Alias Table:</h3>
     * A "regular" Table (not a View) is generated for each Database Platform that the alias table exists on in the real database.
     * <P>
     * The "regular" Table instances derived for each DBPlatform have the same name, and DB name because that is the structure of a PegaAliasTable;
     * this method returns the DBPlatform of a particular instance: the particular DBPlatform that table was retrieved from.
     *
     * @return Optional of DBPlatform of this Table; otherwise empty.
     */
    Optional<DBPlatform> getSourceDBType();

    /**
     * Returns a new Table instance from the current instance with the name specified.
     *
     * @param newName
     * @return
     */
    Table rename(String newName);

    /**
     * Like rename, this returns a Table for newName; the two are separate operations.
     */
    Table remap(String newName);

    /**
     * Generate new table instance with a new primary key name
     *
     * @param newName
     * @return
     */
    Table renamePrimaryKey(String newName);

    /**
     * Generate new table instance with renamed indexes
     *
     * @param mappings
     * @return
     */
    Table renameIndexes(Map<String, String> mappings);

    /**
     * Given a Table, make the following modifications to the table:
     * <ul>
     * <li>Remove references to itself within the view defintion</li>
     * <li>Replace views referenced within the view definition, with regular tables whose name is returned by
     * DBInfo.getTableName(alias)</li>
     * </ul>
     *
     * @param dbInfoMap Metadata about the database
     * @return Table with the above modifications
     */
    default Table replaceViewReferences(DBInfoMap dbInfoMap)
        throws SchemaGenerationException {
        // The default makes no changes and returns this same instance, so only views that need the
        // rewrite override it.
        return this;
    }

    /**
     * Create a clone of a Table containing the same attributes, but new name and possibly new schema. All constraints will be ignored, unless
     * keepConstraints flag is set to {@code true}.
     *
     * @param tableName
     * @param schemaName
     * @param keepConstraints flag defines if constraints should be kept (if {@code true}, ignored if {@code false}
     * @param dbInfo
     * @return
     * @throws SchemaGenerationException
     */
    TableDelta clone(String tableName, @Nullable String schemaName, boolean keepConstraints, DBInfo dbInfo) throws SchemaGenerationException;


    /**
     * Indexes defined on this table.
     */
    List<Index> getIndexes();

}
