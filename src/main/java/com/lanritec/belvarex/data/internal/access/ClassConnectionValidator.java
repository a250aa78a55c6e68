/*
 * Builds a connection report page for a class rule. It checks that the page is a class definition,
 * resolves the class's mapped table and database, borrows a connection and loads the table's
 * column information. It then runs checks that depend on whether the table is external and on the
 * database type. Each problem becomes an Embed-ConnectionReportMessage page appended to the
 * report's pyMessages list through addConnectionError, so most database failures become report
 * entries rather than exceptions. For JDBC databases a select over the table is prepared and
 * closed to show the table can be reached, and the borrowed connection is always handed back in a
 * finally block.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Holds only the database and its thread; each call to validateClassConnection builds a fresh
 * report, so no report state is carried from one call to the next.
 */
public final class ClassConnectionValidator
{

    private DatabaseImpl mDBImpl                           = null;

    private IPRThread    mThread                           = null;

    private static final String VERSION                    = ModuleVersion.register("$Id: ClassConnectionValidator.java 201751 2016-07-01 18:48:28Z jdoe $");

    static final LogHelper oLog    = new LogHelper(ClassConnectionValidator.class);

    
    /**
     * ClassConnectionValidator constructor
     */
    public ClassConnectionValidator(DatabaseImpl pDBImpl)
    {
        // The thread is taken from the database once here and is later used to create the report
        // page and every message page added to it.
        mDBImpl = pDBImpl;
        mThread = pDBImpl.getThread();
    }
    
    
    /**
     * Generates a report on the ability to connect to the database tables mapped to the class represented by
     * the Rule-Obj-Class instance. Report is in the form of a ClipboardPage.
     * Database errors will be flagged in the report rather than being thrown as exceptions.
     * 
     * @param aDef - the Rule-Obj-Class instance we want a connection report on.
     * @return a ClipboardPage containing the connection report.
     */
    ClipboardPage validateClassConnection(ClipboardPage aDef)
    {        
        // The report page is created before any check runs, so the early returns below and the
        // final return all hand back the same page with whatever entries were added up to that
        // point.
        ClipboardPage messages = mThread.createPage("Code-Pega-ConnectionReport", null);
        // The connection store is kept in a local so that the finally block can return the
        // connection to the same store it was borrowed from.
        Transaction tcsRef = mDBImpl.getConnectionStore();
        DataStoreConnection conn = null;
        EngineDatabaseTable table = null;

        try
        {
            // An IllegalArgumentException thrown here is not a DatabaseException, so it escapes
            // this method instead of being turned into a report entry; the finally block still
            // runs, with conn still null.
            String defClass = aDef.getString("pxObjClass");
            if (!defClass.equals("Rule-Obj-Class"))
                throw new IllegalArgumentException("Called validateClassConnection method on an instance of class other than Rule-Obj-Class: " + defClass);    
            // The class named by pyClassName on the rule page is looked up in the class map; every
            // later check works from this definition rather than from the rule page, except the
            // cache flag and the column-map entry read in the helpers.
            EngineClassDefinition.I classDef = DataProviderBridge.get().getClassMap().getDef(aDef.getString("pyClassName"));

            // The table is resolved before the connection is borrowed, so whenever conn is
            // non-null in the finally block, table is also set and its database name can be used
            // to return the connection.
            table = DataProviderBridge.get().getClassMap().getDataStoreTableName(classDef.getName(), mDBImpl);

            try
            {
                // If the database definition is missing, a report entry is added and the report
                // returns at once. Any other DatabaseException returns the report with its message
                // added.
                conn = tcsRef.getDataStoreConnection(table.getDBName());
            }
            catch(DatabaseException ex)
            {
                // Only the message text is matched. A DatabaseException whose message lacks the
                // marker still returns early, with its message recorded.
                String errorMessage = ex.getMessage();
                
                // Example: a failure whose message contains the missing-definition marker for
                // database X becomes one packaged report message with X as its only parameter; any
                // other message is copied into the report as it is.
                if (errorMessage.contains("Database-BadDBDef-Missing"))
                    addConnectionError(messages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadDBDef-Missing", new String[]{table.getDBName()}));
                else
                    addConnectionError(messages, errorMessage);
                
                return messages;
            }
                
            DataStoreTableKey tableKey = new DataStoreTableKey(table);
            TableInformationMapImpl.getDBTableMap().noteTableChange(tableKey);

            DataStoreTableInformation tableInfo;
            try
            {
                tableInfo = TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, mDBImpl, null);
            }
            catch (ConfigurationException cex)
            {
                // The configuration failure is logged at info level and then turned into one
                // report entry; the connection borrowed above is still returned by the finally
                // block even though this branch returns early.
                oLog.info(cex);
                String errorMessage = cex.getMessage();
                
                // Only three outcomes are possible here: a nonexistent table, a table with no
                // columns, or a generic message for everything else; the original message text is
                // not copied into the report in the last case.
                if (errorMessage.contains("Database-NonexistentTable"))
                {
                    addConnectionError(messages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NonexistentTable", new String[]{classDef.getName(), table.getDBName(), table.getFullyQualifiedTableName()}));
                }
                else if (errorMessage.contains("Database-TableWithNoColumns"))
                {
                    addConnectionError(messages, "Connection Problem: Class " + classDef.getName() + " is mapped to table " + table.getFullyQualifiedTableName() + " which contains no columns.");  	
                }
                else
                    addConnectionError(messages, "Encountered unknown database connection or configuration problem.");
               
                return messages;
            }
            
            // Column mapping validation only applies if the class has a key property defined.
            Collection classKeys = classDef.getKeyPropertyList();
            // External tables get the stricter OBJ_ checks, including key matching and property
            // definitions for each column, while every other table goes through the
            // per-database-type checks of validateInternalClassConnection.
            if (tableInfo.isExternal())
            {
            	// Only validates key mapping for OBJ_ external tables
                if (!classKeys.isEmpty())
                    validateObjExternalClassConnection(aDef, classDef, tableInfo, conn, messages);
            }
            else
                validateInternalClassConnection(aDef, classDef, tableInfo, conn, messages);
            
            // Prepare a select against the table in the database to validate that we can connect OK.
        	String sql = StringUtils.concat( 0, "select * from ", table.getFullyQualifiedTableName() );
            try
            {
            	// Only JDBC connections get the test statement; for database types 8 and 9 no
            	// statement is prepared and reaching the table is not tested here.
            	if(isConnectionForJdbc(conn))
                {
                    // The statement is prepared and closed at once without being executed;
                    // preparing it is enough to surface a bad table name or connection as an
                    // SQLException.
                    DatabasePreparedStatement stmt = conn.prepareStatement(sql, classDef.getName(), DatabasePreparedStatementImpl.sSQLSelect, table.getFullyQualifiedTableName());
                    stmt.close();
                }
            }
            catch (SQLException sex)
            {
                // The SQLException is wrapped into a DatabaseException that carries the vendor
                // error code, SQL state and message; it is then caught by the outer handler below
                // and added to the report instead of leaving this method.
                throw ExceptionInformation.createExceptionDueToDBFailure(sex,"Database-General", new String[] {"Problem attempting to connect to table " + table.getFullyQualifiedTableName() + " in database " + table.getDBName(), String.valueOf(sex.getErrorCode()), sex.getSQLState(), sex.getMessage()},
                		30,sql, null, table.getDBName());
            }
        }
        catch (DatabaseException ex)
        {
            // Every DatabaseException from the steps above, including the wrapped SQL failure,
            // ends here as one report entry holding its message, after which the report is
            // returned normally.
            oLog.info(ex);
            addConnectionError(messages, ex.getMessage());
        }
        finally
        {
            // A connection is only returned if it was obtained; if the lookup of the definition or
            // the table failed first, conn is still null and nothing is returned.
            if (conn != null)
                tcsRef.returnDataStoreConnection(conn, table.getDBName()); 
        }
        
        return messages;        
    }
    
    // Database types 8 (Couchbase) and 9 (Cassandra) are not accessed through JDBC
    private boolean isConnectionForJdbc(DataStoreConnection aConn) throws DatabaseException
    {
       // A connection counts as JDBC for any type other than the two values the comment above
       // names, so an unknown type is treated as JDBC.
       return (aConn.getDbInfo().getDatabaseType() != 8) && (aConn.getDbInfo().getDatabaseType() != 9);
    }
    
    private void validateInternalClassConnection(final ClipboardPage aDef, final EngineClassDefinition.I aClassDef, 
                        final DataStoreTableInformation aTableInfo, final DataStoreConnection aConn, ClipboardPage aMessages) throws DatabaseException
    {
        // The table name is resolved again from the class map here rather than passed in; it is
        // used only to name the database and table in the messages.
        EngineDatabaseTable table = DataProviderBridge.get().getClassMap().getDataStoreTableName(aClassDef.getName(), mDBImpl);
        
        // Couchbase
        if (aConn.getDbInfo().getDatabaseType() == 8)
        {
          // Only the first entry of the class rule's column map is read; a non-empty property name
          // there is enough to report that external mappings are not supported for this database
          // type.
          String externalMapping = aDef.getStringIfPresent(".pxClassSQL.pxColumnMap(1).pxPropertyName");
          if ( (externalMapping != null) && ( ! externalMapping.isEmpty() ) )
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage","CouchbaseDoesNotSupportExternalMappings", new String[] {aClassDef.getName(), table.getDBName()} ));      
          
          // The base class name is lowercased before the comparison, so a base class named Data-
          // passes, while a missing base class always produces the error.
          if ( ( aClassDef.getBaseClass() == null ) || ( ! aClassDef.getBaseClass().getName().toLowerCase().contentEquals("data-") ) )
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "CouchbaseClassMustInheritFromData", new String[] {aClassDef.getName(), table.getDBName()} ));
  
          if (aClassDef.getClassGroup() != null)
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "CouchbaseDoesNotSupportClassGroup", new String[] {aClassDef.getName(), table.getDBName(), aClassDef.getClassGroup().getName()} ));          
        }
        // Cassandra
        else if (aConn.getDbInfo().getDatabaseType() == 9)
        {
          // Both ancestry checks are computed once and reused by the base-class check and the
          // class-group check below.
          boolean isWorkHistory = DataProviderBridge.get().getClassMap().isAncestorOf("History-Work-", aClassDef.getName());
          boolean isWorkHistoryCover = DataProviderBridge.get().getClassMap().isAncestorOf("History-Work-Cover-", aClassDef.getName());
          
          // The history classes are exempt only when a base class exists; a class with no base
          // class is reported even if it descends from History-Work-.
          if ( ( aClassDef.getBaseClass() == null ) || ( ! aClassDef.getBaseClass().getName().toLowerCase().contentEquals("data-") &&
                                                           ! isWorkHistory && !isWorkHistoryCover) )
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "CassandraClassMustInheritFromData", new String[] {aClassDef.getName(), table.getDBName()} ));
  
          // Work history classes are exempt from the class group check
          if ((aClassDef.getClassGroup() != null) && !isWorkHistory && !isWorkHistoryCover)
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "CassandraDoesNotSupportClassGroup", new String[] {aClassDef.getName(), table.getDBName(), aClassDef.getClassGroup().getName()} ));
          
          
          // Unlike the branch for type 8, this branch goes on to the column checks, run in
          // internal mode so that no property definitions are looked up.
          validateColumns(aClassDef, aTableInfo, true, aConn, aMessages);
        }
        else
        {
      	     // Make sure if there is a key property that is auto generated, that the field size of the column
      	     // is long enough for storing that key.
      	     if (aClassDef.hasAutoGeneratedKey())
      	     {
                 List<String> keyList = aClassDef.getKeyPropertyList();
                  
      	         if (keyList != null)
                 {
                     if (keyList.size() != 1)
                         addConnectionError(aMessages,
                                            mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadKeyMapping-AutoGenKeyMustHaveOnlyOneProperty", new String[] {
                                                    aClassDef.getName(), table.getDBName(), table.getFullyQualifiedTableName(), keyList.toString()}));
                     else
                     {
                         String keyToAutoGenerate = keyList.get(0);
                         Column keyColumn = aTableInfo.getColumn(keyToAutoGenerate);
                         // The column must hold a random UUID string of 36 characters; for example
                         // a key column of length 32 gives 32 < 36 and is reported with the values
                         // 32 and 36. A key property with no matching column is skipped.
                         if (keyColumn != null && keyColumn.getLength() < UUID.randomUUID().toString().length())
                             addConnectionError(aMessages,
                                                mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage",
                                                                                     "pyMessage", "Database-BadKeyMapping-AutoGenKeyColumnSizeTooSmall",
                                                                                     new String[] { aClassDef.getName(),
                                                                                                    table.getDBName(),
                                                                                                    table.getFullyQualifiedTableName(),
                                                                                                    keyToAutoGenerate,
                                                                                                    String.valueOf(keyColumn.getLength()),
                                                                                                    String.valueOf(UUID.randomUUID().toString().length()) }));
                     }
                }
         }
            
      	validateColumns(aClassDef, aTableInfo, true, aConn, aMessages);
        }
    }
            
    private void validateObjExternalClassConnection(final ClipboardPage aClassPage, final EngineClassDefinition.I aClassDef, 
                    final DataStoreTableInformation aTableInfo, final DataStoreConnection aConn, ClipboardPage aMessages) throws DatabaseException
    {
        // Here table is a table key, not the table object used in validateClassConnection; its
        // parts identify the physical table to search for other mapped classes.
        DataStoreTableKey table = aTableInfo.getKey();
        Collection classesInTable = mDBImpl.getClassesInTable(table.getDBName(), table.getCatalogName(), table.getSchemaName(), table.getTableName());
        
        // When more than one class maps to the same external table, only the first two returned by
        // the collection's iterator are named in the message; the check then continues.
        if (classesInTable.size() > 1)
        {
            Iterator classIter = classesInTable.iterator();            
            ClassDefinition class1 = (ClassDefinition) classIter.next();
            ClassDefinition class2 = (ClassDefinition) classIter.next();
            
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-OnlyOneExternalClassInTable", new String[] {
                               table.getDBName(), table.getFullyQualifiedTableName(), class1.getName(), class2.getName()}));
        }

        // if the current class's base class is Rule- and this is an external class exit because the rest
        // doesn't apply in this case.
        ClassDefinition baseClass = DataProviderBridge.get().getClassMap().getBaseClass(aClassDef);
        // A class under Rule- mapped to an external table is reported and the method returns, so
        // no column or key checks run for it.
        if (baseClass != null && baseClass.getName().equals("Rule-"))
        {
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NoRuleMappedToExternalTable", new String[] {
                               aClassDef.getName(), table.getDBName(), table.getFullyQualifiedTableName()}));
            return;
        }

        // test if cached class was mapped to OBJ_ table, can not have cached OBJ_...
        if (aClassPage.getBoolean("pyUseCache"))
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NoCachedClassMappedToExternalTable", new String[] {
                               aClassDef.getName(), table.getDBName(), table.getFullyQualifiedTableName()}));
        
        // If inheritance is used we can end up here with an empty class mapped to an obj_ table. Not cool.
        if (aClassDef.usesInheritance())
        {
            // The same message as the Rule- case is used, and the method returns before the column
            // checks, so a class using inheritance gets at most the earlier messages plus this
            // one.
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NoRuleMappedToExternalTable", new String[] {
                               aClassDef.getName(), table.getDBName(), table.getFullyQualifiedTableName()}));
            return;
        }

        // Additionally we should not get here with a class group mapped to an obj_ table. Not cool either.
        if (aClassDef.getClassGroup() != null)
        {
            // A class group is reported but does not stop the checks; the column and key checks
            // still run.
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-NoClassGroupInExternalTable", new String[] {
                               aClassDef.getName(), table.getDBName(), table.getFullyQualifiedTableName(), aClassDef.getClassGroup().getName()}));
        }

        // External mode makes validateColumns look up a property definition for each column; the
        // key columns it collects are what the class's key properties are matched against.
        Collection keyColumns = validateColumns(aClassDef, aTableInfo, false, aConn, aMessages);
        
        // check if class key property list matches obj_ table key collection
        boolean isMismatch = false;
        // Views skip the key comparison entirely, so isMismatch stays false and no mismatch is
        // reported for them.
        if (!aTableInfo.isView())
        {
            // Matching needs equal counts first; for example two key columns against one key
            // property is a mismatch without comparing any names.
            if (keyColumns.size() == aClassDef.getKeyPropertyList().size())
            {
                // Now we match each key property (which is field name for non-mapped classes)
                // with the corresponding column name or property map (field name) then if the key column is not
                // found in the key columns collected during iteration over columns above then that's a mismatch problem.
                outer :
                for (Object property1 : aClassDef.getKeyPropertyList())
                {
                    String property = (String) property1;
                    // Each key property is turned into its expected column name; for example a key
                    // CustomerID mapped to CUST_ID in the column map is compared against CUST_ID,
                    // while an unmapped key is compared by its own name.
                    String targetColumn = getColumnForProperty(aClassDef, property);
                    for (Object element : keyColumns)
                    {
                        Column column = (Column) element;
                        // Names are compared ignoring case, and a match moves straight on to the
                        // next key property through the labelled continue.
                        if (column.getName().equalsIgnoreCase(targetColumn))
                        {
                            continue outer;
                        }
                    }
                    // One key property with no matching key column is enough; the search stops and
                    // a single mismatch message is added.
                    isMismatch = true;
                    break outer;
                }
            }
            else
                isMismatch = true;
        }
        
        // The message is given the collected key columns and the key property list as whole
        // collections rather than as strings.
        if (isMismatch)
        {
            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-MismatchedKeyColumns", new Object[] {
                               aClassDef.getName(), aTableInfo.getKey().getDBName(), aTableInfo.getKey().getFullyQualifiedTableName(), keyColumns, aClassDef.getKeyPropertyList()}));
        }
        
    }

    @VisibleForTesting
    String getColumnForProperty(EngineClassDefinition.I aClassDef, String property) 
    {
        String targetColumn = null; 		
        // The column map is only consulted when the class declares a column-to-property mapping;
        // otherwise, or when the property has no entry, the property name itself is used as the
        // column name.
        if (aClassDef.specifiesColumnPropertyMapping())
                targetColumn = (String) aClassDef.getColumnMap().get(property);
        			
        if (targetColumn == null)
                targetColumn = property;
        return targetColumn;
    }
    
    private Collection validateColumns(final EngineClassDefinition.I aClassDef, final DataStoreTableInformation aTableInfo, 
                                       final boolean aIsInternal, final DataStoreConnection aConn, ClipboardPage aMessages) throws DatabaseException
    {
        // Checks the column types of the table; for classes mapped to OBJ_ tables
        // we also check that each column has a matching property definition.
        // Returns the key columns of the table.
          
        RulesetContext context = aClassDef.getRulesetContext(mDBImpl);
            
        // For database type 9 a missing or empty column list is reported here; the loop below then
        // finds no columns, so the method returns an empty key list.
        if (aConn != null && aConn.getDbInfo().getDatabaseType() == 9)
            if (aTableInfo.getColumnList() == null || aTableInfo.getColumnList().isEmpty())
                addConnectionError(aMessages, "Error: Unable to find any columns for the Cassandra table " + aTableInfo.getTableName()
                                   + " in database " + aConn.getDBName());
      
        // A null column list leaves the iterator null, which the loop condition tests, so such a
        // table yields no column checks and no key columns.
        Iterator                             columnIter = aTableInfo.getColumnList() == null ? null : aTableInfo.getColumnList().iterator();
        Collection<Column>                   keyColumns = new ArrayList<Column>();
        // The lookup keys are built once with the class and rule type; only pyPropertyName is
        // overwritten for each column before the property definition is opened.
        StringMap                            propertyKeys = new HashStringMap();                   
        propertyKeys.putString("pxObjClass", "Rule-Obj-Property");
        propertyKeys.putString("pyClassName", aClassDef.getName());

        boolean containsClobCol = false;
        boolean containsBlobCol = false;
        // These are properties whose mapped column name differs from the property name, ignoring
        // case; a table column named after one of them means the property has both its default
        // column and its mapped column.
        List<String> propertiesMappedToColumnsWithDifferentName = getPropertiesMappedToColumnsWithDifferentName(aClassDef);
        
        while (columnIter != null && columnIter.hasNext())
        {
            // The BLOB check just below runs before the pzPVStream test, so a pzPVStream column
            // still sets the BLOB flag even though the rest of its checks are skipped.
            Column column = (Column)columnIter.next();
            
            // Save a flag for later if this column is a BLOB type
            if (isBlobColumn(column))
              containsBlobCol = true;
            
            String columnName = column.getName();
            
              // If this is an internal class we will only have the key property that can match to a column. 
              // It doesn't hurt to just skip the pzPVStream column here anyway.
        	  if (aIsInternal && PageDatabaseMapperImpl.getInstance().propertyCorrespondsToColumn("pzPVStream", columnName, aTableInfo))
            {
            	// The pzPVStream column is skipped; for Index- and its descendants a warning
            	// is added to the report.
                if (DataProviderBridge.get().getClassMap().isAncestorOf("Index-", aClassDef.getName()) || 
                    "Index-".equals(aClassDef.getName()))
                {
                    // The warning is added once per pzPVStream column in the table, and only for
                    // Index- or classes descended from it; other internal classes skip the column
                    // without a message.
                    addConnectionError(aMessages, "Warning: Class " + aClassDef.getName() + " is mapped to table " + aTableInfo.getKey().getTableName() + " which contains a pzPVStream column. This is inefficient and may waste database resources.");  
                }                    
            }
            else
            {
            // Example: property Amount mapped to column AMT, with a table that also has a column
            // AMOUNT; the AMOUNT column matches Amount ignoring case, so it is reported along with
            // AMT as the mapped column.
            if(doesColumnNameMatchPropertyName(propertiesMappedToColumnsWithDifferentName,
                                               column))
            {
                // The map entry is found by matching its key against the column name ignoring
                // case, and its value is the mapped column shown in the message.
                Optional<String> columnFromProperyMap = aClassDef.getPropertyToColumnMap().entrySet().stream()
                        .filter(e -> e.getKey().equalsIgnoreCase(column.getName())).map(Map.Entry::getValue).findFirst();
                // A missing entry puts the text <unknown> in the message instead of failing.
                String mappedColumn = columnFromProperyMap.isPresent() ? columnFromProperyMap.get() : "<unknown>";
                addConnectionError(aMessages,
                        mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage",
                                "Database-BadTableMapping-PropertyHasMappedAndDefaultColumn", new Object[] {
                                    aClassDef.getName(), column.getName(), mappedColumn }));
                    }
                        
                // Property definitions are only looked up for external tables; internal classes
                // store their properties in other ways, so only the column-level checks below
                // apply to them.
                if (!aIsInternal) 
                {
                        String propertyNameForThisColumn = getPropertyNameForColumn(aClassDef,
                                                                                    columnName);
                        propertyKeys.putString("pyPropertyName", propertyNameForThisColumn);
                        
                        // The definition is opened through the class's ruleset context; no
                        // definition for the derived property name is reported with both the
                        // column and the property name.
                        ClipboardPage propertyDef = context.open(propertyKeys);
                        
                        if (propertyDef == null)
                        {
                            addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-MissingPropertyDef", new Object[] {
                                               aClassDef.getName(), aTableInfo.getKey().getDBName(), aTableInfo.getKey().getFullyQualifiedTableName(), columnName, propertyNameForThisColumn }));
                        }
                        else
                        {
                                String propertyName = propertyDef.getString("pyPropertyName");
                                // The check reads the property name from the opened definition,
                                // and a name starting with px or pz is reported as a reserved
                                // property mapped into an external table.
                                if ( (propertyName.startsWith("px")) || (propertyName.startsWith("pz")) )
                                addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", "Database-BadTableMapping-PegaPropertyInExternalTable", new Object[] {
                                                   aClassDef.getName(), aTableInfo.getKey().getDBName(), aTableInfo.getKey().getFullyQualifiedTableName(), propertyName }));
                        }
                }
              
                    String aDbName = aTableInfo.getKey().getDBName();
                // The type check uses the JDBC type code of each column against the database named
                // in the table key.
                if (!mDBImpl.isColumnTypeSupported(column.getType(), aDbName))
                {
                    addConnectionError(aMessages, mDBImpl.packageNewStyleMessageParams("Embed-ConnectionReportMessage", "pyMessage", 
                    "Database-BadTableMapping-UnsupportedColumnType", new Object[] {
                                       aClassDef.getName(), aTableInfo.getKey().getDBName(), aTableInfo.getKey().getFullyQualifiedTableName(), columnName, column.getDBTypeName() }));
                }
              
                if (column.isKey()) 
                {
                        // A CLOB key column only draws a warning, and not for database type 9; in
                        // every case the column is still counted as a key column.
                        if (((aConn == null) || (aConn.getDbInfo().getDatabaseType() != 9)) && isClobColumn(column, aDbName))
                    {
                        addConnectionError(aMessages, "Warning: Column " + column.getName() + " on table " + aTableInfo.getKey().getTableName() + " is a CLOB column type and should not be a key.");
                    }
                    keyColumns.add(column);
                }
                // The CLOB flag is set only for columns that reach this point, so a skipped
                // pzPVStream column never sets it.
                if (isClobColumn(column, aDbName))
                    containsClobCol = true;
            }
        }
            // The mixed BLOB and CLOB warning is given once per table, after all columns are seen,
            // and is skipped for database type 9.
            if ((aConn == null) || (aConn.getDbInfo().getDatabaseType() != 9))
          if (containsClobCol && containsBlobCol)
            addConnectionError(aMessages, "Warning: Class " + aClassDef.getName() + " is mapped to table " + aTableInfo.getKey().getTableName() + " which contains both BLOB and CLOB column types. The table should only contain either CLOB or BLOB columns, not both.");

        // The returned key columns are used only by the external key match; the internal callers
        // ignore them.
        return keyColumns;
    }
    
    @VisibleForTesting
    String getPropertyNameForColumn(EngineClassDefinition.I aClassDef, String aColumnName) {
        Map<String, String> propertyMap = aClassDef.getColumnMap();
        // The column map is searched by value, ignoring case, and the first matching property is
        // used; for example column CUST_ID with an entry CustomerID mapped to cust_id gives
        // CustomerID.
        Optional<String> columnFromMapping = propertyMap.entrySet().stream().filter(e -> e.getValue().equalsIgnoreCase(aColumnName)).map(Map.Entry::getKey).findFirst();        
        String propertyNameForColumn;
        // When no property maps to the column, the column name itself is taken as the property
        // name.
        if(columnFromMapping.isPresent())
        {
            propertyNameForColumn = columnFromMapping.get();
        }
        else
        {
            propertyNameForColumn = aColumnName;
        }
        return propertyNameForColumn;
    }
    
    @VisibleForTesting
    List<String> getPropertiesMappedToColumnsWithDifferentName(EngineClassDefinition.I aClassDef) {
        Map<String, String> propertyMap = aClassDef.getPropertyToColumnMap();
        // Example: entries Amount to AMT and Name to NAME give only Amount, because NAME equals
        // Name when case is ignored.
        return propertyMap.entrySet().stream().filter(e -> !e.getValue().equalsIgnoreCase(e.getKey()))
                .map(Map.Entry::getKey).collect(Collectors.toList());        
    }
    
    @VisibleForTesting
    boolean doesColumnNameMatchPropertyName(List<String> propertiesToCheck, Column columnToCheck)
    {
        // The column name is compared against each listed property ignoring case, and the first
        // match makes the result true.
        return propertiesToCheck.stream().anyMatch(p -> p.equalsIgnoreCase(columnToCheck.getName()));
    }
    
    private void addConnectionError(ClipboardPage aReportPage, String aError)
    {
      // Each message is a separate embedded page carrying its text in pyMessage, appended to the
      // report's pyMessages list in the order the checks run.
      ClipboardPage errorPage = mThread.createPage("Embed-ConnectionReportMessage", null);
      errorPage.putString("pyMessage", aError);
      aReportPage.getProperty("pyMessages").add(errorPage);
    }
    
    // Method allows one to differentiate CLOB column types between DB providers
    private boolean isClobColumn(Column aColumn, String aDbName) throws DatabaseException
    {
        // The length test can only be met by a length equal to Integer.MAX_VALUE, so a VARCHAR
        // reported with that length counts as CLOB while, for example, a VARCHAR of length 255
        // does not.
        if (aColumn.getType() == Types.CLOB || "text".equals(aColumn.getDBTypeName()) ||
            ((aColumn.getType() == Types.NVARCHAR || aColumn.getType() == Types.VARCHAR) &&
             aColumn.getLength() >= Integer.MAX_VALUE))
        {
            return true;
        }
      
        return false;
    }
    
    // Method allows one to differentiate BLOB column types between DB providers
    private boolean isBlobColumn(Column aColumn)
    {
        // The pzPVStream name is compared with its exact case, and the column counts as BLOB by
        // name alone, whatever its type.
        if (aColumn.getType() == Types.BLOB || "bytea".equals(aColumn.getDBTypeName()) || 
            aColumn.getType() == Types.VARBINARY || aColumn.getName().equals("pzPVStream"))
        {
            return true;
        }

        return false;
    }
    
}
