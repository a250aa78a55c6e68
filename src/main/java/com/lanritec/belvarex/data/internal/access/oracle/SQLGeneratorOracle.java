/*
 * Generates Oracle-specific SQL for the engine's data layer: column type fragments and ALTER TABLE
 * text built from property definitions, metadata reads of indexes, primary keys, columns and the
 * current schema from Oracle's data dictionary views, and query text that compares the dictionary
 * with the pr_changelog table to find added or dropped tables, columns and indexes. Metadata
 * readers run on a DatabaseConnectionImpl, some wrapped in PerformanceProcessor pre- and
 * postprocessing, and turn rows into IndexInfo or Column objects. The column reader tries the
 * table first and then a synonym of the same name. The type helpers return fragments that end in a
 * comma, and their character types take the CHAR suffix from getDataType when the database is
 * Unicode. applyCustomProperties stores a status object on the connection that
 * clearCustomProperties depends on, so clearing does nothing until an apply has recorded it.
 */
package com.lanritec.belvarex.data.internal.access.oracle;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.util.ColumnFormatter;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.CustomPropertiesHelper;
import com.lanritec.belvarex.data.internal.access.CustomPropertiesStatusInfo;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.IndexInfo;
import com.lanritec.belvarex.data.internal.access.PerformanceProcessor;
import com.lanritec.belvarex.data.internal.access.PerformanceQueries;
import com.lanritec.belvarex.data.internal.access.PerformanceQueriesOracle;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Overrides the SQLGenerator dialect hooks for Oracle; the Unicode flag and the server version
 * numbers used below are read from the inherited mDBInfo.
 */
public class SQLGeneratorOracle extends SQLGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: SQLGeneratorOracle.java 207355 2016-08-08 14:54:56Z jdoe $");
  //Logs
  private static final LogHelper oLog = new LogHelper(SQLGeneratorOracle.class);

  public static final int METADATA_VALUE_NOT_SET = -127;
  private static final int COLUMN_METADATA_CHARACTER_LENGTH = 0x10;

  /**
   * Hands the database information object to SQLGenerator; every field declared in this class is
   * static, so instances hold no further state of their own.
   */
  public SQLGeneratorOracle(DatabaseInformationImpl aDBInfo)
  {
    super(aDBInfo);
  }

  /**
   * Reads the stream one byte at a time and casts each byte to a char, so each byte becomes
   * exactly one character; this fits the ASCII stream of a LONG column such as the index
   * expression text read in getIndexInfoFromDB.
   */
  private String convertOracleLongToString(InputStream aCharStream)
  {
    StringBuilder sb = StringBuilderFactory.acquire(256);
    try
    {
      int c;
      // read() returns -1 only at end of stream; a null stream throws NullPointerException on the
      // first read, which the catch below also turns into an empty string.
      while((c = aCharStream.read()) != -1)
      {
        sb.append((char)c);
      }
    }
    catch(Exception e)
    {
      // On a read failure the builder is released here and the caller receives an empty string.
      StringBuilderFactory.release(sb);
      oLog.error("Couldn't convert Oracle LONG to String", e);
      return "";
    }
    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * Supplies the length-semantics suffix used by getVarcharString, setTextField,
   * getColumnTypeOverride and getSizeScaleString: on a Unicode database VARCHAR2(64) becomes
   * VARCHAR2(64 CHAR), so the size counts characters rather than bytes; otherwise nothing is added
   * and the database default applies.
   */
  private String getDataType()
  {
    return ((mDBInfo.isUnicodeDatabase()) ? " CHAR" : "");
  }

  /**
   * Escapes single quotes so the value can be placed inside a SQL string literal.
   */
  private static String escapeLiteral(String aValue)
  {
    // Doubling each quote keeps the value inside its literal, so it's becomes it''s; a null value
    // is returned as null.
    return aValue == null ? null : aValue.replace("'", "''");
  }

  /**
   * Collects every index column row for the table from the dictionary, then appends the enabled
   * composite primary key when its constraint name is not already among those index names. A
   * failed dictionary query is logged and leaves the list empty, but the primary-key lookup still
   * runs.
   */
  @Override protected List<IndexInfo> getIndexInfo(DatabaseConnectionImpl aCon, String aCatalogName, String aSchemaName, String aTableName)
  {
    // The owner filter cannot be built without a schema, so an empty or null schema stops the
    // lookup with an IllegalStateException instead of querying every owner.
    if (Strings.isNullOrEmpty(aSchemaName))
    {
      throw new IllegalStateException("Unable to determine to query index metadata due to null schema name.");
    }

    // Oracle's dictionary holds unquoted identifiers in upper case, so both names are upper-cased
    // once and each is then bound three times.
    String schemaNameUpper = aSchemaName.toUpperCase();
    String tableNameUpper = aTableName.toUpperCase();

    // Reassigned only when the query succeeds, so the caller gets an empty list rather than null
    // after a failure.
    List<IndexInfo> iiList = new ArrayList<>();

    //Use all_ind_columns instead of all_indexes, since all_indexes does not have index column names.
    //LEFT JOIN to all_ind_expressions: for system generated columns (SYS_...) the real column
    //name is taken from the index expression.
    List<String> inserts = new ArrayList<>();
    // The inserts list mirrors the placeholders in text order: owner and table for CTE a, again
    // for CTE b, and again for the final WHERE, six values in all; a new placeholder needs its
    // value added at the same position.
    StringBuilder sql = new StringBuilder();
    sql.append("WITH a AS (SELECT * FROM all_ind_columns WHERE table_owner=? AND table_name=?), ");
    inserts.add(schemaNameUpper);
    inserts.add(tableNameUpper);
    sql.append("b as (SELECT * FROM all_ind_expressions WHERE table_owner=? AND table_name=?)");
    inserts.add(schemaNameUpper);
    inserts.add(tableNameUpper);
    // These aliases are the labels getIndexInfoFromDB reads, so renaming one means changing both
    // places; ALT_COLUMN_NAME is null unless an expression row exists at the same index position.
    sql.append("SELECT a.index_name AS \"INDEX_NAME\",a.descend AS \"ASC_OR_DESC\",a.column_name AS \"COLUMN_NAME\", a.column_position AS \"ORDINAL_POSITION\", c.UNIQUENESS AS \"UNIQUENESS\" , b.column_expression AS \"ALT_COLUMN_NAME\"  ");
    sql.append("FROM a ");
    sql.append("LEFT OUTER JOIN b ON (a.column_position=b.column_position AND a.index_name=b.index_name) ");
    sql.append("LEFT OUTER JOIN all_indexes c ON (a.index_name = c.index_name AND a.table_name = c.table_name AND a.table_owner = c.table_owner) ");
    sql.append("WHERE c.table_owner = ? AND c.table_name = ? ");
    // Ordering by index name and then by column position keeps each index's columns together and
    // in key order.
    sql.append("ORDER BY 1,4");
    inserts.add(schemaNameUpper);
    inserts.add(tableNameUpper);
    // try-with-resources closes the statement whether the query succeeds or throws.
    try(PreparedStatement ps = aCon.getRawConnection().prepareStatement(sql.toString())) {
      // JDBC parameters are 1-based, so the six values are bound to positions 1 through 6.
      int i = 1;
      for (String insert: inserts) {
        ps.setString(i++, insert);
      }
      iiList = getIndexInfoFromDB(ps);
    } catch (SQLException sqle) {
      // Only SQLException is caught; it is logged with the SQL text and the method carries on with
      // the empty list.
      oLog.error("Unable to execute " + sql, sqle);
    }

    // getCompoundKeyInfo returns rows only for an enabled primary key of two or more columns, so
    // single-column keys never reach the merge below.
    List <IndexInfo> compoundKey = getCompoundKeyInfo (aCon, aSchemaName, aTableName);
    if (!compoundKey.isEmpty ())
    {
      //Test to see whether getCompoundKeyInfo returning the same key as all_indexes
      String keyName = compoundKey.get (0).getIndexName ();
      // If an index with the key's constraint name was already listed, its columns came from
      // all_ind_columns, and adding the key rows too would list them twice.
      boolean alreadyHaveKey = false;
      for (IndexInfo i: iiList)
      {
        if (i.getIndexName ().equals (keyName))
        {
          alreadyHaveKey = true;
          break;
        }
      }
      if (!alreadyHaveKey)
        iiList.addAll (compoundKey);
      return iiList;
    }

    return iiList;
  }

  /**
   * Turns each result row into an IndexInfo; an SQLException propagates to getIndexInfo, which
   * logs it and drops any rows read so far.
   */
  private List<IndexInfo> getIndexInfoFromDB(PreparedStatement ps) throws SQLException {
    List<IndexInfo> indices = new ArrayList<>();
    // The result set is closed here while the statement stays owned by the caller's
    // try-with-resources.
    try (ResultSet rsIndexes = ps.executeQuery()) {
      while (rsIndexes.next()) {
        String indexName = rsIndexes.getString("INDEX_NAME");
        String colName = rsIndexes.getString("COLUMN_NAME");
        String order = rsIndexes.getString("ASC_OR_DESC");
        order = order.startsWith("A") ? "A" : "D"; //descend may be ASC or DESC, point is to keep first letter
        int ordinalPosition = rsIndexes.getInt("ORDINAL_POSITION");
        String uniqueness = rsIndexes.getString("UNIQUENESS");
        // Uniqueness comes from all_indexes through a left join; when no row matched the value is
        // null and the index counts as non-unique.
        boolean isUnique = "UNIQUE".equals(uniqueness);
        // The expression column is a LONG and is read through getAsciiStream; when no expression
        // row matched, the stream is null and convertOracleLongToString yields an empty name.
        if (colName.startsWith("SYS_")) {
          colName = convertOracleLongToString(rsIndexes.getAsciiStream("ALT_COLUMN_NAME"));
          // Quoted identifiers in the expression lose their quotes, so an expression of "AMOUNT"
          // becomes AMOUNT.
          colName = colName.replace("\"", "");
        }
        // The last argument flags expression-based indexes and is computed from the cleaned column
        // name.
        indices.add(new IndexInfo(indexName, colName, order, ordinalPosition, isUnique,isExpressionBasedIndex (colName)));
      }
    }
    return indices;
  }

  /**
   * Looks up the table's enabled primary key and returns one IndexInfo per key column, each
   * ascending and unique, but only when the key has at least two columns; a single-column key, no
   * key or a failed query all give an empty list.
   */
  private List <IndexInfo> getCompoundKeyInfo (DatabaseConnectionImpl aCon, String aSchemaName, String aTableName)
  {
    StringBuilder sqlBuilder = StringBuilderFactory.acquire (100);
    // Schema and table are placed in the SQL as string literals rather than bound, so their quotes
    // are doubled by escapeLiteral after upper-casing.
    String schemaUppercased=escapeLiteral(aSchemaName.toUpperCase());

    ArrayList <IndexInfo> iiList = new ArrayList <IndexInfo> ();

//Select all the enabled PKEY constraints over that table. Each column in the pkey is expanded, so each
//index name repeats on multiple rows.
    String upperCasedTable = escapeLiteral(aTableName.toUpperCase ());
    // Each key column comes back as its own row, and ordering by position returns the columns in
    // key order.
    sqlBuilder.append ("SELECT cols.CONSTRAINT_NAME, cols.COLUMN_NAME, cols.POSITION ")
    .append ("FROM all_constraints cons inner join all_cons_columns cols on cons.constraint_name = cols.constraint_name ")
    .append ("WHERE cols.table_name = '").append (upperCasedTable).append ("' ")
    .append ("AND cons.constraint_type = 'P' and cons.owner = '").append (schemaUppercased)
    .append ("' and cols.owner = '").append (schemaUppercased).append ("' and cons.status = 'ENABLED' ")
    .append ("ORDER BY cols.position");

    String sql = StringBuilderFactory.exchangeForString (sqlBuilder);
    Statement statement = null;
    ResultSet keyParts = null;
    try
    {
      // The setting defaults to true, so the performance pre- and postprocessing runs unless it is
      // explicitly turned off.
      boolean PerfEnabler = PREngineProvider.getExec().getSettings().getAsBoolean("database/performance/smaqueryperformanceenabled", true);
      PerformanceProcessor proc = getPerformanceProcessorSMAQuery (aCon);
      if(PerfEnabler)
      {
        // Preprocessing runs before the statement is created, and the inner finally pairs it with
        // postprocessing even when the query throws.
        proc.preprocessing();
      }
      try
      {
        statement = createStatement (aCon);
        keyParts = statement.executeQuery (sql);
        while (keyParts.next ())
        {
          String indexName = keyParts.getString ("CONSTRAINT_NAME");
          String colName = keyParts.getString ("COLUMN_NAME");
          // all_cons_columns gives no sort direction, so each key column is recorded as ascending,
          // with POSITION as its ordinal and uniqueness set to true.
          iiList.add (new IndexInfo (indexName, colName, "A", keyParts.getInt ("POSITION"), true));
        }
      }
      finally
      {
        if(PerfEnabler)
        {
          proc.postprocessing();
        }
      }
    }
    catch (SQLException e)
    {
      // The error is logged, and any rows collected before it are still subject to the size check
      // below.
      oLog.error("Unable to execute " + sql, e);
    }
    finally
    {
      // Result set and statement are closed in separate try blocks, so a failure closing one does
      // not skip closing the other.
      try {if (keyParts != null) keyParts.close();} catch (SQLException e) {oLog.error("Unable to close ResultSet for " + sql, e);}
      try {if (statement != null) statement.close();} catch(SQLException e) {oLog.error("Unable to close Statement for " + sql, e);}
    }
    // Example: a key on (ID) yields one row and an empty list; a key on (ORG, ID) yields two rows
    // and both are returned.
    if (iiList.size () > 1)
      return iiList;
    return new ArrayList <IndexInfo> ();
  }

  /**
   * Wraps the OPTIMIZE_SMA_QUERY performance query in a one-element list for a new
   * PerformanceProcessor bound to this connection; each call returns a fresh processor.
   */
  private PerformanceProcessor getPerformanceProcessorSMAQuery(DatabaseConnectionImpl aCon)
  {
    PerformanceQueries pQueries = PerformanceQueriesOracle.valueOf(PerformanceQueriesOracle.OPTIMIZE_SMA_QUERY.toString());
    List<PerformanceQueries> pQueriesList = new LinkedList<>();
    pQueriesList.add(pQueries);
    PerformanceProcessor proc = new PerformanceProcessor (aCon, pQueriesList);
    return proc;
  }

  /**
   * Produces a replacement column name ending in _1, with the length measured in UTF-8 bytes
   * through getLengthInBytes and two bytes kept free for the suffix.
   */
  @Override
  protected String getNewColumnName(String aColumnName, int aMaxColumnNameLength)
  {
    int columnLengthInBytes = getLengthInBytes(aColumnName, "UTF8");
    String newColumnName;
    // Example with aMaxColumnNameLength 30: a 10-byte name is below 28 and simply gets _1
    // appended, while a 35-byte name is cut in the loop below.
    if ( columnLengthInBytes > (aMaxColumnNameLength - 2) )
    {
      StringBuilder colName = StringBuilderFactory.acquire(30);
      int currentCharSize = 0;
      for (int index = 0; index < aColumnName.length(); index++)
      {
        // The running total counts bytes, not characters, so a multi-byte character uses more of
        // the budget than an ASCII one.
        currentCharSize = currentCharSize + getLengthInBytes (String.valueOf(aColumnName.charAt(index)), "UTF8");

        // stop once the byte size leaves no room for the "_1" suffix within aMaxColumnNameLength
        if (currentCharSize >= (aMaxColumnNameLength - 2) )
        {
          // Trace for limit 30 and an all-ASCII name: characters 1 to 27 are kept, the 28th brings
          // the total to 28 and ends the loop, so the result is 27 characters plus _1, 29 bytes.
          break;
        }
        colName.append(aColumnName.charAt(index));
      }
      colName.append("_1");
      newColumnName = StringBuilderFactory.exchangeForString(colName);
    }
    else
    {
      // Names up to 28 bytes keep every character; a name of exactly 28 bytes takes this branch
      // and becomes 30 bytes long.
      newColumnName = aColumnName + "_1";
    }
    return newColumnName;
  }

  /**
   * Turns on synonym inclusion in the Oracle driver's metadata calls for this connection;
   * resetIncludeSynonymProp sets the same flag back to false.
   */
  @Override
  public void setIncludeSynonymProp(DatabaseConnectionImpl dbConn) {
    updateIncludeSynonymProp(dbConn, true);
  }

  /**
   * Uses reflection so the Oracle driver class is needed only at run time; connections from any
   * other driver are left unchanged.
   */
  private void updateIncludeSynonymProp(DatabaseConnectionImpl dbConn, boolean includeSynonyms) {
    try {
      Class oracleDriver = Class.forName("oracle.jdbc.OracleConnection");
      Class connClass = dbConn.getRawConnection().getClass();
      // The check accepts any raw connection class that implements or extends OracleConnection; a
      // wrapper class that does not implement it is skipped.
      if (oracleDriver.isAssignableFrom(connClass)) {
        Method setMethod=oracleDriver.getMethod("setIncludeSynonyms", boolean.class);
        setMethod.invoke(dbConn.getRawConnection(), includeSynonyms);
      }
    } catch (Exception ex) {
      // Any failure, from a missing driver class to an exception thrown by the setter, is logged
      // at forced info level and swallowed, so callers cannot tell whether the flag changed.
      oLog.infoForced("oracle.jdbc.OracleConnection is not part of the build path.", ex);
    }
  }

  /**
   * Clears the synonym flag through the same reflective path that setIncludeSynonymProp uses.
   */
  @Override
  public void resetIncludeSynonymProp(DatabaseConnectionImpl dbConn) {
    updateIncludeSynonymProp(dbConn, false);
  }

  /**
   * This method generates the SQL query to alter a database table to add
   * additional columns corresponding to the specified list of properties.
   * <p>
   * For Example, the query generated may look like this:
   * 
   * <pre>
   * alter table PR_DATA_EXAMPLE
   * add
   *     ( Ruleset  VARCHAR2(33)   )
   * </pre>
   * 
   * @param aTableName the table name
   * @param aClassName the class name
   * @param aTableInfo the table metadata
   * @param aProperties the list of properties which needs to be added to the table
   * @param aDatabase the database instance
   * 
   * @return the alter statement
   * 
   * @exception DatabaseException
   */
  @Override public String getAddColumnSQL(String aTableName, String aClassName, TableInformation aTableInfo, List aProperties, Database aDatabase) throws DatabaseException
  {
    // Acquired from the pool; the DatabaseException path releases it and the normal path exchanges
    // it for the finished text.
    StringBuilder currentSQL = StringBuilderFactory.acquire(64);
    currentSQL.append("alter table ");
    Iterator propertyIter = aProperties.iterator();
    // Adding the table name.
    currentSQL.append(aTableName + " add  (");
    String property = null;
    
    try
    {
      // Once set, this flag is never cleared, but it is set only just before a BadInputException
      // is thrown, so the whole statement is rejected at the first name clash.
      boolean propertyExistsInDb = false;
      while (propertyIter.hasNext())
      {
        // Adding the property name. The order of properties in the list should
        // correspond to the order in which the properties needs to be added to the index created above..
        property = (String) propertyIter.next();
        // Compares the property with every existing column ignoring case, so pyLabel clashes with
        // PYLABEL.
        Iterator columnListIter = aTableInfo.getColumnList().iterator();
        while (columnListIter.hasNext())
        {
          Column column = (Column) columnListIter.next();
          String columnName = column.getName();
          if (columnName.compareToIgnoreCase(property) == 0)
          {
            propertyExistsInDb = true;
            break;
          }
        }
        if (propertyExistsInDb)
        {
          throw new BadInputException(30, "property already exists in index");
        }
        String columnClause = property;
        // The limit is 30 characters; a longer property name is not used as the column name as it
        // is and goes through the stem-and-digit path below, ending up 29 characters long.
        if (columnClause.length() > 30)
        {
          // Truncating the column to cover for the digit
          columnClause = columnClause.substring(0, 28);
          String columnStem = columnClause;
          for (int i = 0; i < 10; i++)
          {
            Iterator columnIter = aTableInfo.getColumnList().iterator();
            // The digit is appended to the 28-character stem, so after ten passes the clause ends
            // in "9". Only that final value is used.
            columnClause = columnStem + (i);
            while (columnIter.hasNext())
            {
              Column column = (Column) columnIter.next();
              String columnName = column.getName();
              if (columnName.compareToIgnoreCase(property) == 0)
              {
                propertyExistsInDb = true;
                break;
              }
            }
            if (propertyExistsInDb)
            {
              throw new BadInputException(30, "property already exists in index");
            }
          }
        }
        // Type details are looked up under the original property name, while the column identifier
        // uses the clause, which may be shortened.
        ImmutablePropertyInfo propertyInfo = getImmutablePropertyInfo(property, aClassName, aDatabase);
        // Each property adds its formatted name, a space, its type text and a trailing space; the
        // last two characters of the whole statement are removed after the loop.
        currentSQL.append(ColumnFormatter.getFormattedColumn(columnClause, aClassName, aTableInfo.getIdentifierCase(), aDatabase))
        .append(" ")
        .append(getColumnTypeForPRPC(propertyInfo, aClassName, property, (DatabaseImpl)aDatabase))
        .append(" ");
      }
    }
    catch(DatabaseException ex)
    {
      // Returns the pooled builder before rethrowing, so a rejected property does not keep it
      // checked out.
      StringBuilderFactory.release(currentSQL);
      throw ex;
    }

    String SQL = StringBuilderFactory.exchangeForString(currentSQL);
    // Drops the final two characters and closes the list: when the last type text ends in a comma,
    // as the getColumnType methods here do, ...VARCHAR2(33), plus the space becomes
    // ...VARCHAR2(33) ).
    SQL = SQL.substring(0, SQL.length() - 2) + " )";
    return SQL;
  }

  /**
   * Maps the single-character property type to an Oracle column type ending in a comma; fixed
   * types ignore any length, text-like types go through setTextField, and an unknown code or
   * missing info throws BadInputException.
   */
  @Override
  @Deprecated
  public String getColumnType(ImmutablePropertyInfo aPropInfo, String aProperty) throws DatabaseException
  {
    // The initial value is overwritten before use whenever info is present, and without info the
    // method throws, so it never selects a branch.
    char propertyType = 's';
    if (aPropInfo != null)
    {
      propertyType = aPropInfo.getType();
      switch (propertyType)
      {
        case 'C':
        {
          return " VARCHAR2(6),";
        }
        case 'B':
        {
          return " VARCHAR2(5),";
        }
        case 'D':
        {
          return " VARCHAR2(8),";
        }
        case 'M':
        {
          return " DATE,";
        }
        // These six codes share the text branch, whose size comes from the property's max length,
        // or 32 when that is 0.
        case 'H':
        case 'I':
        case 'T':
        case 'i':
        case ' ':
        case 's':
        {
          return setTextField(aPropInfo);
        }

        case 'S':
        {
          return " VARCHAR2(5),";
        }

        // Integer codes get 18 digits with no scale; R and E below get 18 digits with 9 after the
        // point, leaving 9 before it.
        case 'N':
        {
          return " NUMBER(18),";
        }

        case 'R':
        case 'E':
        {
          return " NUMBER(18,9),";
        }

        case 'P':
        {
          return " VARCHAR2(70),";
        }

        default:
        {
          throw new BadInputException(30, StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
        }
      }
    }
    else
    {
      throw new BadInputException(30, "No type information avaliable for property: " + aProperty);
    }
  }
  
  /**
   * String-keyed counterpart of getColumnType: maps a type name and optional precision to an
   * Oracle column type, and unknown names fall through every check to the BadInputException at the
   * end.
   */
  @Override
  @Deprecated
  public String getColumnType(String propertyType, String precision, String aProperty) throws DatabaseException
  {
    if (propertyType == null)
    {
      throw new BadInputException(30, "No type information avaliable for property: " + aProperty);
    }
    else
    {

      // An empty or null precision defaults to 18 for Integer and 32 for every other type, Decimal
      // and Double included.
      precision = (Strings.isNullOrEmpty(precision)) ? (propertyType.equals("Integer") ? "18" : "32") : precision;

      // Unlike the other branches, the Text result has no leading space.
      if (propertyType.equals("Text"))
      {
        return "VARCHAR2(" + precision + "),";
      }
      if (propertyType.equals("Integer"))
      {
        return " NUMBER(" + precision + "),";
      }
      if (propertyType.equals("Decimal"))
      {
        // Decimal and Double always use scale 9, so a precision below 9 is raised by 9 to leave
        // integer digits: 5 gives NUMBER(14,9), 20 stays NUMBER(20,9), and a defaulted 32 gives
        // NUMBER(32,9).
        int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
        if (precision_num < 9)
        {
          precision = Integer.toString(precision_num + 9);
        }
        return " NUMBER(" + precision + ",9),";
      }
      if (propertyType.equals("Double"))
      {
        int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
        if (precision_num < 9)
        {
          precision = Integer.toString(precision_num + 9);
        }
        return " NUMBER(" + precision + ",9),";
      }
      if (propertyType.equals("DateTime"))
      {
        return " DATE,";
      }
      if (propertyType.equals("Date"))
      {
        return " VARCHAR2(8),";
      }
      if (propertyType.equals("TimeOfDay"))
      {
        return " VARCHAR2(6),";
      }
      if (propertyType.equals("TrueFalse"))
      {
        return " VARCHAR2(5),";
      }
      if (propertyType.equals("Password"))
      {
        return " VARCHAR2(70),";
      }
      // Identifier uses the supplied precision, or 32 when none was given.
      if (propertyType.equals("Identifier"))
      {
        return " VARCHAR2(" + precision + "),";
      }
    }
    throw new BadInputException(30, StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
  }

  /**
   * Example: size 64 gives VARCHAR2(64), on a non-Unicode database and VARCHAR2(64 CHAR), on a
   * Unicode one.
   */
  @Override
  protected String getVarcharString(int size)
  {
    return "VARCHAR2(" + Integer.toString(size) + getDataType() +"),";
  }

  /**
   * Decides from the server version alone whether MERGE is used: 11.2 and any later 11.x, or 12
   * and above, return true, while 11.1 or 10.x return false.
   */
  @Override
  public boolean useMerge()
  {
    if( ( (mDBInfo.getProductMajorVersion() == 11) && (mDBInfo.getProductMinorVersion() >= 2) )
       || (mDBInfo.getProductMajorVersion() >= 12) )
      return true;
    else
      return false;

  }

  /**
   * Same type-name mapping as the String form of getColumnType, except that DateTime and TimeOfDay
   * become TIMESTAMP, TrueFalse becomes SMALLINT, and LongText is accepted as CLOB.
   */
  @Override
  public String getColumnTypeForBIX(String propertyType, String precision, String aProperty) throws DatabaseException {
    if (propertyType == null) {
      throw new BadInputException(30, "No type information avaliable for property: " + aProperty);
    }
    else
    {

      // Defaults match getColumnType, 18 for Integer and 32 otherwise, so a Decimal with no
      // precision becomes NUMBER(32,9).
      precision = (Strings.isNullOrEmpty(precision)) ? (propertyType.equals("Integer") ? "18" : "32") : precision;

      if (propertyType.equals("Text"))
      {
        return "VARCHAR2(" + precision + "),";
      }
      if (propertyType.equals("Integer"))
      {
        return " NUMBER(" + precision + "),";
      }
      if (propertyType.equals("Decimal"))
      {
        int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
        if (precision_num < 9)
        {
          precision = Integer.toString(precision_num + 9);
        }
        return " NUMBER(" + precision + ",9),";
      }
      if (propertyType.equals("Double"))
      {
        int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
        if (precision_num < 9)
        {
          precision = Integer.toString(precision_num + 9);
        }
        return " NUMBER(" + precision + ",9),";
      }
      if (propertyType.equals("DateTime"))
      {
        return " TIMESTAMP,";
      }
      if (propertyType.equals("Date"))
      {
        return " VARCHAR2(8),";
      }
      if (propertyType.equals("TimeOfDay"))
      {
        return " TIMESTAMP,";
      }
      if (propertyType.equals("TrueFalse"))
      {
        return " SMALLINT,";
      }
      if (propertyType.equals("Password"))
      {
        return " VARCHAR2(70),";
      }
      if (propertyType.equals("Identifier"))
      {
        return " VARCHAR2(" + precision + "),";
      }
      if (propertyType.equals("LongText"))
      {
        return " CLOB,";
      }
    }
    throw new BadInputException(30, StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
  }

  /**
   * This method returns the default columns to be added when we are creating the necessary indices for
   * a particular class.
   *
   * @return String
   */
  @Override
  public String addDefaultColumns()
  {
    // Builds the fixed list of 19 standard column definitions, each ending in a comma, the last
    // one included, so the text can be followed by more definitions but a statement that ends with
    // it needs that final comma removed.
    String sql = "";

    sql = StringUtils.concat(0, sql, "pxCommitDateTime TIMESTAMP NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateDateTime TIMESTAMP NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateOpName VARCHAR2 (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateOperator VARCHAR2 (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateSystemID VARCHAR2 (32) NULL,");
    sql = StringUtils.concat(0, sql, "pxIndexCount NUMBER (18) NULL,");
    sql = StringUtils.concat(0, sql, "pxIndexPurpose VARCHAR2 (32) NULL,");
    sql = StringUtils.concat(0, sql, "pxInsIndexedClass VARCHAR2 (96) NULL,");
    sql = StringUtils.concat(0, sql, "pxInsIndexedKey VARCHAR2 (255) NULL,");
    sql = StringUtils.concat(0, sql, "pxInsName VARCHAR2 (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxObjClass VARCHAR2 (96) NULL,");
    sql = StringUtils.concat(0, sql, "pxPrivilegeClass VARCHAR2 (64) NULL,");
    sql = StringUtils.concat(0, sql, "pxPrivilegeName VARCHAR2 (256) NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateDateTime TIMESTAMP NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateOpName VARCHAR2 (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateOperator VARCHAR2 (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateSystemID VARCHAR2 (32) NULL,");
    sql = StringUtils.concat(0, sql, "pyLabel VARCHAR2 (64) NULL,");
    // pzInsKey is the only column declared NOT NULL; all the others accept nulls.
    sql = StringUtils.concat(0, sql, "pzInsKey VARCHAR2 (255) NOT NULL,");
  
    return sql;
  }


  /**
   * This method returns the Text field type based on if there is a specified size or not
   *
   * @param aPropInfo -containing the size information of the property
   * @return String - type definition for the property
   */
  @Override
  protected String setTextField(ImmutablePropertyInfo aPropInfo)
  {
    // Example: max length 100 gives VARCHAR2(100), or VARCHAR2(100 CHAR), on a Unicode database; a
    // max length of 0 means none was set and falls back to 32. The fragment has no leading space.
    String snippet = "VARCHAR2(";

    if (aPropInfo.getMaxLength() != 0)
    {
      snippet = StringUtils.concat(0, snippet, aPropInfo.getMaxLength(),getDataType(),  "),");
    }
    else
    {
      snippet = StringUtils.concat(0, snippet, "32",getDataType(),  "),");
    }
    return snippet;
  }

  /**
   * Return the table name for the index.
   *
   * The table name of the class is truncated to 25 characters when it is longer
   * than 26 characters, and "_idx" is appended to it.
   *
   * @param aClassName the class name
   * @param aDb the database
   */
  @Override
  public String GetIndexTableName(String aClassName, EngineDatabase aDb) throws DatabaseException
  {
    // The base name comes from the class-to-table mapping for this database, not from the class
    // name itself.
    DatabaseTable baseTable = DataProviderBridge.get().getClassMap().getTableName(aClassName, aDb);
    String tableName = baseTable.getTableName();

    // A name of exactly 26 characters is kept and yields 30 characters with the suffix; longer
    // names are cut to 25, so a 40-character name gives 25 characters plus _idx, 29 in all.
    if (tableName.length() > 26) tableName = tableName.substring(0, 25);

    return StringUtils.concat(0, tableName, "_idx");
  }

  /**
   * Asks the session for its current schema rather than the login user, so an ALTER SESSION SET
   * CURRENT_SCHEMA is reflected; returns null when no row comes back.
   */
  @Override
  public String getSchemaName(DatabaseConnectionImpl aConnection) throws SQLException {
    Statement createStatement = null;
    String schemaName = null;
    String schemaSQL = "select sys_context( 'USERENV', 'CURRENT_SCHEMA' ) from DUAL";
    ResultSet rs = null;
    try
      {
        // An SQLException from creating or running the statement is not caught and reaches the
        // caller, while the finally block still closes what was opened.
        createStatement = createStatement(aConnection);
        rs = createStatement.executeQuery(schemaSQL);
        if (rs == null || !rs.next())
        {
          /*If rs is null or if there is no row..No need to execute It*/
        }
        else
        {
          schemaName = rs.getString(1).trim();
        }
      }
    finally {
      // Close failures are ignored without logging here, unlike the close handling in the other
      // metadata methods of this class.
      try {if (rs != null) {rs.close(); rs=null;}} catch(SQLException e) { rs=null; }
      try {if (createStatement != null) {createStatement.close(); createStatement=null;} } catch(SQLException e) {createStatement=null;}
    }
    return schemaName;
  }
  /**
   * This method writes one alter table statement per added property to the writer
   *
   *
   * @param aPropertiesAddedMap the property names mapped to their column types
   * @param aTableName the table name
   * @param aWriter the writer receiving the statements
   */
  @Override
  public void generateAlterSQL (Map aPropertiesAddedMap, String aTableName, java.io.Writer aWriter) throws IOException
  {
    // Iteration follows the map's key-set order, which sets the order of the emitted statements.
    Iterator PropertiesAddedIterator = aPropertiesAddedMap.keySet().iterator();
    String property = null;
    String columnType = null;
    StringBuilder currentSQL = null;
    String SQL = null;

    while (PropertiesAddedIterator.hasNext())
    {
      // Adding the property name
      property = (String) PropertiesAddedIterator.next();
      // The value is expected to be column type text ending in one character to drop, such as the
      // trailing comma the type helpers return.
      columnType = (String)aPropertiesAddedMap.get(property);
      currentSQL = StringBuilderFactory.acquire(64);

      currentSQL.append("alter table ");

      // Adding the table name
      currentSQL.append(aTableName).append(" add  (");

      // Adding the property name. The order of properties in the list should
      // correspond to the order in which the properties needs to be added to the index created above..
      currentSQL.append(property).append(" ").append(columnType);

      SQL = StringBuilderFactory.exchangeForString(currentSQL);
      // Removes the last character and closes the parenthesis: property Ruleset with type "
      // VARCHAR2(33)," gives alter table T add  (Ruleset  VARCHAR2(33)).
      SQL = StringUtils.concat(0, SQL.substring(0,SQL.length()-1), ")");
      // Each statement ends with the separator from getQuerySeparator and a newline, one statement
      // per line.
      aWriter.write(SQL + getQuerySeparator() + "\n");

    }
  }


  /**
   * Reads NLS_CHARACTERSET and reports Unicode only for AL32UTF8 or AL16UTF16, ignoring case; a
   * null statement, an empty result or a failed query all yield false.
   */
  @Override
  public boolean isUnicodeDatabase(Statement aCreateStatement)
  {
    String charset = "";
    String sql = "select value, parameter from nls_database_parameters where parameter = 'NLS_CHARACTERSET'";
    ResultSet rs = null;
    try
    {

      // The statement passed in is closed in the finally block, so the caller gives it up and
      // cannot reuse it after this call.
      if(aCreateStatement != null)
      {
        rs = aCreateStatement.executeQuery(sql);
        if (rs == null || !rs.next())
        {
          /*If rs is null or if there is no row..No need to execute It*/
        }
        else
        {
          charset = rs.getString(1).trim();
        }
      }

    }
    catch (SQLException e)
    {
      oLog.error("Unable to execute " + sql, e);
    }
    finally
    {
      try {if (rs != null) {rs.close(); rs=null;}} catch (SQLException e) {oLog.error("Unable to close ResultSet for " + sql, e); rs=null;}
      try {if (aCreateStatement != null) {aCreateStatement.close(); aCreateStatement=null;}} catch(SQLException e) {oLog.error("Unable to close PreparedStatement for " + sql, e); aCreateStatement=null;}
    }

    if((charset.length() > 0) && ("AL32UTF8".equalsIgnoreCase(charset)))
    {
      return true;
    }
    else if((charset.length() > 0) && ("AL16UTF16".equalsIgnoreCase(charset)))
    {
      return true;
    }

    return false;

  }

  /**
   * Runs the same NLS_CHARACTERSET query as isUnicodeDatabase and maps AL32UTF8 to 2, AL16UTF16 to
   * 4 and anything else, a failed query included, to 1; it also closes the statement it is given,
   * so each call needs its own.
   */
  @Override
  public int getMaxEncodedCharSize(Statement aCreateStatement)
  {
    String charset = "";
    String sql = "select value, parameter from nls_database_parameters where parameter = 'NLS_CHARACTERSET'";
    ResultSet rs = null;
    try
    {

      if (aCreateStatement != null)
      {
        rs = aCreateStatement.executeQuery(sql);
        if (rs == null || !rs.next())
        {
          /*If rs is null or if there is no row..No need to execute It*/
        }
        else
        {
          charset = rs.getString(1).trim();
        }
      }

    }
    catch (SQLException e)
    {
      oLog.error("Unable to execute " + sql, e);
    }
    finally
    {
      try
      {
        if (rs != null)
        {
          rs.close();
          rs = null;
        }
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close ResultSet for " + sql, e);
        rs = null;
      }
      try
      {
        if (aCreateStatement != null)
        {
          aCreateStatement.close();
          aCreateStatement = null;
        }
      }
      catch (SQLException e)
      {
        oLog.error("Unable to close PreparedStatement for " + sql, e);
        aCreateStatement = null;
      }
    }

    if((charset.length() > 0) && (charset.equalsIgnoreCase("AL32UTF8")))
    {
      return 2;
    }
    else if((charset.length() > 0) && (charset.equalsIgnoreCase("AL16UTF16")))
    {
      return 4;
    }

    return 1;
  }

  /**
   * Returns the target column type based on the overrideLength parameter
   * @param aPropInfo The imutablePropertyInfo object
   * @param aProperty The property name
   * @param aSize The column size to use
   * @return The target column type
   * @throws DatabaseException
   */
  @Override
  public String getColumnTypeOverride(ImmutablePropertyInfo aPropInfo, String aProperty, int aSize)
    throws DatabaseException
  {
    // Like the ImmutablePropertyInfo form of getColumnType, but the caller's size replaces the
    // defaults for text, integer, decimal and password types, and type M maps to TIMESTAMP instead
    // of DATE; for example, size 50 gives NUMBER(50), for N and NUMBER(50,9), for R.
    char propertyType = 's';
    if (aPropInfo != null)
    {
      propertyType = aPropInfo.getType();
      switch (propertyType)
      {
        case 'C':
        {
          return " VARCHAR2(6),";
        }
        case 'B':
        {
          return " VARCHAR2(5),";
        }
        case 'D':
        {
          return " VARCHAR2(8),";
        }
        case 'M':
        {
          return " TIMESTAMP,";
        }
        case 'H':
        case 'I':
        case 'T':
        case 'i':
        case ' ':
        case 's':
        {
          // Text-like and password types take the CHAR suffix on a Unicode database; the numeric
          // types never do.
          return " VARCHAR2(" + aSize + getDataType() +  "),";
        }
        case 'S':
        {
          return " VARCHAR2(5),";
        }
        case 'N':
        {
          return " NUMBER(" + aSize + "),";
        }
        case 'R':
        case 'E':
        {
          return " NUMBER(" + aSize + ",9),";
        }
        case 'P':
        {
          return " VARCHAR2(" + aSize + getDataType() + "),";
        }

        default:
        {
          throw new BadInputException(30,StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
        }
      }
    }
    // Reached only when aPropInfo is null, because every switch branch either returns or throws.
    throw new BadInputException(30, "No type information avaliable for property: " + aProperty);
  }

  /**
   * Returns the SQL string made out of a prepared statement used for the detection of dependencies between tables
   * @return the statement ready to query for concatenated for the string
   *
   */
  @Override
  public String getQueryForForeignKeyDependencies()
  {
    // Two values, schema then table, are bound once in the given_table row and reused by both
    // halves; the first half lists tables this table's foreign keys point to, the second lists
    // tables whose foreign keys point at it, and UNION removes duplicate owner and table pairs.
    return "WITH given_table AS (SELECT ? AS schema_name, ? AS table_name FROM dual) "
      + "SELECT c.r_owner, c_pk.table_name"
      + " FROM given_table, all_cons_columns a JOIN all_constraints c ON a.owner = c.owner AND a.constraint_name = c.constraint_name "
      + "JOIN all_constraints c_pk ON c.r_owner = c_pk.owner AND c.r_constraint_name = c_pk.constraint_name"
      + " WHERE c.constraint_type = 'R'"
      + " AND a.owner = given_table.schema_name"
      + " AND a.table_name = given_table.table_name"
      + " UNION"
      + " SELECT a.owner, a.table_name"
      + " FROM given_table, all_cons_columns a JOIN all_constraints c ON a.owner = c.owner AND a.constraint_name = c.constraint_name"
      + " JOIN all_constraints c_pk ON c.r_owner = c_pk.owner AND c.r_constraint_name = c_pk.constraint_name"
      + " WHERE c.constraint_type = 'R'"
      + " AND c.r_owner = given_table.schema_name"
      + " AND c_pk.table_name = given_table.table_name ";
  }

  /**
   * Retrieve tables added by customer( not shipped from belvarex)
   */
  @Override
  public String getQueryForCustomerAddedTables(String aSchemaName, boolean aIsSplitSchema)
  {
    // Binds one owner, or two when aIsSplitSchema is true; it lists tables in those owners that
    // have the expected key columns, skips recycle-bin names starting with BIN$, and subtracts
    // tables the changelog records as created, leaving tables added outside the changelog.
    StringBuilder addQurey = new StringBuilder();
    addQurey.append("select owner,table_name from all_tables where ( owner =? " + (aIsSplitSchema ? "or owner=?)" : ")") + " and table_name in");
    
    //Only tables having both PZINSKEY and PXOBJCLASS columns are considered.
    addQurey.append(" (select table_name from  all_tab_columns where column_name in ('PZINSKEY','PXOBJCLASS') group by table_name having count(*) > 1)");
    addQurey.append(" and table_name not like 'BIN$%'");
    // aSchemaName is concatenated as the owner of pr_changelog because a placeholder cannot stand
    // for an identifier; the MINUS compares upper-cased changelog names with dictionary names.
    addQurey.append(" minus select upper(pySchemaName),upper(pyTableName) from " +aSchemaName+ ".pr_changelog WHERE pyLatest='1' and pyOperation='CREATE TABLE'");
    return addQurey.toString();
  }

  @Override
  public String getQueryForCustomerDroppedTables(String aDBName,String aPegaDataDBName,String aSchemaName, boolean aIsSplitSchema)
  {
    // Finds the latest CREATE TABLE changelog rows for either database name whose table is missing
    // from the given owners; the database names are inlined as escaped literals, while the owners
    // stay placeholders, one or two depending on aIsSplitSchema.
    return ("select pyDatabaseName,pySchemaName,upper(pyTableName) from " + aSchemaName + ".pr_changelog where pyLatest='1' and pyOperation='CREATE TABLE' " +
        " and ( pyDatabaseName='" + escapeLiteral(aDBName)+ "' or pyDatabaseName='" + escapeLiteral(aPegaDataDBName)+ "') and" +
        " pyTableName not in (select table_name from all_tables where (owner = ? " + (aIsSplitSchema ? "or owner=?))" : "))"));
  }

  @Override
  public String getQueryForCustomerAddedColumns(String aSchemaName,boolean aIsSplitSchema)
  {
    // Lists columns of changelog-created tables, leaving out views and recycle-bin tables, then
    // subtracts columns recorded by ADD COLUMN entries, so what remains are columns added outside
    // the changelog; bind one or two owners.
    StringBuilder addedColsQurey = new StringBuilder();
    addedColsQurey.append("select owner,table_name,column_name from all_Tab_columns");
    addedColsQurey.append(" where (owner = ? " + (aIsSplitSchema ? "or owner=?)" : ")") + " and table_name not in (select view_name from all_views) and");
    
    //Only tables having both PZINSKEY and PXOBJCLASS columns are considered.
    addedColsQurey.append(" table_name in");
    addedColsQurey.append(" (select table_name from  all_tab_columns where column_name in ('PZINSKEY','PXOBJCLASS') group by table_name having count(*) > 1) and");

    // Only tables that the changelog records as created are considered here.
    addedColsQurey.append(" table_name in (select distinct upper(pyTableName) from " + aSchemaName + ".pr_changelog where pyLatest='1' and pyOperation='CREATE TABLE')");
    addedColsQurey.append(" and table_name not like 'BIN$%'");
    addedColsQurey.append(" minus");
    addedColsQurey.append(" select upper(pySchemaName),upper(pyTableName),upper(pyColumnName) from " + aSchemaName + ".pr_changelog where "+
      "  pyLatest='1' and pyOperation='ADD COLUMN'");
    return addedColsQurey.toString();
  }

  @Override
  public String getQueryForCustomerDroppedColumns(String aDBName,String aPegaDataDBName,String aSchemaName, boolean aIsSplitSchema)
  {
    StringBuilder dropColQry = new StringBuilder();
    // The inner query takes the latest ADD COLUMN entries on tables that exist in the given owners
    // and subtracts columns present in the dictionary; joining back to pr_changelog returns the
    // full rows for columns recorded as added but no longer present. The owner placeholders come
    // first in the text.
    dropColQry.append("select p.pyDatabaseName,p.pySchemaName,p.pyTableName,p.pyColumnName from "+aSchemaName+".pr_changelog p,"
        + "(select upper(pyTableName) as TABLE_NAME,upper(pyColumnName) as COLUMN_NAME,upper(pySchemaName) from "+aSchemaName+".pr_changelog "
        + "where   pyLatest='1' and pyOperation='ADD COLUMN' and upper(pyTableName) in (select distinct table_name from all_tables where (owner =? " + (aIsSplitSchema ? "or owner=?)" : ")") + ")");
    // The inlined, escaped database names restrict the changelog rows to the two given databases.
    dropColQry.append(" and (pyDatabaseName='"+escapeLiteral(aDBName)+"'" + "or pyDatabaseName='"+escapeLiteral(aPegaDataDBName)+"')");
    dropColQry.append(" minus select table_name,column_name,owner from all_Tab_columns ) d where p.pyTableName=d.TABLE_NAME and p.pyColumnName=d.COLUMN_NAME");
    return dropColQry.toString();

  }

  @Override
  public String getAllIndexesQuery(boolean aIsSplitSchema)
  {
    // Returns index columns in one or two owners, leaving out indexes named after primary-key or
    // unique constraints and tables in the recycle bin.
    StringBuilder sb = new StringBuilder();
    sb.append("select  index_name as \"INDEX_NAME\",index_owner as \"TABLE_SCHEMA\",table_name as \"TABLE_NAME\",column_name as \"COLUMN_NAME\" from all_ind_columns "
      + "where (index_owner= ? " + (aIsSplitSchema ? "or index_owner=?)" : ")") );

    sb.append("  and index_name not in (select constraint_name from all_constraints where constraint_type ='P' or constraint_type='U')");
    sb.append("  and table_name not like 'BIN$%'");
    return sb.toString();
  }

  @Override
  public String getQueryForShippedDroppedTables(String aRulesSchema, boolean aIsSplitSchema)
  {
    // The inner query collects the latest shipped CREATE TABLE entries as upper-cased schema and
    // table pairs and subtracts tables that exist for the given owners; the join back to
    // pr_changelog returns database, schema and table of each shipped table that is now missing.
    StringBuilder dropTblQry = new StringBuilder(new StringBuilder()
        .append("select p.pyDatabaseName,p.pySchemaName,p.pyTableName from ")
        .append(aRulesSchema)
        .append(".pr_changelog p, ")
        .append("(select upper(pySchemaName) as SCHEMA_NAME,upper(pyTableName) as TABLE_NAME from ")
        .append(aRulesSchema)
        .append(".pr_changelog")
        .append(" where pyLatest='1'")
        .append(" and pyChangeSource='")
        .append("PRPC-Shipped")
        .append("'")
        .toString());
    
    dropTblQry.append(" and pyOperation='"+ChangeLogConstants.operationType.CREATE_TABLE.toString() + "'");
    dropTblQry.append(" minus select owner,table_name from all_tables where owner=?");
    // The second owner placeholder is added only for a split schema, so the caller binds one or
    // two values.
    if(aIsSplitSchema)
    {
      dropTblQry.append(" or owner=?");
    }
    dropTblQry.append(") d where p.pySchemaName=d.SCHEMA_NAME and p.pyTableName=d.TABLE_NAME");
    return dropTblQry.toString();

  }
  @Override
  public String getQueryForShippedDroppedColumns(String aRulesSchema, boolean isSplitSchema)
  {
    // Works like getQueryForShippedDroppedTables at column level: the latest shipped ADD COLUMN
    // entries on existing tables, minus dictionary columns of the given owners, joined back for
    // the full changelog rows.
    StringBuilder dropColQry=new StringBuilder(new StringBuilder()
        .append("select p.pyDatabaseName,p.pySchemaName,p.pyTableName,p.pyColumnName from ")
        .append(aRulesSchema)
        .append(".pr_changelog p,")
        .append("(select upper(pySchemaName) as SCHEMA_NAME ,upper(pyTableName) as TABLE_NAME,upper(pyColumnName) as COLUMN_NAME from ")
        .append(aRulesSchema)
        .append(".pr_changelog")
        .append(" where pyLatest='1'")
        .append(" and pyChangeSource='")
        .append("PRPC-Shipped")
        .append("'")
        .toString()
        );
    dropColQry.append(" and pyOperation='" + ChangeLogConstants.operationType.ADD_COLUMN.toString() + "'");
    dropColQry.append(" and upper(pyTableName) in (select table_name from all_Tables )");
    dropColQry.append(" minus select owner,table_name,column_name from all_Tab_columns where owner=?");
    if(isSplitSchema)
    {
      dropColQry.append(" or owner=?");
    }
    dropColQry.append(") d where p.pySchemaName=d.SCHEMA_NAME and p.pyTableName=d.TABLE_NAME and p.pyColumnName=d.COLUMN_NAME");

    return dropColQry.toString();
  }

  @Override
  public String getShippedIndexesQuery(String aRulesSchema, boolean isSplitSchema)
  {
    // Lists index columns in one or two owners on tables the changelog marks as shipped, skipping
    // indexes named after primary-key or unique constraints.
    StringBuilder sb = new StringBuilder();
    sb.append("select  index_name as \"INDEX_NAME\",table_name as \"TABLE_NAME\",column_name as \"COLUMN_NAME\" from all_ind_columns");
    sb.append("  where (index_owner=?");
    if (isSplitSchema)
    {
      sb.append(" or index_owner=?");
    }
    sb.append(") and index_name not in (select constraint_name from all_constraints where constraint_type ='P' or constraint_type='U')");
    sb.append(new StringBuilder()
        .append("  and table_name in (select distinct upper(pyTableName) from ")
        .append(aRulesSchema)
        .append(".pr_changelog where pyChangeSource='")
        .append("PRPC-Shipped")
        .append("')")
        .toString());
    return sb.toString();
  }

  /**
   * pzRuleSetVersionMajor, pzRuleSetVersionMinor, pzRuleSetVersionPatch columns are to be updated with values based on
   * the pyRuleSetVersion column when table is cloned
   *
   * @return the list of update queries assicoatd with the tables whose values from pyRuleSetversion been cloned from source db
   */
  @Override
  public Map<String, Set<String>> getUpdateQueriesForClonedTables()
  {
    // Returns two SET ... WHERE fragments with no UPDATE keyword or table name, stored together
    // under the key Rule-.
    Map<String, Set<String>> updateQueriesMap = new HashMap<>();
    Set<String> updateQueries = new HashSet<>();
    StringBuilder sb = StringBuilderFactory.acquire(256);
    // Splits an eight-character version into three two-digit parts at positions 1, 4 and 7;
    // TRANSLATE turns each digit into ~, so a pair equals ~~ only when both characters are digits.
    // Example: 01-02-03 sets 01, 02 and 03.
    sb.append("SET pzRuleSetVersionMajor = SUBSTR(PYRULESETVERSION,1,2), pzRuleSetVersionMinor = SUBSTR(PYRULESETVERSION,4,2),");
    sb.append(" pzRuleSetVersionPatch = SUBSTR(PYRULESETVERSION,7,2) WHERE LENGTH(TRIM(PYRULESETVERSION)) = 8 ");
    sb.append("AND (TRANSLATE(SUBSTR(PYRULESETVERSION,1,2),'0123456789','~~~~~~~~~~') = '~~'");
    sb.append(" AND TRANSLATE(SUBSTR(PYRULESETVERSION,4,2),'0123456789','~~~~~~~~~~') = '~~' AND ");
    sb.append("TRANSLATE(SUBSTR(PYRULESETVERSION,7,2),'0123456789','~~~~~~~~~~') = '~~')");

    updateQueries.add(StringBuilderFactory.exchangeForString(sb));

    // This WHERE is the complement of the first one, so each row matches exactly one fragment and
    // the HashSet's unspecified order does not change the result.
    sb = StringBuilderFactory.acquire(256);
    //set to -1 both for null and improper version
    sb.append("SET pzRuleSetVersionMajor = -1, pzRuleSetVersionMinor = -1, pzRuleSetVersionPatch = -1 WHERE ");
    sb.append("PYRULESETVERSION IS NULL OR LENGTH(TRIM(PYRULESETVERSION)) != 8 OR ");
    sb.append("(LENGTH(TRIM(PYRULESETVERSION)) = 8 AND  (TRANSLATE(SUBSTR(PYRULESETVERSION,1,2),'0123456789','~~~~~~~~~~')");
    sb.append(" != '~~' OR TRANSLATE(SUBSTR(PYRULESETVERSION,4,2),'0123456789','~~~~~~~~~~') != '~~' OR");
    sb.append(" TRANSLATE(SUBSTR(PYRULESETVERSION,7,2),'0123456789','~~~~~~~~~~') != '~~'))");

    updateQueries.add(StringBuilderFactory.exchangeForString(sb));
    updateQueriesMap.put("Rule-",updateQueries);
    return updateQueriesMap;
  }

  /**
   * Returns the SQL string made out of a prepared statement used for the detection of all triggers on different platforms
   * @return the statement ready to query for concatenated for the string
   *
   */
  @Override
  public String getQueryForAllTriggers()
  {
    // user_triggers covers only the connected user's schema, unlike the all_* views used elsewhere
    // in this class.
    return "select table_name as \"TABLE_NAME\",trigger_name  as \"TRIGGER_NAME\" from user_Triggers";
  }

  /**
   * Gets the next unique id by calling the sppc_data_uniqueid procedure through aDB with prefix,
   * organization and suffix, plus the tenant id when it is not blank, and returns the value of the
   * single output parameter.
   */
  @Override
  public String getDataUniqueID (DatabaseImpl aDB, DatabaseConnectionImpl aConn, String aPrefix, String aPyOrganization, String aSuffix, String aTenantID) throws SQLException, BadClassDefinitionException, ConfigurationException, DatabaseException
  {
    String aResult = "";
    boolean isTenantIDPresent = !StringUtils.isBlank(aTenantID);

    // Only Postgres currently supports this.
    if (aDB.getCustomUniqueIdProcedure() != null && !aDB.getCustomUniqueIdProcedure().isEmpty())
    {
      oLog.warn("Custom stored procedure specified on non-Postgres platform. Ignoring");
    }

    String storedProc = "sppc_data_uniqueid";
    String className = "Data-UniqueID";
    List inparams = new ArrayList();
    List outparams = new ArrayList();
    inparams.add(aPrefix);
    inparams.add(aPyOrganization);
    inparams.add(aSuffix);
    // This one entry declares the single output parameter, whose value comes back as the first
    // element of the results.
    outparams.add("");

    if (isTenantIDPresent)
    {
      // The tenant id goes last, so the procedure receives four inputs in multi-tenant calls and
      // three otherwise.
      inparams.add(aTenantID);
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Starting getDataUniqueID(\"" + aPyOrganization +
        "\", \"" + aPrefix + "\", \"" + aSuffix + "\", \"" + aTenantID + "\")");
    }

    /*Call stored Procedure*/
    ArrayList<String> spResults = (ArrayList<String>)aDB.callStoredProc(storedProc,className,inparams,outparams,true);
    aResult = spResults.get(0);

    oLog.info("Get Data Unique ID Called: " + aResult);
    return aResult;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getQueryForTablesWithColumn()
  {
    // Two values are bound, the column name and then the owner; both are compared exactly, so they
    // are expected in upper case as the dictionary holds unquoted names.
    String query = "SELECT atc.table_name FROM all_tab_columns atc "
      + "INNER JOIN all_tables alt "
      + "ON ( atc.column_name = ? AND atc.table_name = alt.table_name AND atc.owner = ? AND atc.owner = alt.owner ) ";
    return query;
  }

  /**
   * Builds the update statement for the recents table. The record to update is one of the following:
   *  The last inserted record with that key.
   *  The next record to overwrite (and not a resident).
   *  The oldest resident record.
   * In all cases, that is where we want to insert.
   * 
   */
  @Override
  public String getRecentsUpdateQuery(String tableName, boolean aIsMT) throws ConfigurationException, DatabaseException
  {
    // Placeholders are bound in text order; without multi-tenancy there are 15: the six SET
    // values, key and operator, operator for each of three fallback lookups, operator for the rank
    // filter, key and operator for the existing row, and operator for the outer WHERE. With aIsMT
    // a tenant id follows each of the seven operator filters, 22 in all.
    StringBuilder sb = StringBuilderFactory.acquire(2 * 1024);

    sb.append("UPDATE ");
    sb.append(tableName);
    sb.append(" SET pyContentType = ?, pyClassName = ?, pzPVStream = ?, pxUpdateDateTime = ?,");
    sb.append("pyRecordKey = ?, pyLabel =? where pzRecordNumber = (");
    // Target choice: when the operator has no row with this key, take the lowest record number
    // among its rows with no update time, or else its row with the oldest update time; otherwise
    // reuse the row that already holds the key.
    sb.append("SELECT CASE WHEN(SELECT COUNT(*) FROM ");
    sb.append(tableName);
    sb.append(" WHERE pyRecordKey = ? AND pxUpdateOpName = ?");
    if (aIsMT) {
      sb.append(" and pzTenantId = ?");
    }
    sb.append(") = 0 THEN CASE WHEN (SELECT COUNT(*) FROM ").append(tableName);
    sb.append(" WHERE pxUpdateDateTime IS NULL AND pxUpdateOpName = ?");
    if (aIsMT) {
      sb.append(" and pzTenantId = ?");
    }
    sb.append(") > 0 THEN (SELECT MIN(pzRecordNumber) FROM ").append(tableName);
    sb.append(" WHERE pxUpdateDateTime IS NULL AND pxUpdateOpName =?");
    if (aIsMT) {
      sb.append(" and pzTenantId = ?");
    }
    // ROW_NUMBER ordered by record number picks one row among those that share the oldest
    // timestamp.
    sb.append(") ELSE (SELECT \"pc0\".\"L1\" FROM (SELECT pzRecordNumber AS \"L1\", ROW_NUMBER() OVER(ORDER BY pzRecordNumber) AS \"pzRank\" from ");
    sb.append(tableName);
    sb.append(" WHERE pxUpdateDateTime = (SELECT MIN(pxUpdateDateTime) FROM ");
    sb.append(tableName);
    sb.append(" WHERE pxUpdateOpName = ?");
    if (aIsMT) {
      sb.append(" and pzTenantId = ?");
    }
    sb.append(") AND pxUpdateOpName = ?");
    if (aIsMT) {
      sb.append(" and pzTenantId = ?");
    }
    sb.append(") \"pc0\" WHERE \"pc0\".\"pzRank\" = 1) END ");
    sb.append(" ELSE (SELECT pzRecordNumber FROM ").append(tableName);
    sb.append(" WHERE pyRecordKey = ? AND pxUpdateOpName = ?");
    if (aIsMT) {
      sb.append(" and pzTenantId = ?");
    }

    // The outer filter limits the update to rows of the same operator, and of the same tenant when
    // aIsMT is set.
    sb.append(") END FROM DUAL) AND pxUpdateOpName = ?");
    if (aIsMT) {
      sb.append(" and pzTenantId = ?");
    }

    return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * Returns at once when custom info is disabled for the configuration; otherwise it pushes the
   * retrieved properties into the session through CustomPropertiesExecutorOracle and records that
   * they were applied, which clearCustomProperties checks later.
   */
  @Override
  public void applyCustomProperties(DatabaseConnection aConnection, DatabaseConfiguration aConfiguration, IPRThread aThread) throws DatabaseException
  {
    if (!CustomPropertiesHelper.isCustomInfoToDBConnectionEnabled(aConfiguration))
      return;
    Map<String, String> retrieveCustomProperties = CustomPropertiesHelper.retrieveCustomProperties(aConfiguration, aThread);
    // An empty property map leaves the connection's status as it was, so a later clear has nothing
    // recorded by this call.
    if (retrieveCustomProperties.size() > 0)
    {
      DatabaseConnectionImpl currrentConnection = (DatabaseConnectionImpl)aConnection;
      logDebugMessage("Started updating Custom Properties in Session ");
      // Keys and values are passed as two arrays taken from the same map's keySet and values
      // views, position by position.
      String []  keyArray = retrieveCustomProperties.keySet().toArray(new String [retrieveCustomProperties.size()]);
      String [] valuesArray = retrieveCustomProperties.values().toArray(new String [retrieveCustomProperties.size()]);
      new CustomPropertiesExecutorOracle().applyCustomProperties(currrentConnection, keyArray, valuesArray,mDBInfo);
      // Stores the configuration name so that clearCustomProperties can look up the same database
      // information.
      currrentConnection.setCustomPropertiesStatusInfo(new CustomPropertiesStatusInfo(aConfiguration.getName(), true));
      logDebugMessage("Finished updating Custom Properties in Session ");
    }
  }

  @Override
  public void clearCustomProperties(DataStoreConnection aConnection, String customInfoDataPage) throws DatabaseException
  {
    // Does nothing unless the connection carries a status marked as applied; after clearing, the
    // status is set to null, so calling it again changes nothing.
    DatabaseConnectionImpl currrentConnection = (DatabaseConnectionImpl)aConnection;
    CustomPropertiesStatusInfo customPropertiesStatusInfo = currrentConnection.getCustomPropertiesStatusInfo();
    if (customPropertiesStatusInfo != null && customPropertiesStatusInfo.isCustomPropertiesApplied())
    {
      // The database comes from the connection's thread when one is attached; otherwise null is
      // passed to the lookup.
      EngineDatabase aDB = currrentConnection.getThread() != null ? (EngineDatabase)currrentConnection.getThread().getDatabase() : null;
      DatabaseInformationImpl databaseInformationImpl = DatabaseInformationMapImpl.getDBInfoMap().get(customPropertiesStatusInfo.getDbName(), null, aDB);
      new CustomPropertiesExecutorOracle().clearCustomProperties(currrentConnection, new String [0], new String [0], databaseInformationImpl);
      currrentConnection.setCustomPropertiesStatusInfo(null);
      if(oLog.isDebugEnabled())
      {
        logDebugMessage("Cleared Custom Properties from Session ");
      }
    }
  }

  /**
   * Builds the size and scale suffix of a column definition: NUMBER size 18 scale 9 gives (18,9);
   * a scale of 0 or empty is dropped, giving (18); VARCHAR2 size 50 on a Unicode database gives
   * (50 CHAR).
   */
  @Override
  protected String getSizeScaleString(String aColumnSize, String aColumnScale, String aColumnType) throws SQLException
  {
    // return empty string for NUMBER columns with size 0 and scale -127 (precision and scale not set)
    if(("0".equals(aColumnSize))&&("-127".equals(aColumnScale))&&("NUMBER".equalsIgnoreCase(aColumnType)))
    {
      return "";
    }
    String scaleval = (!Strings.isNullOrEmpty(aColumnScale) && !"0".equals(aColumnScale)) ? ("," + aColumnScale) : "";
    // Only these character types get the length-semantics suffix, and the type names are compared
    // ignoring case.
    if (aColumnType.equalsIgnoreCase("VARCHAR") || aColumnType.equalsIgnoreCase("VARCHAR2") || aColumnType.equalsIgnoreCase("NVARCHAR")
        || aColumnType.equalsIgnoreCase("NVARCHAR2") || aColumnType.equalsIgnoreCase("CHAR"))
    {
      return "(" + aColumnSize + scaleval + getDataType()+ ")";
    }
    return "(" + aColumnSize + scaleval + ")";
  }
  
  

  private static void logDebugMessage(String message)
  {
    if(oLog.isDebugEnabled())
    {
      oLog.debug(message);
    }
  }
  
  /**
   * Returns the table's columns, or only those matching columnName when one is given, and falls
   * back to a synonym of that name when the table yields none; a null columnName becomes %, which
   * the query builders treat as no column filter.
   */
  @Override
  public List<Column> getColumnList(DatabaseConnectionImpl connection,
      String aTableName, String aSchemaName, String aCatalogName, String dbName, String columnName) throws SQLException {

    if(columnName == null)
    {
      columnName = "%";
    }
    
    // Get the column list details from the table
    String tableColumnListQuery = buildSqlToGetColumnList(columnName);
    List<Column> tableColumnList = getColumnListFromQuery(connection, aTableName, aSchemaName, columnName, tableColumnListQuery);
    if(tableColumnList != null && !tableColumnList.isEmpty())
    {
      return tableColumnList;
    }
    
    logDebugMessage("No columns were found for table " + aTableName);
    //If there are no columns found against the table, try against the synonym if available.
    String tableColumnListQuerySynonym = buildSqlToGetColumnListFromSynonym(columnName);
    List<Column> tableColumnListForSynonym = getColumnListFromQuery(connection, aTableName, aSchemaName, columnName, tableColumnListQuerySynonym);
    if(tableColumnListForSynonym == null || tableColumnListForSynonym.isEmpty())
    {
      logDebugMessage("No columns were found for synonym for table " + aTableName);
    } 
    
    // The synonym result is returned as it is, empty when neither the table nor a synonym has
    // columns.
    return tableColumnListForSynonym;
  }

  /**
   * Runs the given column query between the optimizer-mode pre and post steps, binding table and
   * schema upper-cased, and the column pattern unchanged when it is not %.
   */
  private List<Column> getColumnListFromQuery(DatabaseConnectionImpl connection, String aTableName, String aSchemaName,
      String columnName, String tableColumnListQuery) throws SQLException
  {
    IPRThread thread = null;
    DatabasePreparedStatement statement = null;
    DatabaseResultSet results = null;
    
    try
    {
      executeOptimizationForOracle(connection, "pre", PerformanceQueriesOracle.OPTIMIZER_MODE_SWITCH);
      
      // The thread context is captured before the statement is prepared and put back in the
      // finally block, so the same context is in place afterwards whatever preparing or executing
      // did to ThreadContainer.
      thread = (IPRThread)ThreadContainer.get();
      
      statement = connection.prepareStatement(tableColumnListQuery, null, "select", null);
      int index = 1;
      statement.setString(index++, aTableName.toUpperCase());
      statement.setString(index++, aSchemaName.toUpperCase());
      // This placeholder exists only when a pattern was given, matching the LIKE clause the query
      // builders add under the same condition.
      if(!columnName.equals("%"))
      {
        statement.setString(index++, columnName);
      }
      // Execute the query
      results = (DatabaseResultSet) statement.executeQuery();
    }
    catch (SQLException e)
    {
      // A failed query is logged and leaves results null, which getColumnsFromRS turns into an
      // empty list.
      oLog.error("Error in getting column names", e);
    }
    finally
    {
      if (thread != null)
      {
        ThreadContainer.put(thread);
      }
      thread = null;
    }
    
    List<Column> tableColumnList = null;
    try 
    {
      // getColumnsFromRS closes the result set itself; the statement is closed in the finally
      // below.
      tableColumnList = getColumnsFromRS(results, aSchemaName + "." + aTableName);
    }
    finally
    {
      if (statement != null)
      {
        // close the resultSet and statement
        statement.close();
      }
      // The post step runs in finally, so it follows the pre step even when reading the rows
      // fails.
      executeOptimizationForOracle(connection, "post", PerformanceQueriesOracle.OPTIMIZER_MODE_SWITCH);
    }
    
    return tableColumnList;
  }

  /**
   * Only the text true, in any letter case, enables the optimizations; a missing setting defaults
   * to false.
   */
  private static boolean allowOracleOptimization()
  {
    return Boolean.parseBoolean(PREngineProvider.getExec().getSettings().getSetting("database/oracle/allowOptimization", "false"));
  }
  
  /**
   * Builds a new PerformanceProcessor for the query type on every call and runs preprocessing for
   * step pre or postprocessing for step post; any other step string does nothing, and when
   * optimizations are disabled each call logs at info level instead.
   */
  private void executeOptimizationForOracle(DatabaseConnectionImpl aCon, String step, PerformanceQueriesOracle queryType)
  {
    if(allowOracleOptimization())
    {
      PerformanceQueries pQueries = PerformanceQueriesOracle.valueOf(queryType.toString());
      List<PerformanceQueries> pQueriesList = new LinkedList<>();
      pQueriesList.add(pQueries);
      PerformanceProcessor proc = new PerformanceProcessor (aCon, pQueriesList);
      
      if("pre".equals(step))
      {
        proc.preprocessing();
      }
      
      if("post".equals(step))
      {
        proc.postprocessing();
      }
    }
    else
    {
      oLog.info("Oracle optimizations disabled via prconfig: database/oracle/allowOptimization. " +
          "Remove this setting or change to false to enable optimizations.");
    }
  }
  /**
   * Builds the column query over all_tab_columns with table and owner placeholders, plus a LIKE
   * placeholder only when aColumnPattern is not %; the select list follows the column order of
   * JDBC DatabaseMetaData.getColumns, which getColumnsFromRS reads by position.
   */
  private String buildSqlToGetColumnList(String aColumnPattern)
  {
    String firstPart = "SELECT NULL  AS table_cat, "
                       + "t.owner  AS table_schem, "
                       + "t.table_name AS table_name, ";

    String commonSelectClause = builCommonSelectClauseForColumnListQuery();

    StringBuilder sb = new StringBuilder();
    sb.append("FROM ");
    sb.append("all_tab_columns t ");
    sb.append("WHERE ");
    sb.append("t.table_name = ? AND t.owner = ? ");
    if(!aColumnPattern.equals("%"))
    {
      sb.append(" AND t.column_name like ? ");
    }
    // ORDER BY uses the select aliases, returning columns in table order.
    sb.append(" ORDER BY table_schem, table_name, ordinal_position ");

    String sql = firstPart +
                 commonSelectClause.toString() +
                 sb.toString();
    return sql;
  }


  /**
   * Supplies select-list positions 4 to 18 for both column queries; changing their order or count
   * shifts the positions getColumnsFromRS reads.
   */
  private String builCommonSelectClauseForColumnListQuery()
  {
    StringBuilder commonSelectClause = new StringBuilder();
    commonSelectClause.append("t.column_name AS column_name, ");
    // Maps Oracle type names to JDBC type codes, e.g. VARCHAR2 to 12 (Types.VARCHAR), NUMBER to 3
    // (Types.DECIMAL) and CLOB to 2005 (Types.CLOB); names not listed, timestamps of other
    // precisions included, become 1111 (Types.OTHER).
    commonSelectClause.append("decode (t.data_type, 'CHAR', 1, 'VARCHAR2', 12, 'NUMBER', 3, 'LONG', -1, 'DATE', 93, 'RAW', -3, 'LONG RAW', -4, "
                       + " 'BLOB', 2004, 'CLOB', 2005, 'BFILE', -13, 'FLOAT', 6, 'TIMESTAMP(6)', 93, 'TIMESTAMP(6) WITH TIME ZONE', -101, "
                       + " 'TIMESTAMP(6) WITH LOCAL TIME ZONE', -102, "
                       + " 'INTERVAL YEAR(2) TO MONTH', -103, "
                       + " 'INTERVAL DAY(2) TO SECOND(6)', -104, "
                       + "'BINARY_FLOAT', 100, 'BINARY_DOUBLE', 101, 1111) " 
                       + " AS data_type, ");
    commonSelectClause.append("t.data_type    AS type_name, ");
    // Size is the numeric precision when there is one; without it, character types report their
    // character length and other types their byte length, so VARCHAR2(50 CHAR) reports 50 and
    // NUMBER(18,9) reports 18.
    commonSelectClause.append("decode (t.data_precision, NULL, decode (t.data_type, 'CHAR', t.char_length, 'VARCHAR', t.char_length, 'VARCHAR2', t.char_length, 'NVARCHAR2', t.char_length, t.data_length), t.data_precision)       AS column_size,  ");
    commonSelectClause.append("0  AS buffer_length, ");
    commonSelectClause.append("t.data_scale AS decimal_digits, ");
    commonSelectClause.append("10  AS num_prec_radix, ");
    // nullable is 0 for NOT NULL columns and 1 otherwise; getColumnsFromRS tests it against 1.
    commonSelectClause.append("decode (t.nullable, 'N', 0, 1) AS nullable, ");
    commonSelectClause.append("NULL AS remarks, ");
    commonSelectClause.append("t.data_default AS column_def, ");
    commonSelectClause.append("0 AS sql_data_type, ");
    commonSelectClause.append("0 AS sql_datetime_sub, ");
    commonSelectClause.append("t.data_length AS char_octet_length, ");
    commonSelectClause.append("t.column_id AS ordinal_position, ");
    commonSelectClause.append(" decode (t.nullable, 'N', 'NO', 'YES') AS is_nullable ");
    return commonSelectClause.toString();
  }
  
  /**
   * Uses the same select list, but names come from all_synonyms: the synonym's owner and name are
   * reported as schema and table, and the placeholders bind the synonym name and its owner.
   */
  private String buildSqlToGetColumnListFromSynonym(String aColumnPattern)
  {
    StringBuilder columnListQuery = new StringBuilder();
    columnListQuery.append("SELECT ");
    columnListQuery.append("NULL  AS table_cat, ");
    columnListQuery.append("s.owner  AS table_schem,  ");
    columnListQuery.append("s.synonym_name AS table_name, ");
    columnListQuery.append(builCommonSelectClauseForColumnListQuery());
    columnListQuery.append("FROM all_tab_columns t ");
    columnListQuery.append("INNER JOIN ");
    columnListQuery.append("all_synonyms s ");
    columnListQuery.append("ON (s.table_name = t.table_name AND s.table_owner = t.owner) ");
    columnListQuery.append("WHERE ");
    columnListQuery.append("s.synonym_name = ? AND s.owner = ? ");
    
    if(!aColumnPattern.equals("%"))
    {
      columnListQuery.append(" AND t.column_name like ? ");
    }
    columnListQuery.append(" ORDER BY table_schem, table_name, ordinal_position ");
    
    return columnListQuery.toString();
  }

  /**
   * Iterate on the resultset and get the column details
   * 
   * @param columnInfoResultSet Result set from which data has to be retrieved
   * @param tableName the table name
   * @return List<Column>
   * @throws SQLException if rs is closed
   */
  @Override  
  protected List<Column> getColumnsFromRS(DatabaseResultSet columnInfoResultSet, String tableName) throws SQLException
  {
    // -1 marks decimal digits as unknown for FLOAT columns and replaces the scale the dictionary
    // reports.
    int UNKNOWN_DECIMAL_DIGITS = -1;
    final List<Column> columns = new ArrayList<>();
    
    // the query may have failed, leaving no result set
    if (columnInfoResultSet == null)
    {
      // A failed query leaves no result set, and the caller receives an empty list.
      return columns;
    }

    try 
    {
      // The first next() is consumed here, hence the do-while below; returning from inside the try
      // still runs the finally, which closes the result set.
      if (!columnInfoResultSet.next()) 
      {
        return columns;
      }
      
      do 
      {
        // Positions follow the select list from builCommonSelectClauseForColumnListQuery: 4 name,
        // 6 type name, 7 size, 9 scale, 11 nullable, 12 remarks, 17 ordinal position.
        String columnName = columnInfoResultSet.getString(4);
        String dbTypeName = columnInfoResultSet.getString(6);
        String catalog = columnInfoResultSet.getString(1);
        String schema = columnInfoResultSet.getString(2);
        String table = columnInfoResultSet.getString(3);
        int dataType = columnInfoResultSet.getShort(5);
        int length=columnInfoResultSet.getInt(7);
        boolean nullable = columnInfoResultSet.getInt(11) == 1;
        String remarks = columnInfoResultSet.getString(12);
        int decimalDigits=columnInfoResultSet.getInt(9);
        // Types.FLOAT is 6, the code the decode gives to Oracle FLOAT.
        if (dataType == Types.FLOAT) 
        {
          decimalDigits = UNKNOWN_DECIMAL_DIGITS;
        }
        int pos = columnInfoResultSet.getInt(17);
      
        // The null and false arguments are fixed for every column, and position 13, the default
        // value, is not read.
        Column column = new Column(catalog, schema, table, columnName, null, pos, dataType, dbTypeName,
            false, remarks, length, decimalDigits, nullable);
        columns.add(column);
      }
      while (columnInfoResultSet.next());
    }
    catch(SQLException e)
    {
      // A failure part-way through is logged, and the columns read so far are still returned.
      oLog.error("Error in iterating the resultSet for getColumnsList.", e);
    }
    finally 
    {
      columnInfoResultSet.close();
    }
    
    return columns;
  }
  
  /**
   * Reads the server clock with a single-row SELECT from DUAL using the dialect's current
   * date-time expression; returns null when no row comes back, and SQL errors reach the caller
   * after both resources are closed.
   */
  @Override
  public Timestamp getCurrentDBTimestamp(DataStoreConnection aConnection) throws SQLException
  {
    String sql = "SELECT " + getCurrentDateTimeString() + " FROM DUAL";
    Timestamp currentTime = null;
    
    DatabasePreparedStatement stmt = aConnection.prepareStatement(sql, null, DatabasePreparedStatementImpl.sSQLSelect,null);
    DatabaseResultSetAPI rs = null;
    try 
    {
      stmt.execute();
      rs = stmt.getResultSet();
      if (rs.next())
      {
        currentTime = rs.getTimestamp(1);
      }
    } 
    finally
    {
      if (rs != null)
      {
        rs.close();
      }
      if (stmt != null)
      {
        stmt.close();
      }
    }
    return currentTime;
  }
}
