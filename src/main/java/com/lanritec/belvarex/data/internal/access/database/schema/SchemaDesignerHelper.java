/*
 * Static helpers for a schema designer that work on JAXB schema objects (Table, Index, Column) and
 * on clipboard pages. They validate index names, find duplicate indexes by name or by a
 * column-and-order key, turn an index clipboard page into an Index, check columns before they are
 * resized, and look up tables through connection metadata. validateIndexExists and isIndexExists
 * both compare keys built by generateColumnNameOrder, so two indexes with the same columns in the
 * same order and direction count as duplicates. Errors are rule messages fetched through the
 * current thread's public API; they are added to the given clipboard page, thrown as a
 * BadInputException, or both.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.ddl.IntrospectionOption;
import com.lanritec.belvarex.data.ddl.InvalidSchemaXMLException;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.ddl.SchemaManagerBuilder;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Char;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Column;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Index;
import com.lanritec.belvarex.data.ddl.schema.jaxb.IndexColumn;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Indexes;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Table;
import com.lanritec.belvarex.data.ddl.schema.jaxb.Varchar;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.DatabaseValidationUtilsImpl;
import com.lanritec.belvarex.data.internal.access.SchemaManagerEngineAdapter;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

public class SchemaDesignerHelper
{

  private static final String VERSION =
    ModuleVersion.register("$Id: SchemaDesignerHelper.java 191442 2016-05-06 13:18:56Z builduser $");
  private static final LogHelper oLog = new LogHelper(SchemaDesignerHelper.class);

  /**
   * Rejects a null name, an empty name, or a name of only whitespace; for example "   " trims to
   * length 0 and fails, while any other name passes with no further checks.
   */
  public static void validateIndex(String aIndexName) throws DatabaseException
  {
    if(SchemaDesignerHelper.isNullOrBlank(aIndexName))
    {
      throw BadInputException.createGenericBadInputException("Invalid index information.");
    }
  }

  /**
   * Checks the index name first and then each column name, and stops at the first blank one with a
   * BadInputException; an index with no columns passes as long as its name is not blank.
   */
  public static void validateIndex(Index aSourceIndex) throws DatabaseException
  {
    SchemaDesignerHelper.validateIndex(aSourceIndex.getName());
    List<IndexColumn> indexColumns = aSourceIndex.getIndexColumn();
    for(IndexColumn current : indexColumns)
    {
      if(SchemaDesignerHelper.isNullOrBlank(current.getName()))
      {
        throw BadInputException.createGenericBadInputException("Invalid index column information");
      }
    }
  }

  /*
   * Returns the name of an existing index that has either the same name or the same columns and order
   * as the source index, or null if there is none.
   */
  public static String validateIndexExists(Table aTableElement, Index aSourceIndex)
  {
    // The source key is built once and then compared with the key of each existing index.
    String sourceColumnOrder = SchemaDesignerHelper.generateColumnNameOrder(aSourceIndex);

    Indexes indexes = aTableElement.getIndexes();
    if(indexes != null)
    {
      List<Index> indexs = indexes.getIndex();
      for(Index index : indexs)
      {
        String prepareNameColumnOrder = SchemaDesignerHelper.generateColumnNameOrder(index);
        // A name match is checked before the columns and ignores case, so "IDX_A" and "idx_a" are
        // treated as the same index whatever their columns.
        if(aSourceIndex.getName().equalsIgnoreCase(index.getName()))
        {
         return index.getName();
        }
        else
        { // Index names are different but columns are same.
          // Keys are also compared ignoring case; for example a source index on NAME ascending has
          // the key "NAMEA" and matches an existing index with a different name whose key is
          // "nameA".
          if(sourceColumnOrder.equalsIgnoreCase(prepareNameColumnOrder))
          {
            return index.getName();
          }
        }
      }
    }
    // Also reached when the table has no Indexes element at all.
    return null;
  }


  /*
   * Adds an error message to the index page when an index with the same name or the same columns already exists.
   */
  public static boolean isIndexExists(Table aTableElement, Index aSourceIndex, ClipboardPage aIndexPage)
  {
    // Adds exactly one message and returns true at the first existing index that matches by name
    // or by key; the later indexes are not examined.
    String sourceColumnOrder = SchemaDesignerHelper.generateColumnNameOrder(aSourceIndex);

    Indexes indexes = aTableElement.getIndexes();
    if(indexes != null)
    {
      List<Index> indexs = indexes.getIndex();
      for(Index index : indexs)
      {
        String prepareNameColumnOrder = SchemaDesignerHelper.generateColumnNameOrder(index);
        if(aSourceIndex.getName().equalsIgnoreCase(index.getName()))
        { // Index names are identical, check if index columns are same
          // Same name and same key gives the override error; same name with different columns
          // gives the different-columns override error.
          if(sourceColumnOrder.equalsIgnoreCase(prepareNameColumnOrder))
          {
            String errorMessage = ThreadContainer.get().getPublicAPI().getRuleMessage("pxOverrideIndexError", "Code-Pega-DB-Index");
            aIndexPage.addMessage(errorMessage);
          }
          else
          {
            String errorMessage = ThreadContainer.get().getPublicAPI().getRuleMessage("pxOverrideIndexWithDiffColumnError", "Code-Pega-DB-Index");
            aIndexPage.addMessage(errorMessage);
          }
          return true;
        }
        else
        { // Index names are different but columns are same.
          // A different name with the same key gives the duplicate error.
          if(sourceColumnOrder.equalsIgnoreCase(prepareNameColumnOrder))
          {
            String errorMessage = ThreadContainer.get().getPublicAPI().getRuleMessage("pxDuplicateIndexError", "Code-Pega-DB-Index");
            aIndexPage.addMessage(errorMessage);
            return true;
          }
        }
      }
    }
    // No match was found, so the page is left without a message.
    return false;
  }

  public static Index validateAndGetIndex(Table aTable, String aIndexName, ClipboardPage aIndexPage) throws BadInputException
  {
    // The lookup ignores case; when the index is missing, the same text is put on the page and
    // carried by the thrown exception.
    Index index = SchemaDesignerHelper.findIndexInTable(aIndexName, aTable);
    if ( index == null )
    {
      String errorMessage = ThreadContainer.get().getPublicAPI().getRuleMessage("pxIndexNotFoundError", "Code-Pega-DB-Index");
      aIndexPage.addMessage(errorMessage);
      throw BadInputException.createGenericBadInputException(errorMessage);
    }
    return index;
  }

  /**
   * Returns the first index whose name equals aIndexName ignoring case, or null when there is no
   * Indexes element or no match; every existing index needs a non-null name, because
   * equalsIgnoreCase is called on it.
   */
  private static Index findIndexInTable(String aIndexName, Table aTableElement)
  {
    Index index = null;
    Indexes indexes = aTableElement.getIndexes();
    if(indexes != null)
    {
      List<Index> indexs = indexes.getIndex();
      for(Index current : indexs)
      {
        if(current.getName().equalsIgnoreCase(aIndexName))
        {
          index = current;
          break;
        }
      }
    }

    return index;
  }

  public static String generateColumnNameOrder(Index aIndex)
  {
    // Joins each column's name and order in list order with no separator; for example (ID, "A")
    // then (TS, "D") gives "IDATSD", and an index with no columns gives "".
    String compositeKey = "";
    for (IndexColumn column : aIndex.getIndexColumn())
    {
      compositeKey = compositeKey.concat(column.getName());
      compositeKey = compositeKey.concat(column.getOrder());
    }
    return compositeKey;
  }

  public static SchemaManager prepareSchemaManagerForTableIntrospection(String aSchemaName, String aTableName, DatabaseConnectionImpl aConnection, String aDBName) throws ParserConfigurationException, SQLException, InvalidSchemaXMLException, JAXBException
  {
    // Introspects the raw JDBC connection only for the given schema and for one table with its
    // indexes, limited to tables, columns and indexes, and adapts the result to the engine
    // database named aDBName.
    return new SchemaManagerBuilder().setSchema(aSchemaName)
                                   .createByIntrospectingConnection(aConnection.getRawConnection())
                                   .filterOnTableAndIndexes(aTableName)
                                   .setAdapter(new SchemaManagerEngineAdapter(aDBName))
                                   .limitIntrospectionToObjects(new IntrospectionOption[] {IntrospectionOption.oTables,
                                                                                           IntrospectionOption.oColumns,
                                                                                           IntrospectionOption.oIndexes})
                                   .build();
  }

  public static Index convertSchemaObjectIndex(ClipboardPage aIndexPage)
  {
    Index index = new Index();

    String indexName = aIndexPage.getString("pyIndexName");
    index.setName(indexName);

    // Add the columns
    ClipboardProperty property = aIndexPage.getProperty("pyColumns");
    // Each element of the pyColumns list is cast to ClipboardProperty, and its page value holds
    // one column entry.
    Iterator currIter = property.iterator();
    while (currIter.hasNext())
    {
      ClipboardProperty currentProperty = (ClipboardProperty) currIter.next();

      ClipboardPage currentKeyValue = currentProperty.getPageValue();

      String columnName = currentKeyValue.getString("pyColumn");

      String order = currentKeyValue.getString("pyOrder");
      // A missing or blank pyOrder becomes "A", so its key matches an index saved with an explicit
      // "A".
      order = (order != null && order.trim().length() > 0 ? order : "A"); // if no order specified, treat as ascending

      IndexColumn indexColumn = new IndexColumn();
      indexColumn.setName(columnName);
      indexColumn.setOrder(order);

      index.getIndexColumn().add(indexColumn);
    }
    return index;
  }

  public static List<String> getIndexColumnsFromPage(ClipboardPage aIndexPage)
  {
    // Uses the same walk over pyColumns as convertSchemaObjectIndex but keeps only the names, in
    // page order, and ignores pyOrder.
    List<String> columnList = new ArrayList<String>();
    ClipboardProperty property = aIndexPage.getProperty("pyColumns");
    Iterator currIter = property.iterator();
    while (currIter.hasNext())
    {
      ClipboardProperty currentProperty = (ClipboardProperty) currIter.next();

      ClipboardPage currentKeyValue = currentProperty.getPageValue();

      String columnName = currentKeyValue.getString("pyColumn");
      columnList.add(columnName);
    }
    return columnList;
  }

  private static boolean isNullOrBlank(String aName)
  {
    return (aName == null || aName.trim().length() == 0);
  }

  public static void validateTableExists(Table tableElement, ClipboardPage aClipboardPage) throws BadInputException
  {
    // A non-null table returns without any action; a null table throws, and the message is added
    // to the page only when a page is given.
    if(tableElement == null)
    {
      String errorMessage = ThreadContainer.get().getPublicAPI().getRuleMessage("pxTableNotFoundError", "Code-Pega-");
      if(aClipboardPage != null)
      {
        aClipboardPage.addMessage(errorMessage);
      }
      throw BadInputException.createGenericBadInputException(errorMessage);
    }
  }

  public static List<String> getAllTablesinSchema(DatabaseConnectionImpl aConnection, String aSchemaName) throws DatabaseException
  {
    List<String> aTableList = new ArrayList<String>();
    DatabaseResultSetAPI tables = null;
    try
    {
      DatabaseDatabaseMetaData metaData = aConnection.getMetaData(null);
      // "%" with the type "TABLE" lists every table in the schema, and column 3 of each row is
      // read as the table name.
      tables = metaData.getTables(null, aSchemaName, "%", new String[] { "TABLE" });
      while (tables.next())
      {
        aTableList.add(tables.getString(3));
      }
    }
    catch(SQLException e)
    {
      // The SQLException is wrapped in a DatabaseException; the finally block below still closes
      // the result set.
      throw new DatabaseException(e, "Not able to get tables in schema");
    }
    finally
    {
      if (tables != null)
      {
        try
        {
          tables.close();
        }
        catch (SQLException e)
        {
          // A failure to close is only logged, so it does not replace the list being returned or
          // the exception already being thrown.
          oLog.error("Unable to close Resultset");
        }
      }
    }
    return aTableList;
  }

  public static boolean validateTableExists(String aTableName, DatabaseConnectionImpl aConnection, String aSchemaName) throws SQLException
  {
    boolean isTableExists = false;
    DatabaseDatabaseMetaData metaData = aConnection.getMetaData(null);
    // Unlike getAllTablesinSchema, this passes null for the types argument and filters on the
    // table name; exceptions from the lookup are not caught and reach the caller.
    DatabaseResultSetAPI tables = metaData.getTables(null, aSchemaName, aTableName, null);
    try
    {
      // True when the lookup returns at least one row.
      isTableExists = (tables != null && tables.next());
    }
    finally
    {
      try
      {
        tables.close();
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close Resultset during validation of table exisits in DB");
      }
    }
    return isTableExists;
  }

  public static boolean isPostgresDB(SchemaManager.DatabasePlatform aDatabasePlatform)
  {
    // equals is called on the constant, so a null platform gives false rather than an exception.
    if ( SchemaManager.DatabasePlatform.POSTGRES.equals(aDatabasePlatform) )
    {
      return true;
    }
    return false;
  }

  public static boolean isOracleDB(SchemaManager.DatabasePlatform aDatabasePlatform)
  {
    // Like isPostgresDB, a null platform gives false.
    if ( SchemaManager.DatabasePlatform.ORACLE.equals(aDatabasePlatform) )
    {
      return true;
    }
    return false;
  }

  public static Column validateAndGetColumn(Table table , String colName , int newSize) throws BadInputException
  {
    // The column name is matched exactly and with case, unlike the index lookups, which ignore
    // case.
    List<Column> columns = table.getColumns().getCharOrDecimalOrInteger();
    Column mColumn = null;
    for (Column column : columns)
    {
      if ( column.getName().equals(colName) )
      {
        mColumn = column;
        break;
      }
    }

    if (mColumn == null)
    {
      // The rule message is followed directly by the column name.
      throw BadInputException.createGenericBadInputException(ThreadContainer.get().getPublicAPI().getRuleMessage("pxColumnNotFound", "Code-Pega-DB-Column") + colName);
    }

    String existingSize;
    // Only Varchar and Char columns can be resized; any other type ends in
    // UnsupportedOperationException.
    if ( mColumn instanceof Varchar || mColumn instanceof Char )
    {
      if (mColumn instanceof Varchar)
      {
        existingSize = ((Varchar) mColumn).getSize();
      }
      else
      {
        existingSize = ((Char) mColumn).getSize();
      }


      // The new size must be strictly larger than the stored size; for example with "50" stored,
      // 50 is rejected and 51 passes, and a stored size that is not numeric makes parseInt throw
      // NumberFormatException.
      if ( newSize <= Integer.parseInt(existingSize) )
      {
        throw BadInputException.createGenericBadInputException(ThreadContainer.get().getPublicAPI().getRuleMessage("pxInvalidSizeError", "Code-Pega-DB-Column") + " Existing Size= " + existingSize + " & New Size= " + newSize);
      }
    }
    else
    {
      throw new UnsupportedOperationException(ThreadContainer.get().getPublicAPI().getRuleMessage("pxTypeNotSupported", "Code-Pega-DB-Column"));
    }
    // The column is returned as it was found; the new size is not applied here.
    return mColumn;
  }

  /**
   * Perform check access on the current operator given privilege name and proxy class
   *
   * @param aPrivilegeName
   * @param aProxyClass
   * @return true - if user has access on the privilege else returns false
   */
  public static boolean securityCheck(DBAPrivilege aPrivilegeName, String aProxyClass)
  {
    // The privilege enum's toString() is passed on as the privilege name.
    if(DatabaseValidationUtilsImpl.getInstance().isSchemaDesignerAllowed(aPrivilegeName.toString(), aProxyClass))
    {
      return true;
    }
    return false;

  }

  /**
   *
   * Method to know whether the DB is DADN
   *
   * @param aDatabase
   * @param aDBName
   * @return the database name of the opened Data-Admin-DB-Name instance, or null if it could not be opened
   */
  public static String isDADN(PegaDatabase aDatabase, String aDBName)
  {
    // Builds a Data-Admin-DB-Name key page for aDBName and tries to open that record.
    ClipboardPage dbPage = ClipboardPageFactoryImpl.acquire();
    dbPage.putString("pxObjClass", "Data-Admin-DB-Name");
    dbPage.putString("pyRWDatabase", aDBName);
    ClipboardPage openedDB = null;
    try
    {
      openedDB = aDatabase.open(dbPage, false);
    }
    catch (DatabaseException e)
    {
      // Ignore exception
    }

    if(openedDB == null)
    {
      return null;
    }
    // The record's pyRWDatabase may be null or empty; the filter in SchemaDesignerUtility skips
    // both cases.
    return openedDB.getString("pyRWDatabase");
  }

  public static DatabaseInformationImpl.DBType getDatabasePlatform(PegaDatabase aDatabase , String aDbName) throws DatabaseException
  {
    // aDatabase is cast to EngineDatabase for the info lookup, and the null second argument is
    // passed through unchanged.
    DatabaseInformationImpl dbInfo = (DatabaseInformationImpl) DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(aDbName, null , (EngineDatabase) aDatabase);
    return dbInfo.getDatabaseTypeAsEnum();
  }
}
