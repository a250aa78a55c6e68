package com.lanritec.platform.schemageneration.internal.table.metadata;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.ColumnProvider;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;
import com.lanritec.platform.schemageneration.internal.table.NoColumnsException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for the DBPlatform
 */
@Singleton
public class MetadataUtils 
{
    /** The version. */
    @SuppressWarnings({ "unused", "squid:S1144" })
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    /** slf4jLog.*/
    protected static final Logger slf4jLog = LoggerFactory.getLogger(MetadataUtils.class);
    
    /** Pattern that matches any non-word character.*/
    private static final Pattern SPECIAL_CHARACTER_PATTERN = Pattern.compile("\\W");
    
    /**
     * Base methods that throw with this message must be overridden by every platform subclass that
     * reaches them.
     */
    protected static final String SUBCLASS_OVERRIDE_MESSAGE = "Should NOT be invoked directly but instead overridden in sub-class.";

    /**
     * All primary key names of a table will have a unique suffix of this length.
     */
    private static final int IDENTIFIER_SUFFIX_LENGTH = 6;

    private static final String PK_NAME = "PK_NAME";
    private static final String TABLE_SCHEMA = "TABLE_SCHEMA";
    private static final String TABLE_NAME = "TABLE_NAME";

    /**
     * Get all indexes of a table.
     *
     * @param conn a database Connection
     * @param schemaName the db schema to filter on
     * @param tableName the name of the table to get indexes for
     * @param columnProvider a function that looks up columns in the containing table
     * @return the indexes of the table
     * @throws SchemaGenerationException if anything goes wrong
     */
    public List<IndexImpl> getIndexes(Connection conn, String schemaName, String tableName, ColumnProvider columnProvider)
        throws SchemaGenerationException
    {
        // Functional indices are gathered first so that the JDBC pass below can skip the same
        // names, whatever their case. The returned list must be mutable because addAll appends to
        // it.
        List<IndexImpl> indexes = getFunctionalIndices(conn, schemaName, tableName);
        indexes.addAll(
                withIndexBuilderMap(
                        indexBuilderMap -> {
                            try {
                                // approximate=true allows cached statistics. Index rows come one
                                // per column, so columns of one index are grouped by name in the
                                // builder map.
                                try(ResultSet rs = conn.getMetaData().getIndexInfo(null, schemaName, tableName, false, true)) {
                                    while (rs.next()) {
                                        String indexName = rs.getString("INDEX_NAME");
                                        // Column 7 of getIndexInfo is TYPE. Statistic rows have no
                                        // real index and are dropped.
                                        if (! shouldSkipIndex(indexName, rs.getShort(7), indexes)) {
                                            boolean unique = ! rs.getBoolean("NON_UNIQUE");
                                            // Uniqueness is taken from the first row seen for that
                                            // index.
                                            IndexImpl.Builder indexBuilder = indexBuilderMap.computeIfAbsent(indexName, n -> new IndexImpl.Builder(n).withUnique(unique));
                                            String columnName = rs.getString("COLUMN_NAME");
                                            IndexImpl.ColumnOrder order = parseColumnOrderFromJDBC(rs.getString("ASC_OR_DESC"));
                                            // A column name containing any non-word character,
                                            // such as "UPPER(NAME)", is treated as an expression
                                            // rather than a table column.
                                            if (isExpressionBasedIndex(columnName)) {
                                                indexBuilder.withExpressionBased();
                                                indexBuilder.withColumn(new IndexImpl.FunctionalIndexColumn(columnName, order));
                                            } else {
                                                // Throws IllegalStateException when the provider
                                                // does not know the column.
                                                Column col = getIndexColumnFromProvider(columnProvider, indexName, columnName);
                                                indexBuilder.withColumn(new IndexImpl.StandardIndexColumn(col, order));
                                            }
                                        }
                                    }
                                }
                            } catch (SQLException e) {
                                throw new SchemaGenerationException(e);
                            }
                        }
                )
        );
        return indexes;
    }

    /**
     * Look up an index column in the source table, throwing an IllegalStateException if its not found
     */
    protected Column getIndexColumnFromProvider(ColumnProvider columnProvider, String indexName, String columnName)
    {
        return columnProvider.getColumnByName(columnName)
                .orElseThrow(
                        () -> new IllegalStateException(
                                "A column named " + columnName + " was found in index " + indexName + " but not in the corresponding table."
                        )
                );
    }

    /**
     * Lets the index-gathering body throw a checked exception that propagates unchanged through
     * withIndexBuilderMap.
     */
    @FunctionalInterface
    protected interface ThrowingConsumer<T, X extends Exception>
    {
        void accept(T value) throws X;
    }

    /**
     * Wraps the body of a method to search for index definitions to make the map of implementation
     * builders available, then present the indexes that were built inside as a list.
     * This is intended to be used as a template method that can be overriden by subclasses that may need to 
     * search for partitial indices of different types. The purpose of this is to ensure the map
     * and final conversion step are not repeated with every new variation
     */
    protected <X extends Exception> List<IndexImpl> withIndexBuilderMap(
        ThrowingConsumer<Map<String, IndexImpl.Builder>, X> body
    ) throws X {
        // LinkedHashMap keeps indexes in the order they were first seen in the result set.
        Map<String, IndexImpl.Builder> indexBuilderMap = new LinkedHashMap<>();
        body.accept(indexBuilderMap);
        return indexBuilderMap.values()
                .stream()
                .map(
                        b -> {
                            try {
                                // A builder with no columns throws NoColumnsException; that index
                                // is dropped instead of failing the whole list.
                                return Optional.of(b.build());
                            }
                            // Unfortunately if an index only contains the pzTenantID column we may not
                            // be able to distinguish it from one that is completely empty, so we need
                            // to assume that the JDBC response is incorrect and skip the index
                            catch(NoColumnsException nce) {
                                slf4jLog.warn("Ignoring index {} as it appears to only contain the pzTenantID column", b.getName());
                                return Optional.<IndexImpl>empty();
                            }
                        }
                )
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Null, empty, or anything not starting with "A" becomes DESC. JDBC reports null when sort
     * order is unsupported, and that also maps to DESC.
     */
    protected static IndexImpl.ColumnOrder parseColumnOrderFromJDBC(String jdbcOrder)
    {
        return Strings.isNullOrEmpty(jdbcOrder) || !jdbcOrder.startsWith("A") ? IndexImpl.ColumnOrder.DESC : IndexImpl.ColumnOrder.ASC;
    }

    /**
     * Predicate that is used to validate whether an index should be skipped.
     * If the index is a statistics entry, the indexName is blank, or it is in the list of
     * already gathered functional indices then skip it
     *
     * @param indexName the name of the index under test
     * @param indexType the type code of the index under test
     * @param functionalIndices a list of indexes that are already known to be functional
     * @return true if the index should be skipped, false if it should be included in the index list
     */
    boolean shouldSkipIndex(String indexName, short indexType, List<IndexImpl> functionalIndices)
    {
        // The name comparison ignores case because the functional query and JDBC metadata may
        // report different casing.
        return indexType == DatabaseMetaData.tableIndexStatistic || Strings.isNullOrEmpty(indexName) || functionalIndices.stream()
                .map(IndexImpl::getName)
                .anyMatch(otherName -> otherName.equalsIgnoreCase(indexName));
    }

    /**
     * Check if the given index column is expression-based.
     * @return {@code true} if and only if the given column is expression based
     */
    public static boolean isExpressionBasedIndex(String indexColumn) {
        //We assume that the actual column name doesn't contain any special characters,
        //and thus doesn't need double quotation marks.
        return containsSpecialCharacters(indexColumn.trim());
    }

    /**
     * If a string contains special characters (anything that's not alphanumeric or '_').
     * @param aString string to check.
     * @return true if string contains special characters.
     */
    public static boolean containsSpecialCharacters(String aString){
        // \W matches anything other than letters, digits and '_', so "MY_COL" is false and "A+B"
        // is true.
        return SPECIAL_CHARACTER_PATTERN.matcher(aString).find();
    }

    /**
     * Get the information about functional indices of a table.
     *
     * @param aCon the databse connection
     * @param aSchemaName the schema to filter on
     * @param aTableName the name of the table to get functional indices of
     * @return the functional indices of the table
     * @throws SchemaGenerationException if anything goes wrong
     */
    protected List<IndexImpl> getFunctionalIndices(Connection aCon, String aSchemaName, String aTableName)
        throws SchemaGenerationException
    {
        // By default no functional indices are detected; platform-specific
        // implementations override this to find them
        return new ArrayList<>();
    }

    /**
     * If supported return the view source statement string
     *
     * @param connection is the database connection
     * @param schema is the database schema which contains the view object
     * @param view is the view object
     * @return the view source statement as a string
     * @throws SchemaGenerationException if anything goes wrong
     */
    public String getViewSourceStatement(Connection connection, String schema, String view) throws SchemaGenerationException
    {
        throw new UnsupportedOperationException(SUBCLASS_OVERRIDE_MESSAGE);
    }

    /**
     * If PRIMARY KEY has been renamed, then get the corresponding name for INDEX for the PK
     */
    public String getRenamedPrimaryKeyIndexName(Connection conn, String schemaName, String tableName) throws SchemaGenerationException
    {
        return null;
    }

    /**
     * Gets index names starting with the given prefix.
     *
     * @param dbInfo the database info
     * @param schemaName the database owner if there is one, or the null
     * @param prefix the index name prefix to look for
     * @param excludeTable table to exclude while checking index names
     * @return list of index names
     * @throws SchemaGenerationException if anything goes wrong
     */
    public Set<String> getExistingIndicesLikePrefix(DBInfo dbInfo, String schemaName, String prefix, String excludeTable)
            throws SchemaGenerationException
    {
        try{
            // The prefix is used as a LIKE pattern, so "%" or "_" inside it also act as wildcards.
            Set<String> existingIndexNames = getSimilarExistingIndexNames(dbInfo, prefix + "%");

            if(excludeTable != null){
                // Names from getIndexNames are upper-cased, matching the upper-cased names in the
                // set, so removeAll works.
                List<String> indexNames = getIndexNames(dbInfo, schemaName, excludeTable);
                existingIndexNames.removeAll(indexNames);
            }

            return existingIndexNames;
        }
        catch(Exception ex){
            // Every failure, including runtime exceptions from unsupported platforms, is reported
            // as SchemaGenerationException.
            throw new SchemaGenerationException("Failed to get existing indices", ex);
        }
    }

    /**
     * Retrieves a list of names of indexes for a table.
     *
     * @param dbInfo the database info
     * @param schemaName the database owner if there is one, or the null
     * @param tableName table name to retrieve index names for
     * @return list of index names
     * @throws SchemaGenerationException if anything goes wrong
     */
    private List<String> getIndexNames(DBInfo dbInfo, String schemaName, String tableName)
            throws SchemaGenerationException
    {
        // A null or empty schema falls back to the connection's default schema before casing is
        // normalized.
        String schemaNameProper = Strings.isNullOrEmpty(schemaName) ? dbInfo.getDefaultSchema() : schemaName;
        String normalizedSchemaName = dbInfo.normalizeIdentifierCasing(schemaNameProper);
        String normalizedTableName = dbInfo.normalizeIdentifierCasing(tableName);

        // Column placeholders stand in for real table columns, so the column lookup never fails
        // here.
        List<IndexImpl> indexes = dbInfo.getWithRawJDBCConnection(
                conn -> getIndexes(conn, normalizedSchemaName, normalizedTableName, name -> getGenericColumn(name, dbInfo))
        );
        
        return indexes.stream().map(input -> input.getName().toUpperCase()).collect(Collectors.toList());
    }
    
    /**
     * Only the index definitions are needed here, so a generic Column object is used.
     * 
     * @param name the column name
     * @param dbInfo the database info
     * @return the populated column
     */
    private Optional<Column> getGenericColumn(String name, DBInfo dbInfo)
    {
        // Only the name matters for index listing; the other fields are fixed filler.
        return Optional.of(new Column(name, false, 1, null, "NULL", dbInfo.getPlatform()));
    }

    /**
     * Get the names of all indexes whose names match the given pattern.
     *
     * @param dbInfo the database info
     * @param aNewIndexNamePattern the name of the index to look for
     * @return Set of matching index names
     */
    public Set<String> getSimilarExistingIndexNames(DBInfo dbInfo, String aNewIndexNamePattern)
    {
        Set<String> indexSet = new HashSet<>();
        dbInfo.doWithRawJDBCConnection(
                connection -> {
                    // Throws UnsupportedOperationException on platforms that do not override
                    // getIndexesLikeQuery.
                    String sql = getIndexesLikeQuery();
                    try(PreparedStatement ps = connection.prepareStatement(sql)) {
                        if (ps != null) {
                            String decoratedIndexNamePattern = decorateObjectName(aNewIndexNamePattern, dbInfo);
                            String dbOwner = dbInfo.getDefaultSchema();
                            dbOwner = decorateObjectName(dbOwner, dbInfo);
                            setIndexQueryParameters(ps, decoratedIndexNamePattern, dbOwner);

                            try(ResultSet indexNames = ps.executeQuery()) {
                                addIndexNamesToSet(indexSet, indexNames);
                            }
                        }
                    } catch (SQLException e){
                        // SQL errors are logged and an empty or partial set is returned instead of
                        // failing.
                        slf4jLog.error("Unable to execute {}",sql,e);
                    }
                }
        );
        return indexSet;
    }

    /**
     * Gets the query used to determine/associate index names like the given name.
     *
     * @return query string being used for querying indexes
     */
    public String getIndexesLikeQuery(){
        throw new UnsupportedOperationException(SUBCLASS_OVERRIDE_MESSAGE);
    }

    /**
     * Initialize the given query with the given index name.
     *
     * @param aPs statement to be prepared
     * @param aConstraintName index name to look for
     * @param dbOwner database owner/schema
     */
    public void setIndexQueryParameters(PreparedStatement aPs, String aConstraintName, String dbOwner){
        throw new UnsupportedOperationException(SUBCLASS_OVERRIDE_MESSAGE);
    }

    /**
     * Returns the query used to get primary key like a given name.
     *
     * @return sql/query string
     */
    public String getPrimaryKeysLikeQuery(){
        throw new UnsupportedOperationException(SUBCLASS_OVERRIDE_MESSAGE);
    }

    /**
     * Sets the parameters of the primary-key query.
     * @param aPs statement to be prepared
     * @param aConstraintName primary key name to look for
     * @param adbOwner database owner/schema
     */
    public void setPrimaryKeysQueryParameters(PreparedStatement aPs, String aConstraintName, String adbOwner){
        throw new UnsupportedOperationException(SUBCLASS_OVERRIDE_MESSAGE);
    }

    public DBPlatform getDBPlatform()
    {
        throw new UnsupportedOperationException(SUBCLASS_OVERRIDE_MESSAGE);
    }

    public Set<String> getSimilarExistingPrimaryKeyNames(DBInfo dbInfo, String overrideSchema, String newPrimaryKeyName) throws SchemaGenerationException
    {
        return getSimilarExistingPrimaryKeyNames(dbInfo, overrideSchema, newPrimaryKeyName, null);
    }

    public Set<String> getSimilarExistingPrimaryKeyNames(DBInfo dbInfo, String overrideSchema, String newPrimaryKeyName, String tableName)
            throws SchemaGenerationException
    {
        return dbInfo.getWithRawJDBCConnection(
                conn -> {
                    String sql = getPrimaryKeysLikeQuery();
                    Set<String> pkNames = new HashSet<>();
                    try(PreparedStatement preparedStatement = conn.prepareStatement(sql)) {
                        // The last IDENTIFIER_SUFFIX_LENGTH characters are cut off so that keys
                        // differing only in the unique suffix match.
                        String newPrimaryKeyPattern = getPrimaryKeyPrefix(newPrimaryKeyName) + "%";
                        String dbOwner = overrideSchema != null ? overrideSchema : dbInfo.getDefaultSchema();
                        setPrimaryKeysQueryParameters(preparedStatement, decorateObjectName(newPrimaryKeyPattern, dbInfo), decorateObjectName(dbOwner, dbInfo));
                        try(ResultSet constraintNames = preparedStatement.executeQuery()) {
                            while (constraintNames.next()) {
                                // Rows for the excluded table in the owning schema are skipped.
                                // The schema is trimmed because DB2 catalog values may be
                                // blank-padded.
                                if (tableName != null && dbOwner.equalsIgnoreCase(constraintNames.getString(TABLE_SCHEMA).trim()) && tableName.equalsIgnoreCase(constraintNames.getString(TABLE_NAME))) {
                                    continue;
                                }
                                // Upper-cased so that duplicates differing only in case collapse
                                // into one entry in the set.
                                pkNames.add(constraintNames.getString(PK_NAME).toUpperCase());
                            }
                        }
                    }
                    catch (SQLException e) {
                        throw new SchemaGenerationException(e);
                    }
                    return pkNames;
                }
        );
    }

    @VisibleForTesting
    String getPrimaryKeyPrefix(String primaryKeyName)
    {
        // For example "PK_ORDERS123456" becomes "PK_ORDERS". Names of 6 characters or fewer are
        // returned whole.
        if (primaryKeyName.length() > IDENTIFIER_SUFFIX_LENGTH)
        {
            return primaryKeyName.substring(0, primaryKeyName.length() - IDENTIFIER_SUFFIX_LENGTH);
        }
        return primaryKeyName;
    }

    /**
     * A null ResultSet adds nothing. Each name is upper-cased before it is added.
     */
    protected void addIndexNamesToSet(Set<String> pkNames, ResultSet indexNames) throws SQLException {
        if (indexNames != null) {
            while (indexNames.next()) {
                pkNames.add(indexNames.getString("INDEX_NAME").toUpperCase());
            }
        }
    }

    /**
     * Normalizes the casing of the given object name.
     * @param objName the object name
     * @param dbInfo the database info
     * @return object name
     */
    protected String decorateObjectName(String objName, DBInfo dbInfo)
    {
        return dbInfo.normalizeIdentifierCasing(objName);
    }
}
