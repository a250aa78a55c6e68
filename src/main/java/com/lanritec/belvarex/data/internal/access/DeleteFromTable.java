/*
 * Deletes data in two ways. deleteFromTableForClass turns key property values into Filter objects
 * named by a letter per key and an index per value (A0, A1, B0, B1). generateFilterLogic joins
 * them with AND within one value index and OR across indexes, and the statement runs through the
 * native SQL builder. deleteDataFromTable checks the columns and builds a literal delete for a
 * named table. Inside one transaction, depending on the database name, it first removes matching
 * Data-Rule-Summary rows and records System-Updates-Cache entries, then deletes and commits or
 * rolls back in finally.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Contains methods that are used to delete data from an RDBMS table.
 * 
 */
public final class DeleteFromTable
{
  private static final String VERSION = ModuleVersion.register("$Id: DeleteFromTable.java 199580 2016-06-22 05:39:33Z DevBravo $");
  private static final LogHelper oLog = new LogHelper(DeleteFromTable.class);
  
  /**
   * Compared with the resolved database name in deleteDataFromTable to decide whether
   * Data-Rule-Summary rows are deleted too.
   */
  private static final String PEGA_RULES = "BelvaRex";
  private static final String PYRULESET = "pyRuleSet";
  
  /**
   * Deletes the instances of a class whose key properties match the given values.
   * 
   * @param aDBImpl                  Reference to DatabaseImpl
   * @param aClassName               name of the class whose instances are deleted
   * @param keys                     key property names mapped to the values to match
   * @exception                      Throws an exception if there is any error 
   */
  static void deleteFromTableForClass(DatabaseImpl aDBImpl, String aClassName, Map<String, List> keys)
                                                                            throws  DatabaseException, Exception
  {
    // Fetched outside the try, so a failure here skips the logging catch blocks below.
    ClassDefinition classDef = aDBImpl.getClassDef(aClassName);
    try
    {
      aDBImpl.checkIfDeleteIsAllowed(aClassName);
      List classKeysList = classDef.getKeyPropertyList();
      /** 
       * filterLogic combines the filter tokens and is passed to the
       * filterLogic method of the query builder.
       */
      StringBuilder filterLogic = new StringBuilder();
      /**
       * The value of 'first' would be set false when keys(), namely the key or keys on which the delete from table query is based is/are iterated over
       * once.
       */
      boolean first = true;
      /**
       * The letter of the filter token for the current key; each value of the key adds its index, e.g. A0, A1.
       */
      char filterToken = 'A' ;
      int index = 0;
      int filterIndex = 0;
      // A null map deletes nothing and raises no error.
      if(keys != null)
      {
        // Must run before initializeFilters, which sizes the array from the first key's value
        // count. For example, 2 keys with 3 values each give 6 filters.
        validateFilterValuesSize(keys);
        Iterator keysIterator = keys.keySet().iterator();
        /** Initialize the filter array with one filter per key value. */
        Filter[] filters = initializeFilters(keys);
        while(keysIterator.hasNext())
        {
          // The value index restarts for each key, and the letter advances only from the second
          // key on, so the keys get A, B, C in iteration order.
          index = 0; 
          if(!first)
            filterToken++;
          String filterName = keysIterator.next().toString();
          // Only key properties of the class may appear in the filter. Any other name aborts
          // before any statement is built.
          if(!classKeysList.contains(filterName))
          {
            oLog.error("Filter conditions in a DELETE WHERE statement can only reference key properties of the class " + aClassName);
            throw new DatabaseException("Filter conditions in a DELETE WHERE statement can only reference key properties of the class " + aClassName + "  " + filterName);
          }
 
          List<String> values = keys.get(filterName);
          Iterator<String> fValuesIterator = values.iterator();
          while(fValuesIterator.hasNext())
          {
            // For example, the third value of the second key gives the token B2.
            String token = ""+filterToken+""+index;
            filters[filterIndex] = NativeSQL.filter(token, "."+filterName, OperatorType.EQ, fValuesIterator.next(), true);
            index++;
            // filterIndex runs across all keys, so filters are stored key by key and then value by
            // value.
            filterIndex++;
          }
          first = false;
        } 
        // generateFilterLogic assigns letters again by iterating keySet, so it matches the tokens
        // above only because both loops walk the same map in the same order.
        filterLogic = generateFilterLogic(keys);
        INativeSQLBuilder queryBuilder = DataProviderBridge .get().getNativeSQLBuilder().deleteFromClass(aClassName);
        // first stays true only if no key was iterated, and then no statement is run.
        if(!first)
        {
          queryBuilder.where(filters);
          if (filterLogic != null)
            queryBuilder.filterLogic(filterLogic.toString());
          DataProviderBridge.get().executeNativeSQL(queryBuilder, aDBImpl.getThread());
        }
      }
    }
    catch (DatabaseException dbEx) 
    {
      oLog.error("Error in deleting the instances from the class " + aClassName, dbEx);
      throw dbEx;
    }
    catch (Exception ex) 
    {
      oLog.error("Error in deleting the instances from the class " + aClassName, ex);
      throw ex;
    }
  }

  /**
   * Deletes the rows of a table whose columns match the given values.
   * Returns the number of deleted rows, or -1 if the table may not be deleted from.
   */
  static int deleteDataFromTable(DatabaseImpl aDBImpl, String aTableName, String aDbName, List<String> aPropertyList, List<String> aValueList) throws DatabaseException
  {
    DatabaseConnectionImpl conn = null;
    DatabasePreparedStatement stmt = null;
    EngineDatabase eDb = (EngineDatabase)aDBImpl.getThread().getDatabase();
    String dbName = null;
    // isAutoCommit records whether this method opened a transaction. succeeded decides whether
    // finally commits or rolls back.
    boolean isAutoCommit = true;
    boolean succeeded = true;

    try
    {
      // A null database name falls back to the base database of the JDBC connection manager.
      dbName = (aDbName == null) ? ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName() : aDbName;

      // Get a connection.
      conn = (DatabaseConnectionImpl)eDb.getConnectionStore().getConnection(dbName);
      DatabaseInformation dbInfo = DataProviderBridge.get().getDatabaseInformationMap().get(dbName, conn, null);
      String schemaName = ((DatabaseInformationImpl) dbInfo).getDefaultSchema();
      // The table name is recased to the database's identifier case before it is compared and put
      // into the query.
      aTableName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(aTableName, ((DatabaseInformationImpl) dbInfo).getIdentifierCase());
      /**
       * Do not delete from the tables of System-Updates-Cache or Data-Rule-Summary
       */
      ClassDefinition upCache = (ClassDefinitionImpl)DataProviderBridge.get().getClass("System-Updates-Cache");
      ClassDefinition drSummary = (ClassDefinitionImpl)DataProviderBridge.get().getClass("Data-Rule-Summary");

      // Returns -1 before any transaction is started, so finally only returns the connection.
      if(aTableName.equalsIgnoreCase(upCache.getTable().getTableName()) || 
          aTableName.equalsIgnoreCase(drSummary.getTable().getTableName())) 
        return -1;

      // check if table has columns specified in propertyList 
      SQLGenerator generator = SQLSelector.getSQLGenerator((DatabaseInformationImpl) dbInfo);
      // The pattern "%" fetches every column. Names are lowercased so the property check ignores
      // case.
      List<Column> columnList = generator.getColumnList(conn, aTableName, schemaName, conn.getCatalog(), dbName, "%");
      List<String> listOfColumns = columnList.stream().map(column -> column.getName().toLowerCase()).collect(Collectors.toList());

      // If proper columns were specified?
      for(String column : aPropertyList)
      {
        // Every property must name an existing column. The values themselves are not checked.
        if(!listOfColumns.contains(column.toLowerCase()))
          throw new DatabaseException("Column " + column + " does not exist for table " + aTableName);
      }
      
      StringBuilder query = new StringBuilder("delete ");
      StringBuilder commonQuery = new StringBuilder();
      StringBuilder fromWhereCommonQuery = new StringBuilder(" from ");

      // aValueList needs at least as many entries as aPropertyList. For properties a and b with
      // values 1 and O'Neil, this builds a = '1' and b = 'O''Neil'.
      for(int i = 0; i < aPropertyList.size(); i++)
      {
        // Quotes in the value are doubled so it stays a single SQL literal
        commonQuery.append(aPropertyList.get(i) + " = " + "'" + String.valueOf(aValueList.get(i)).replace("'", "''") + "'");
        commonQuery.append(i == (aPropertyList.size() - 1) ? "" : " and ");
      }                                
      // fromWhereCommonQuery (" from schema.table where ...") is reused by the companion
      // statements below, so they select exactly the rows the main delete removes.
      fromWhereCommonQuery.append(schemaName).append(".").append(aTableName).append(" where ").append(commonQuery);
      query.append(fromWhereCommonQuery);
      
      // The transaction starts only after validation, and the flag is set right after, so finally
      // knows to end it.
      DatabaseImpl.setAutoCommitOffAndStartTransaction(conn);
      isAutoCommit = false;

      // Tells the updates cache query whether the target table has a tenant column.
      boolean tableHasTenantId = listOfColumns.contains("pzTenantId".toLowerCase());

      // For rule tables, delete the matching Data-Rule-Summary rows as well
      if (PEGA_RULES.equalsIgnoreCase(dbName))
      {
        // This runs before the main delete because its subquery selects pzInsKey from the target
        // rows, which would be gone afterwards.
        stmt = conn.prepareStatement(getRuleViewQueryToDeleteInstances(drSummary.getTable().getFullyQualifiedTableName(), 
                fromWhereCommonQuery, commonQuery), "Data-Rule-Summary", null, null);
        stmt.executeUpdate();
        stmt.close();
        stmt = null;
        // If the table has a pyRuleSet column, record the deleted instances in System Updates Cache
        if(listOfColumns.contains(PYRULESET.toLowerCase()))
        {
          // Also selects from the target rows, so it too must precede the main delete. The last
          // argument is false here and true for the Data-Admin- case.
          String updatesCacheQuery = UpdatesCacheUtils.getSysUpdatesInsertQueryWithSelect(aDBImpl.getThread(),fromWhereCommonQuery, dbInfo, tableHasTenantId, false); 
          stmt = conn.prepareStatement(updatesCacheQuery, "System-Updates-Cache", null, null); 
          stmt.executeUpdate();
          stmt.close();
          stmt = null;
        }    
      }
        // Add Updates Cache if the dataset to be deleted belongs to Data-Admin- 
        else if ("PegaDATA".equalsIgnoreCase(dbName))
        {
          ClassDefinition dataAdmin = (ClassDefinitionImpl)DataProviderBridge.get().getClass("Data-Admin-");     
          if(dataAdmin.getTable().getTableName().equals(aTableName))
          {
            String updatesCacheQuery = UpdatesCacheUtils.getSysUpdatesInsertQueryWithSelect(aDBImpl.getThread(),fromWhereCommonQuery, dbInfo, tableHasTenantId, true);
            stmt = conn.prepareStatement(updatesCacheQuery, "System-Updates-Cache", null, null);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
          }
        }

      // The main delete runs last in the transaction, and its row count is the result. finally
      // still commits after the return.
      stmt = conn.prepareStatement(query.toString(), null, null, null);
      return stmt.executeUpdate();
    }
    catch(Exception e)
    {
      // Any failure, including a failed validation, leads to a rollback. The cause survives only
      // as text in the new exception's message.
      succeeded = false;
      throw new DatabaseException("Exception occured while deleting the data " + e);
    }
    finally
    {
      // The transaction is ended only if this method started it.
      if (conn != null && !isAutoCommit)
      {
        try
        {
          DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(succeeded, conn);
          isAutoCommit = true;
        }
        catch(SQLException e)
        {
          // A failure to commit or roll back is thrown from finally and replaces any exception
          // raised in the try.
          throw new DatabaseException(e, "Exception while deleting contents from table::" + aTableName + " during commitOrRollbackAndRestoreAutoCommitAndEndTransaction");
        }
      }
      if(stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch(SQLException e)
        {
          oLog.error("Exception in closing the prepared statement " + e);
        }
      }
      if (conn != null)
      {
        // The connection always goes back to the store under the same resolved database name.
        eDb.getConnectionStore().returnConnection( conn, dbName);
      }
    }
  }

  /**
   * For example, this yields delete from S where pzInsKey in ( select pzInsKey from s.t where a =
   * '1') and a = '1', which repeats the same condition on the summary table.
   */
  private static String getRuleViewQueryToDeleteInstances(String tableName, StringBuilder fromWhereCommonQuery,
      StringBuilder commonQuery)
  {
    StringBuilder ruleVwQuery = new StringBuilder("delete from ");
    ruleVwQuery.append(tableName).append(" where pzInsKey in ( select pzInsKey ")
      .append(fromWhereCommonQuery).append(") and ").append(commonQuery);       
    return ruleVwQuery.toString();
  }
  private static StringBuilder generateFilterLogic(Map<String, List> keys)
  {
    /**
     * Builds the filter logic for the WHERE clause: the filters of one value index are
     * combined with AND across the keys, and the value indexes are combined with OR.
     * E.g. {FirstName: ["name1","name2"]},{LastName: ["lName1","lName2"]} gives
     * ( ( A0 AND B0 ) OR ( A1 AND B1 ) ).
    */
    StringBuilder filterLogic = new StringBuilder();
    if(!keys.isEmpty())
    {
      /**
      * The letter of the filter token; each key has its own letter, starting with A.
      */
      
     char token = 'A';
      int externalLabelsCount = keys.size();
      Iterator keysIt = keys.keySet().iterator();
      // Reading the value count from the first key is enough, because validateFilterValuesSize
      // already made all counts equal.
      int internalLabelsCount = (keys.get(keysIt.next())).size();
      
      filterLogic.append("( ");
      int orCount = 1;
      for(int i = 0; i < internalLabelsCount ; i++)
      {
        filterLogic.append("( ");
        // One key with one value gives ( ( A0 ) ).
        if((externalLabelsCount == 1) && (internalLabelsCount == 1))
        {
          filterLogic.append(token).append(0).append(" ) )");
          return filterLogic;
        }
        else if((externalLabelsCount ==1) && ( internalLabelsCount > 1))
        {
          // One key with several values gives ( ( A0 OR A1 OR A2 ) ).
          for(int k = 0; k < internalLabelsCount ; k++)
          {
            filterLogic.append(token).append(k);
            if(k != (internalLabelsCount - 1))
              filterLogic.append(" OR ");
          }
          filterLogic.append(" ) )");
          return filterLogic;
        }
        else if((externalLabelsCount > 1) && (internalLabelsCount == 1))
        {
          // Several keys with one value each give ( ( A0 AND B0 AND C0 ) ).
          for(int k = 0; k < externalLabelsCount ; k++)
          {
            filterLogic.append(token).append(0);
            if(k != (externalLabelsCount - 1))
              filterLogic.append(" AND ");
            token++;
          }
          filterLogic.append(" ) )");
          return filterLogic;
        }
        else
        {
          int andCount = 1;
          // j only counts the keys. Every key in this group uses the value index i, so with i = 1
          // this appends A1 AND B1.
          for(int j = i; j < externalLabelsCount + i ; j++)
          {
            filterLogic.append(token).append(i);
            if(andCount < externalLabelsCount)
            {
              filterLogic.append(" AND ");
              andCount++;
            }
            token++;
          }
        }
        filterLogic.append(" )");
        if(orCount < internalLabelsCount)
        {
          filterLogic.append(" OR ");
          orCount++;
        }
        // The letter is reset so the next value index starts again at A.
        token = 'A';
      }
    }
    filterLogic.append(" )");
    return filterLogic;
  }
  
  private static Filter[] initializeFilters(Map<String, List> keys)
  {
    Iterator keysIterator = keys.keySet().iterator();
    // The array gets one slot per key per value, using the first key's value count.
    return new Filter[keys.size() * keys.get(keysIterator.next()).size()];
  }
  
  private static void validateFilterValuesSize(Map<String, List> keys) throws BadInputException
  {
    // Compares every key's value count with the first key's count. An empty map passes.
    int filterValuesSize = 0;
    boolean first = true;
    Iterator itr = keys.keySet().iterator();
    while(itr.hasNext())
    {
      if(first)
      {
        filterValuesSize = keys.get(itr.next()).size();
        first = false;
      }
      else
      {
        if(filterValuesSize != keys.get(itr.next()).size())
        {
          oLog.error("The number of filter values entered for each of the keys is unequal.");
          throw new BadInputException("The number of filter values entered for each of the keys is unequal");
        }
      }
    }
  }
}
