/*
 * Sorts the columns of one table into roles, then builds the SQL fragments for the where, insert,
 * update, merge and upsert statements from those roles. The constructor classifies each column
 * once. Reserved names (instance key, stream blob, tenant id, checksum, commit timestamp,
 * identity) go to their own fields. The rest are split by whether the column map gives them a
 * property and, on external tables, whether that property is a class key. Each builder walks the
 * roles in a fixed order; where it emits a ? placeholder it appends a matching Column to the
 * caller's list, so the list order is the bind order.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DelimitedStrings;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The column lists are filled only during construction and later only read, while mAliases keeps
 * growing as aliases are requested.
 */
public class ColumnCategorizer
{
    private static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    private static final String VERSION = ModuleVersion.register("$Id: ColumnCategorizer.java 187987 2016-04-15 21:05:25Z devuser $");
    private static final LogHelper oLog = new LogHelper(ColumnCategorizer.class);

    /**
     * Key looked up in the data store's name config map; when it is absent, ColumnDecorator quotes
     * names by default.
     */
    private static final String USE_QUOTES_SETTING = "usequotedcolumnnames";

    private final ClassDefinitionImpl mClass;
    private final DataStoreTable mTable;
    private final DataStoreTableInformation mTableInfo;
    private final ColumnPropertyMap mColPropertyMap;
    private final DataStoreConfiguration dbConfig;
    /**
     * Each role field stays null when the table has no such column, and every builder tests it for
     * null, so a missing role simply drops out of the SQL. pzInsKey, pzPVStream and
     * pxCommitDateTime are assigned only on non-external tables.
     */
    private Column mInsKey = null;
    private Column mBLOB = null;
    private Column mTenantId = null;
    private Column mChecksum = null;
    private Column mCommitDateTime = null;
    /**
     * Filled only for external tables; on other tables, columns mapped to key properties land in
     * mOtherMappedColumns and pzInsKey serves as the key.
     */
    private List<Column> mKeyColumns = new ArrayList<Column>();
    /**
     * Holds pxIdentity of a non-external table; no builder here walks this list, so that column
     * appears in none of the generated SQL.
     */
    private List<Column> mColumnsToNotSet = new ArrayList<Column>();
    private List<Column> mOtherMappedColumns = new ArrayList<Column>();
    /**
     * Builders include these only when addUnmappedColumnsForExternalTable returns true, and they
     * address them by column name because there is no property name.
     */
    private List<Column> mOtherUnmappedColumns = new ArrayList<Column>();
    /**
     * Property name to SQL alias, kept per instance so that separate builder calls on the same
     * categorizer produce the same alias for the same property.
     */
    private Map<String, String> mAliases = new HashMap<String, String>();
    private final ColumnDecorator columnDecorator;
    
    /**
     * Lets tests inject the data store configuration and the decorator instead of looking them up
     * through the connection broker.
     */
    @VisibleForTesting
    ColumnCategorizer(ClassDefinitionImpl aClass, DataStoreTable aTable, DataStoreTableInformation aTableInfo, ColumnPropertyMap aColPropertyMap, DataStoreConfiguration dbConfig, ColumnDecorator columnDecorator
    ) throws ConfigurationException
    {
        mClass = aClass;
        mTable = aTable;
        mTableInfo = aTableInfo;
        mColPropertyMap = aColPropertyMap;
        this.dbConfig = dbConfig;
        this.columnDecorator = columnDecorator;
        // Must run after every field assignment, because the classification reads mClass and
        // mColPropertyMap, and its verification reads mTableInfo and mInsKey.
        mapColumnsToRelevantList(aClass, aTableInfo);
    }
    
    public ColumnCategorizer(ClassDefinitionImpl aClass, DataStoreTable aTable, DataStoreTableInformation aTableInfo, ColumnPropertyMap aColPropertyMap
    ) throws DatabaseException
    {
        mClass = aClass;
        mTable = aTable;
        mTableInfo = aTableInfo;
        mColPropertyMap = aColPropertyMap;
        // Looks up the configuration by the table's database name; the decorator reads the quoting
        // setting from the table information.
        this.dbConfig = DatabaseImpl.getConnectionBroker().getDataStoreConfiguration(aTable.getDBName());
        columnDecorator = new ColumnDecorator(mTableInfo);
        mapColumnsToRelevantList(aClass, aTableInfo);
    }
    
    private void mapColumnsToRelevantList(ClassDefinitionImpl aClass, DataStoreTableInformation aTableInfo) throws ConfigurationException {
        // Starts with every class key property and loses each one found mapped to a column, so
        // whatever remains is unmapped. Only the external-table branch removes entries.
        Set<String> keyPropertiesNotExposed = new HashSet<>(mClass.getKeyPropertyList());
        for (Column col : aTableInfo.getColumnList())
        {
            // Names match case-insensitively. On external tables pzInsKey, pzPVStream, pxIdentity
            // and pxCommitDateTime are not special and fall through to the property mapping, while
            // pzTenantId and pzChecksum are taken as roles on every table.
            if (col.getName().equalsIgnoreCase("pzInsKey") && !aTableInfo.isExternal()) 
                mInsKey = col;
            else if (col.getName().equalsIgnoreCase("pzPVStream") && !aTableInfo.isExternal()) 
                mBLOB = col;
            else if (col.getName().equalsIgnoreCase("pzTenantId"))
                mTenantId = col;
            else if (col.getName().equalsIgnoreCase("pzChecksum"))
                mChecksum = col;
            else if (col.getName().equalsIgnoreCase("pxIdentity") && !aTableInfo.isExternal())
                mColumnsToNotSet.add(col);
            else if (col.getName().equalsIgnoreCase("pxCommitDateTime") && !aTableInfo.isExternal())
                mCommitDateTime = col;
            else
            {
                // The map is keyed by the column name exactly as the table information reports it.
                String propertyName = mColPropertyMap.get(col.getName());

                // Columns without a mapped property are kept apart; on external tables,
                // columns mapped to key properties become key columns.
                if (propertyName == null)
                {
                    mOtherUnmappedColumns.add(col);
                    continue;
                }                
                else if (aTableInfo.isExternal() && aClass.getKeyPropertyList().contains(propertyName))
                {
                    // Example: a class with keys [A, B] on an external table whose columns map to
                    // A and C ends with A's column here, C's column in mOtherMappedColumns and B
                    // left in keyPropertiesNotExposed.
                    mKeyColumns.add(col);
                    keyPropertiesNotExposed.remove(propertyName);
                } 
                else
                    mOtherMappedColumns.add(col);
            } 
 
        }
        // Cassandra tables skip verification, so construction succeeds for them even without
        // pzInsKey or with unmapped key properties.
        if (aTableInfo.getDBType() != DatabaseInformationImpl.DBType.CASSANDRA) {
            verify(keyPropertiesNotExposed);
        }
    }

    DataStoreTableInformation getTableInfo()
    {
        return mTableInfo;
    }

    List<String> getKeyProperties()
    {
        return mClass.getKeyPropertyList();
    }

    ColumnPropertyMap getColPropertyMap()
    {
        return mColPropertyMap;
    }

    /**
     * Builds the match condition of an upsert that reads new values from a row source named
     * source, whose columns carry quoted property names. tableAliasPrefix is prepended to each
     * target column, for example "t." gives t.pzInsKey = source."pzInsKey". No bind variables are
     * produced.
     */
    DelimitedStrings getWhereClauseForUpsert(boolean aFallBackToShared, String tableAliasPrefix) {
    	DelimitedStrings clause = new DelimitedStrings("AND");
    	if (mInsKey != null) {
    		clause.add(String.format("%s%s = source.\"%s\"", tableAliasPrefix, mInsKey.getName(), "pzInsKey"));
        }
        for (Column keyCol : mKeyColumns)
        {
        	// Key columns are decorated, while the instance key and tenant id are written by their
        	// raw column names.
        	clause.add(tableAliasPrefix + decorateColumnName(keyCol.getName()), " = source.\"" + mColPropertyMap.get(keyCol.getName()) + "\"");
        }
        if (mTenantId != null) {
            if (aFallBackToShared)
            {
	        	// also match rows of the shared tenant
            	clause.add("(" + tableAliasPrefix + mTenantId.getName() + " = source.\"" + "pzTenantId" + "\" OR "
							+ tableAliasPrefix + mTenantId.getName() + " = '", "shared", "')");
            } else
            {
            	clause.add(tableAliasPrefix + mTenantId.getName(), " = source.\"pzTenantId\"");
			}
        }
        return clause;
    }

    /**
     * Adds one ? per instance key and key column and appends their bind Columns in the same order.
     * getWhereClause and the tenant subqueries in getInsertColAndBindVarLists reuse it.
     */
    private DelimitedStrings getWhereClauseWithoutTenantId(List<Column> aInserts, boolean aIsInstancePageProperty) {
    	DelimitedStrings clause = new DelimitedStrings("AND");
    	if (mInsKey != null) {
    		clause.add(mInsKey.getName(), " = ?");
    		aInserts.add(new Column(mInsKey, "pzInsKey", aIsInstancePageProperty));
        }
        for (Column keyCol : mKeyColumns)
        {
        	clause.add(decorateColumnName(keyCol.getName()), " = ?");
            aInserts.add(new Column(keyCol, mColPropertyMap.get(keyCol.getName()), aIsInstancePageProperty));
        }
        return clause;
    }
    
    /**
     * The tenant condition is appended after the key conditions, so callers bind the key values
     * first and the tenant id last.
     */
    DelimitedStrings getWhereClause(List<Column> aInserts, boolean aFallBackToShared) {
    	
    	DelimitedStrings clause = new DelimitedStrings("AND");
    	clause.add(getWhereClauseWithoutTenantId(aInserts, false));
        if (mTenantId != null)
        {
            if (aFallBackToShared)
            {
	        	// also match rows of the shared tenant
            	clause.add("(pzTenantId = ? OR pzTenantId = '", "shared", "')");
            } else
            {
            	clause.add("pzTenantId = ?");
			}
            // Only one tenant bind is added even in the fallback branch, because 'shared' there is
            // a literal rather than a placeholder.
            aInserts.add(new Column(mTenantId, "pzTenantId"));
        }
        return clause;
    }

    /**
     * Returns {column list, placeholder list} for a merge input row. Key and mapped columns are
     * named by aliasified property names, so the inputs."alias" references built by the other
     * merge builders on this instance resolve to them. There is no commit timestamp input; the
     * later merge clauses write the database's current time instead.
     */
    DelimitedStrings[] getAllInputsForMerge(List<Column> aInserts)
    {
        DelimitedStrings columns = new DelimitedStrings(",");
        DelimitedStrings bindVars = new DelimitedStrings(",");

        if (mInsKey != null) {
            columns.add("\"", "pzInsKey", "\"");
            bindVars.add("?");
            aInserts.add(new Column(mInsKey, "pzInsKey"));
        }
        
        if (mTenantId != null) {
            columns.add("\"", "pzTenantId", "\"");
            bindVars.add("?");
            aInserts.add(new Column(mTenantId, "pzTenantId"));
        }
        
        for (Column col : mKeyColumns) {
            // aliasify caches by property name, so repeating the call here and in the merge clause
            // builders yields identical names.
            columns.add("\"", aliasify(mColPropertyMap.get(col.getName())), "\"");
            bindVars.add("?");
            aInserts.add(new Column(col, mColPropertyMap.get(col.getName())));
        }
        
        for (Column col : mOtherMappedColumns) {
            columns.add("\"", aliasify(mColPropertyMap.get(col.getName())), "\"");
            bindVars.add("?");
            aInserts.add(new Column(col, mColPropertyMap.get(col.getName())));
        }

        // Unmapped columns have no property, so the alias is derived from the column name itself.
        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                columns.add("\"", aliasify(col.getName()), "\"");
                bindVars.add("?");
                aInserts.add(col);
            }
        }
        if (mBLOB != null) {
            columns.add("\"", "pzPVStream", "\"");
            bindVars.add("?");
            aInserts.add(new Column(mBLOB, "pzPVStream"));
        }
        if (mChecksum != null) {
            columns.add("\"", "pzChecksum", "\"");
            bindVars.add("?");
            aInserts.add(new Column(mChecksum, "pzChecksum"));
        }
        return new DelimitedStrings[] {columns, bindVars};
    }

    /**
     * Produces the value list for an upsert insert. Its order must match getInsertColForUpsert
     * exactly: instance key, tenant, commit time, keys, mapped, unmapped, blob, checksum. Both
     * methods test the same conditions, so a change to one needs the same change to the other.
     */
    DelimitedStrings getAllInputsForUpsert()
    {
        DelimitedStrings source = new DelimitedStrings(",");
        if (mInsKey != null)
            source.add("source.\"pzInsKey\"");
        
        if (mTenantId != null)
            source.add("source.\"pzTenantId\"");

        if (mCommitDateTime != null)
            source.add(SQLSelector.getSQLGenerator((DatabaseInformationImpl) mTableInfo.getDBInfo()).getCurrentDateTimeString());
        
        for (Column col : mKeyColumns)
            source.add("source.\"" + mColPropertyMap.get(col.getName()) + "\"");
        for (Column col : mOtherMappedColumns)
            source.add("source.\"" + mColPropertyMap.get(col.getName()) + "\"");

        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) 
                source.add("source.\"" + col.getName() + "\"");
        }
        
        if (mBLOB != null) 
            source.add("source.\"pzPVStream\"");
        if (mChecksum != null) 
            source.add("source.\"pzChecksum\"");

        return source;
    }

    /**
     * Joins target aLeftName to input aLeftName's counterpart aRightName on the instance key,
     * tenant and key columns. The right side uses quoted aliasified names, matching the columns
     * from getAllInputsForMerge.
     */
    DelimitedStrings getMergeMatchClauses(String aLeftName, String aRightName)
    {
        DelimitedStrings clauses = new DelimitedStrings("AND");

        if (mInsKey != null) 
            clauses.add(aLeftName, ".pzInsKey = ", aRightName, ".\"pzInsKey\"");
        if (mTenantId != null)
            clauses.add(aLeftName, ".pzTenantId = ", aRightName, ".\"pzTenantId\"");

        for (Column col : mKeyColumns)
            clauses.add(aLeftName, ".", decorateColumnName(col.getName()), " = ", aRightName, ".\"", aliasify(mColPropertyMap.get(col.getName())), "\"");
            
        return clauses;
    }

    /**
     * A comma list of the identifying columns (instance key, tenant, keys), usable as the target
     * of a native merge or conflict clause.
     */
    DelimitedStrings getNativeMergeMatchClauses()
    {
        DelimitedStrings columns = new DelimitedStrings(",");

        if (mInsKey != null) 
            columns.add("pzInsKey");
        if (mTenantId != null)
            columns.add("pzTenantId");

        for (Column col : mKeyColumns)
            columns.add(decorateColumnName(col.getName()));
            
        return columns;
    }

    /**
     * Returns {column list, value list} for a plain insert and fills aInserts in bind order. The
     * tenant value may be a subquery whose own placeholders are appended where the subquery sits,
     * so aInserts can hold more entries than there are columns.
     */
    DelimitedStrings[] getInsertColAndBindVarLists(List<Column> aInserts, boolean aFromShared)
    {
        DelimitedStrings columns = new DelimitedStrings(",");
        DelimitedStrings bindVars = new DelimitedStrings(",");
        if (mInsKey != null) {
            columns.add("pzInsKey");
            bindVars.add("?");
            aInserts.add(new Column(mInsKey, "pzInsKey"));
        }
        
        if (mTenantId != null) {
            columns.add("pzTenantId");
            PegaClassDefinition.MultitenantInstanceVisibility instanceVisibility = mClass.getMultitenantInstanceVisibility(false);
            // Only when visibility is neither TENANT_CAN_OVERRIDE_SHARED nor TENANT_ONLY is the
            // tenant derived from existing rows; for those two it is bound directly.
            if (instanceVisibility != PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED && instanceVisibility != PegaClassDefinition.MultitenantInstanceVisibility.TENANT_ONLY)
            {
            	if (aFromShared) {
            		// The subquery binds the instance key and key columns again through
            		// getWhereClauseWithoutTenantId and yields the stored tenant, or 'shared' when
            		// no row matches. No tenant bind is added in this branch.
            		bindVars.add("COALESCE((SELECT MAX(pzTenantId) FROM ", mTable.getFullyQualifiedTableName(), " WHERE ", getWhereClauseWithoutTenantId(aInserts, false).toString(), " GROUP BY (", getKeyColumns().toString(), ")), 'shared')");
            	} else
            	{
            		// Example with only pzInsKey and pzTenantId present: the values become ?,
            		// COALESCE((SELECT pzTenantId FROM T WHERE pzInsKey = ? AND pzTenantId in
            		// ('shared', ?)), ?), and aInserts holds pzInsKey, pzInsKey, pzTenantId,
            		// pzTenantId. The two tenant entries below feed the last two placeholders.
            		bindVars.add("COALESCE((SELECT pzTenantId FROM ", mTable.getFullyQualifiedTableName(), " WHERE ", getWhereClauseWithoutTenantId(aInserts, false).toString(), " AND pzTenantId in ('shared', ?)), ?)");
            		aInserts.add(new Column(mTenantId, "pzTenantId"));
            		aInserts.add(new Column(mTenantId, "pzTenantId"));
            	}
            } else
            {
            	bindVars.add("?");
            	aInserts.add(new Column(mTenantId, "pzTenantId"));
            }
        }
        
        if (mCommitDateTime != null)
        {
            columns.add("pxCommitDateTime");
            // Cassandra gets its own current-timestamp expression; other databases use the one
            // from their SQL generator.
            if (mTableInfo.getDBType() == DatabaseInformationImpl.DBType.CASSANDRA)
                bindVars.add("toTimestamp(now())");
            else
                bindVars.add(SQLSelector.getSQLGenerator((DatabaseInformationImpl) mTableInfo.getDBInfo()).getCurrentDateTimeString());
        }

        for (Column col : mKeyColumns) {
            columns.add(decorateColumnName(col.getName()));
            bindVars.add("?");
            aInserts.add(new Column(col, mColPropertyMap.get(col.getName())));
        }

        for (Column col : mOtherMappedColumns) {
            columns.add(decorateColumnName(col.getName()));
            bindVars.add("?");
            aInserts.add(new Column(col, mColPropertyMap.get(col.getName())));
        }

        // Unmapped columns are left out on external tables that skip unmapped columns.
        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                columns.add(decorateColumnName(col.getName()));
                bindVars.add("?");
                aInserts.add(col);
            }
        }
        if (mBLOB != null) {
            columns.add("pzPVStream");
            bindVars.add("?");
            aInserts.add(new Column(mBLOB, "pzPVStream"));
        }
        if (mChecksum != null) {
            columns.add("pzChecksum");
            bindVars.add("?");
            aInserts.add(new Column(mChecksum, "pzChecksum"));
        }

        return new DelimitedStrings[] {columns, bindVars};
    }
    
    /**
     * Column list for an upsert insert, ordered to line up one to one with getAllInputsForUpsert
     * and getSelectAllValsForNativeMerge.
     */
    DelimitedStrings getInsertColForUpsert()
    {
        DelimitedStrings columns = new DelimitedStrings(",");

        if (mInsKey != null)
            columns.add("pzInsKey");

        if (mTenantId != null)
            columns.add("pzTenantId");

        if (mCommitDateTime != null)
            columns.add("pxCommitDateTime");
        
        for (Column col : mKeyColumns)
            columns.add(decorateColumnName(col.getName()));
        
        for (Column col : mOtherMappedColumns)
            columns.add(decorateColumnName(col.getName()));
        
        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns)
                columns.add(decorateColumnName(col.getName()));
        }
        
        if (mBLOB != null)
            columns.add("pzPVStream");
        
        if (mChecksum != null)
            columns.add("pzChecksum");

        return columns;
    }

    /**
     * Returns {column list, value list} for the insert branch of a merge, taking each value from
     * the input row named inputs. The aliases must match those emitted by getAllInputsForMerge on
     * the same instance.
     */
    DelimitedStrings[] getInsertColAndBindVarListsForMerge(List<Column> aInserts)
    {
        DelimitedStrings columns = new DelimitedStrings(",");
        DelimitedStrings bindVars = new DelimitedStrings(",");
        if (mInsKey != null) {
            columns.add("pzInsKey");
            bindVars.add("inputs.\"", "pzInsKey", "\"");
        }
        
        if (mTenantId != null) {
            columns.add("pzTenantId");
            bindVars.add("inputs.\"", "pzTenantId", "\"");
        }

        if (mCommitDateTime != null)
        {
            columns.add("pxCommitDateTime");
            bindVars.add(SQLSelector.getSQLGenerator((DatabaseInformationImpl) mTableInfo.getDBInfo()).getCurrentDateTimeString());
        }

        for (Column col : mKeyColumns) {
            columns.add(decorateColumnName(col.getName()));
            bindVars.add("inputs.\"", aliasify(mColPropertyMap.get(col.getName())), "\"");
        }

        for (Column col : mOtherMappedColumns) {
            columns.add(decorateColumnName(col.getName()));
            bindVars.add("inputs.\"", aliasify(mColPropertyMap.get(col.getName())), "\"");
        }

        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                columns.add(decorateColumnName(col.getName()));
                bindVars.add("inputs.\"", aliasify(col.getName()), "\"");
            }
        }
        if (mBLOB != null) {
            columns.add("pzPVStream");
            bindVars.add("inputs.\"", "pzPVStream", "\"");
        }
        if (mChecksum != null) {
            columns.add("pzChecksum");
            bindVars.add("inputs.\"", "pzChecksum", "\"");
        }

        return new DelimitedStrings[] {columns, bindVars};
    }
    
    /**
     * SET list for an upsert update. Key columns are rewritten from source, but the instance key
     * and tenant id are left out because they identify the row.
     */
    DelimitedStrings getSetClausesForUpsert()
    {
    	DelimitedStrings clauses = new DelimitedStrings(",");

        if (mCommitDateTime != null)
            clauses.add("pxCommitDateTime", " = " + SQLSelector.getSQLGenerator((DatabaseInformationImpl) mTableInfo.getDBInfo()).getCurrentDateTimeString());

        for (Column col : mKeyColumns)
            clauses.add(decorateColumnName(col.getName()), " = source.\"" + mColPropertyMap.get(col.getName()) + "\"");
        for (Column col : mOtherMappedColumns)
            clauses.add(decorateColumnName(col.getName()), " = source.\"" + mColPropertyMap.get(col.getName()) + "\"");

        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                clauses.add(decorateColumnName(col.getName()), " = source.\"" + col.getName() + "\"");
            }
        }
        if (mBLOB != null) {
        	clauses.add("pzPVStream", " = source.\"pzPVStream\"");
        }
        if (mChecksum != null) {
        	clauses.add("pzChecksum", " = source.\"pzChecksum\"");
        }
        return clauses;
    }
        
    /**
     * SET list for an insert-on-conflict update; excluded refers to the row that was proposed for
     * insertion, so each column takes its proposed value.
     */
    DelimitedStrings getSetClausesForUpdateOnConflict()
    {
    	DelimitedStrings clauses = new DelimitedStrings(",");

        if (mCommitDateTime != null)
            clauses.add("pxCommitDateTime", " = " + SQLSelector.getSQLGenerator((DatabaseInformationImpl) mTableInfo.getDBInfo()).getCurrentDateTimeString());

        for (Column col : mKeyColumns)
            clauses.add(decorateColumnName(col.getName()), " = excluded." + decorateColumnName(col.getName()));
        for (Column col : mOtherMappedColumns)
            clauses.add(decorateColumnName(col.getName()), " = excluded." + decorateColumnName(col.getName()));

        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                clauses.add(decorateColumnName(col.getName()), " = excluded." + decorateColumnName(col.getName()));
            }
        }
        if (mBLOB != null) {
        	clauses.add("pzPVStream", " = excluded.pzPVStream");
        }
        if (mChecksum != null) {
        	clauses.add("pzChecksum", " = excluded.pzChecksum");
        }
        return clauses;
    }
    
    /**
     * SET list for a plain update, adding bind Columns in placeholder order. The instance key and
     * tenant are not set, so callers usually pair this with getWhereClause to bind them
     * afterwards.
     */
    DelimitedStrings getSetClauses(List<Column> aInserts)
    {
        DelimitedStrings clauses = new DelimitedStrings(",");

        for (Column col : mKeyColumns) {
            clauses.add(decorateColumnName(col.getName()), " = ?");
            aInserts.add(new Column(col, mColPropertyMap.get(col.getName())));
        }

        for (Column col : mOtherMappedColumns) {
            clauses.add(decorateColumnName(col.getName()), " = ?");
            aInserts.add(new Column(col, mColPropertyMap.get(col.getName())));
        }

        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                clauses.add(decorateColumnName(col.getName()), " = ?");
                aInserts.add(col);
            }
        }
        
        // Placed between the unmapped columns and the blob, with no bind entry because the value
        // is an inline expression.
        if (mCommitDateTime != null)
            clauses.add("pxCommitDateTime", " = " + SQLSelector.getSQLGenerator((DatabaseInformationImpl) mTableInfo.getDBInfo()).getCurrentDateTimeString());

        if (mBLOB != null) {
            clauses.add("pzPVStream", " = ?");
            aInserts.add(new Column(mBLOB, "pzPVStream"));
        }
        if (mChecksum != null) {
            clauses.add("pzChecksum", " = ?");
            aInserts.add(new Column(mChecksum, "pzChecksum"));
        }
        return clauses;
    }

    /**
     * SET list for the matched branch of a merge. Key columns are omitted because the rows are
     * matched on them; aInserts is not touched since every value comes from inputs.
     */
    DelimitedStrings getSetClausesForMerge(List<Column> aInserts)
    {
        DelimitedStrings clauses = new DelimitedStrings(",");

        for (Column col : mOtherMappedColumns)
            clauses.add(decorateColumnName(col.getName()), " = inputs.\"", aliasify(mColPropertyMap.get(col.getName())), "\"");

        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                clauses.add(decorateColumnName(col.getName()), " = inputs.\"", aliasify(col.getName()), "\"");
            }
        }

        if (mBLOB != null)
            clauses.add("pzPVStream", " = inputs.\"", "pzPVStream", "\"");

        if (mCommitDateTime != null)
            clauses.add("pxCommitDateTime", " = " + SQLSelector.getSQLGenerator((DatabaseInformationImpl) mTableInfo.getDBInfo()).getCurrentDateTimeString());

        if (mChecksum != null)
            clauses.add("pzChecksum", " = inputs.\"", "pzChecksum", "\"");

        return clauses;
    }

    /**
     * Builds a typed select row of ?::type placeholders aliased by plain property names, the form
     * source."name" expects in the upsert builders. It adds no commit time, because
     * getAllInputsForUpsert produces that itself.
     */
    DelimitedStrings getSelectAllValsForUpsert(List<Column> aInserts)
    {
        DelimitedStrings selects = new DelimitedStrings(",");
        
        if (mInsKey != null) {
            selects.add("?::" + mInsKey.getDBTypeName() + " \"", "pzInsKey", "\"");
            aInserts.add(new Column(mInsKey,"pzInsKey"));
        }
        
        if (mTenantId != null) {
        	selects.add("?::" + mTenantId.getDBTypeName() + " \"", "pzTenantId", "\"");
            aInserts.add(new Column(mTenantId, "pzTenantId"));
        }
        
        for (Column keyCol : mKeyColumns) {
            selects.add("?::" + keyCol.getDBTypeName() + " \"", mColPropertyMap.get(keyCol.getName()), "\"");
            aInserts.add(new Column(keyCol, mColPropertyMap.get(keyCol.getName())));
        }
        
        for (Column col : mOtherMappedColumns) {
            selects.add("?::" + col.getDBTypeName() + " \"", mColPropertyMap.get(col.getName()), "\"");
            aInserts.add(new Column(col, mColPropertyMap.get(col.getName())));
        }
        
        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                selects.add("?::" + col.getDBTypeName() + " \"", col.getName(), "\"");
                aInserts.add(col);
            }
        }
        
        if (mBLOB != null) {
            selects.add("?::" + mBLOB.getDBTypeName() + " \"", "pzPVStream", "\"");
            aInserts.add(new Column(mBLOB, "pzPVStream"));
        }
        if (mChecksum != null) {
            selects.add("?::" + mChecksum.getDBTypeName() + " \"", "pzChecksum", "\"");
            aInserts.add(new Column(mChecksum, "pzChecksum"));
        }
        
        return selects;
    }
    
    /**
     * Like getSelectAllValsForUpsert but without aliases and with the current time inline, so the
     * values line up positionally with getInsertColForUpsert.
     */
    DelimitedStrings getSelectAllValsForNativeMerge(List<Column> aInserts)
    {
        DelimitedStrings selects = new DelimitedStrings(",");
        
        if (mInsKey != null) {
            selects.add("?::" + mInsKey.getDBTypeName());
            aInserts.add(new Column(mInsKey,"pzInsKey"));
        }
        
        if (mTenantId != null) {
        	selects.add("?::" + mTenantId.getDBTypeName());
            aInserts.add(new Column(mTenantId, "pzTenantId"));
        }
        
        if (mCommitDateTime != null)
            selects.add(SQLSelector.getSQLGenerator((DatabaseInformationImpl) mTableInfo.getDBInfo()).getCurrentDateTimeString());
        
        for (Column keyCol : mKeyColumns) {
            selects.add("?::" + keyCol.getDBTypeName());
            aInserts.add(new Column(keyCol, mColPropertyMap.get(keyCol.getName())));
        }
        
        for (Column col : mOtherMappedColumns) {
            selects.add("?::" + col.getDBTypeName());
            aInserts.add(new Column(col, mColPropertyMap.get(col.getName())));
        }
        
        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                selects.add("?::" + col.getDBTypeName());
                aInserts.add(col);
            }
        }

        if (mBLOB != null) {
            selects.add("?::" + mBLOB.getDBTypeName());
            aInserts.add(new Column(mBLOB, "pzPVStream"));
        }
        
        if (mChecksum != null) {
            selects.add("?::" + mChecksum.getDBTypeName());
            aInserts.add(new Column(mChecksum, "pzChecksum"));
        }
        
        return selects;
    }

    /**
     * Select row of ? placeholders aliased as merge inputs. Key and mapped columns use aliasified
     * property names so that the merge clauses can refer to them.
     */
    DelimitedStrings getSelectAllVals(List<Column> aInserts)
    {
        DelimitedStrings selects = new DelimitedStrings(",");
        if (mInsKey != null) {
            selects.add("? \"", "pzInsKey", "\"");
            aInserts.add(new Column(mInsKey, "pzInsKey"));
        }
        
        if (mTenantId != null) {
            selects.add("? \"", "pzTenantId", "\"");
            aInserts.add(new Column(mTenantId, "pzTenantId"));
        }
        
        if (mCommitDateTime != null && !mTableInfo.isExternal())
            selects.add(SQLSelector.getSQLGenerator((DatabaseInformationImpl) mTableInfo.getDBInfo()).getCurrentDateTimeString() + "\"", "pxCommitDateTime", "\"");

        for (Column keyCol : mKeyColumns) {
            selects.add("? \"", aliasify(mColPropertyMap.get(keyCol.getName())), "\"");
            aInserts.add(new Column(keyCol, mColPropertyMap.get(keyCol.getName())));
        }
        
        for (Column col : mOtherMappedColumns) {
            selects.add("? \"", aliasify(mColPropertyMap.get(col.getName())), "\"");
            aInserts.add(new Column(col, mColPropertyMap.get(col.getName())));
        }

        if (addUnmappedColumnsForExternalTable()) {
            for (Column col : mOtherUnmappedColumns) {
                selects.add("? \"", aliasify(col.getName()), "\"");
                aInserts.add(col);
            }
        }

        if (mBLOB != null) {
            selects.add("? \"", "pzPVStream", "\"");
            aInserts.add(new Column(mBLOB, "pzPVStream"));
        }
        if (mChecksum != null) {
            selects.add("? \"", "pzChecksum", "\"");
            aInserts.add(new Column(mChecksum, "pzChecksum"));
        }
        return selects;
    }

    /**
     * Raw, undecorated names of the instance key and key columns; the tenant id is not included.
     */
    DelimitedStrings getKeyColumns()
    {
        DelimitedStrings keys = new DelimitedStrings(",");
        if (mInsKey != null)
            keys.add(mInsKey.getName());
        for (Column col : mKeyColumns)
            keys.add(col.getName());
        return keys;
    }

    /**
     * Tenant and checksum columns do not count. For example, a table with only pzInsKey,
     * pzTenantId and pzChecksum returns false.
     */
    boolean canUseMerge()
    {
        // Only use merge if there are non-key columns
        return (mOtherMappedColumns.size() > 0 || (mOtherUnmappedColumns.size() > 0 && addUnmappedColumnsForExternalTable()) || mBLOB != null);
    }

    boolean hasTenantId()
    {
        return mTenantId != null;
    }

    String decorateColumnName(String aColumnName)
    {
        return columnDecorator.decorateColumnName(aColumnName);
    }
    
    Column getTenantId(){
    	return mTenantId;
    }
    
    /**
     * For external tables the check is that every class key property maps to a column; for the
     * rest, a pzInsKey column must exist.
     */
    private void verify(Set<String> aKeyPropertiesNotExposed) throws ConfigurationException
    {
        if (mTableInfo.isExternal()) {
            // every key property of an external table must be mapped to a column
            if (!aKeyPropertiesNotExposed.isEmpty()) {
            	// Names only one missing property; with several missing, which one is named
            	// depends on the HashSet's iteration order.
            	throw new ConfigurationException(null, "Database-Config-KeyPropertyNotExposed",
            			new String[]{mClass.getName(), aKeyPropertiesNotExposed.iterator().next()}, 0, null, null);
            }
        } else if (mInsKey == null) {
            throw new ConfigurationException(null, "Database-Config-KeyPropertyNotExposed", new String[]{mClass.getName(), "pzInsKey"}, 0, null, null);
        }
    }

    ClassDefinitionImpl getClassDef()
    {
        return mClass;
    }

    DataStoreTable getTable()
    {
        return mTable;
    }

    int getHandleColSize()
    {
        // Returns -1 when the table has no instance key column.
        return mInsKey == null ? -1 : mInsKey.getLength();
    }
    
    /**
     * Returns the cached alias for a property, or derives one and caches it, so repeated calls for
     * the same name always return the same alias.
     */
    private String aliasify(String aPropertyName) {
        
        String alias =  mAliases.get(aPropertyName);
        
        if(alias == null) {
            
            
            // The cleaned name is cut to at most 30 characters of the property name's length.
            String cleanName = new String(StringUtils.pageNameClean(aPropertyName), 0, Math.min(30, aPropertyName.length()));
            alias = cleanName;
            
            // aliases are limited to 30 characters; on a conflict, generate a new alias
            // with an incrementing number
            int maxAttempts = 1000000;
            int attemptIdx = 0;
            // A collision occurs when a different property already received this alias. Example:
            // two properties whose cleaned names share their first 30 characters; the second gets
            // the first 24 characters plus 000000, or 000001 if that is also taken.
            while (attemptIdx < maxAttempts && mAliases.values().contains(alias)) {
                assert cleanName.length() >= 30;
                // 24 characters of cleanName plus 6 digits stay within 30 characters
                alias = String.format("%.24s%06d", cleanName, attemptIdx);
                ++attemptIdx;
            }
            
            // Reached only after a million suffixes all collide; the exception leaves the cache
            // unchanged.
            if(attemptIdx == maxAttempts) {
                throw new IllegalStateException(String.format("Could not come up with a unique SQL alias name for reference \"%s\"", aPropertyName));
            }
            
            mAliases.put(aPropertyName, alias);
        }
        return alias;
    }
    
    /**
     * Quotes column names for one table. The quoting switch and the delimiter are read once, when
     * the decorator is built, so later configuration changes do not reach an existing instance.
     */
    public static class ColumnDecorator {
    	
    	private final DataStoreTableInformation tableInfo;
    	private final boolean useDelimiters;
    	private final String delimiter;
    	
    	public ColumnDecorator(DataStoreTableInformation aTableInfo) {
			this.tableInfo = aTableInfo;
    		// Order matters only in that both values come from the table's database information,
    		// which must already be set.
    		useDelimiters = getQuoteSettingValue();
    		delimiter = getDelimiter();
    	}
    	
    	
        /**
         * When quoting is off or the database reports no delimiter, the name is returned
         * unchanged. Otherwise it is first set in the identifier case the table requires, then
         * wrapped in delimiters.
         */
        public String decorateColumnName(String aName)
        {
        	if (delimitEverything() && delimiter != null) {
                String identifier = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(aName, tableInfo.getIdentifierCase());
            	if (identifier.indexOf('.') != 0) {
            		return decorateParts(identifier);
            	} else {
	                return delimiter + DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(aName, tableInfo.getIdentifierCase()) + delimiter;
            	}
            }
            else
                return aName;
        }
        
        /**
         * Wraps each dot-separated part on its own. For example, with delimiter " the identifier
         * a.b becomes "a"."b".
         */
        private String decorateParts(String identifier) {
        	String[] parts = identifier.split("\\.");
        	StringBuilder builder = StringBuilderFactory.acquire();
        	try{
        		for (String part: parts) {
        			if (builder.length() != 0) {
        				builder.append(".");
        			}
        			builder.append(delimiter).append(part).append(delimiter);
        		}
        		return builder.toString();
        	} finally {
        		// The pooled builder is released in finally, so it goes back even if building the
        		// string fails.
        		StringBuilderFactory.release(builder);
        	}
		}


		private boolean delimitEverything() {
            return useDelimiters;
        }
        
        public String getDelimiter()
        {
            return tableInfo.getDBInfo().getDelimiter();
        }

        
        /**
         * Quoting is on when the setting is absent; a present value turns it on only if it equals
         * true, ignoring case, and any other text turns it off.
         */
        private boolean getQuoteSettingValue(){
        	DataStoreConfiguration dbConfig = tableInfo.getDBInfo().getDataStoreConfig();
            String settingVal = dbConfig.getDbNameConfigMap().get(USE_QUOTES_SETTING);

            if(settingVal == null) {
                return true;
            }

            return settingVal.equalsIgnoreCase("true");
        	
        }
    }


	/**
	 * Returns false only for an external table whose configuration says to skip unmapped columns.
	 * The cast happens only for external tables, thanks to the short-circuit, and throws
	 * ClassCastException there if the configuration is of another type.
	 */
	private boolean addUnmappedColumnsForExternalTable() {
		if (mTableInfo.isExternal() && ((DatabaseConfiguration)dbConfig).skipUnmappedColumns()) {
			return false;
		}
		return true;
	}

    /**
     * Inner test hook that exposes the private alias generation, with this instance's alias cache,
     * to unit tests.
     */
    class JUnit {
        
        String computeAlias(String aString) {
            
            return aliasify(aString);
        }
    }
}
