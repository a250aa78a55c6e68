/*
 * Supplies the PostgreSQL-specific behaviour of the SQL generator. It builds DDL and catalog query
 * strings: changelog-versus-catalog comparisons for tables, columns and indexes, plus foreign-key,
 * trigger and column lookups. It maps property types to column types, and runs a few statements
 * directly on a connection: purges, the schema lookup, unique-ID reservation and session settings
 * through set_config. Many methods only return SQL text whose ? placeholders the caller binds in
 * order, and a split-schema flag adds a second schema placeholder. Custom properties are written
 * to the session by one call and cleared by another, and the keys applied in between are kept on
 * the connection's status info.
 */
package com.lanritec.belvarex.data.internal.access.postgres;

import com.lanritec.belvarex.common.util.ColumnFormatter;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.CustomPropertiesHelper;
import com.lanritec.belvarex.data.internal.access.CustomPropertiesStatusInfo;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.IndexInfo;
import com.lanritec.belvarex.data.internal.access.NativeSQLListSpecification;
import com.lanritec.belvarex.data.internal.access.PerformanceQueries;
import com.lanritec.belvarex.data.internal.access.PerformanceQueriesPostgre;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ListSpecification;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Overrides only what differs on PostgreSQL; mDBInfo, oLog, createStatement, getDriverVersion and
 * similar helpers come from the parent generator.
 */
public class SQLGeneratorPostgres extends SQLGenerator
{
  /**
   * Registers this class's revision string with ModuleVersion when the class is initialised.
   */
  private static final String VERSION = ModuleVersion.register("$Id: SQLGeneratorPostgres.java 196725 2016-06-09 06:23:32Z jdoe $");

  /**
   * Signals that an attempt to build a index failed because one of the properties is an unsuppored type
   */
  public static final String TypeNotSupported = "Type Not Supported for property: ";
  /**
   * The third argument false makes set_config keep the value for the rest of the session rather
   * than only the current transaction; the two placeholders take the setting name and its value.
   */
  private static final String SELECT_SET_CONFIG="SELECT SET_CONFIG(?,?,false);";
  /**
   * Custom session settings need a dotted name, so every key is sent as this prefix, a dot and the
   * key, e.g. pxAppContext.userId.
   */
  private static final String PEGA_APP_CONTEXT= "pxAppContext";
	/**
	 * constructor
   *
	 * @param aDBInfo
	 */
	public SQLGeneratorPostgres(DatabaseInformationImpl aDBInfo)
	{
		super(aDBInfo);
	}

  public Savepoint setSavepoint (DatabaseConnectionImpl aConn) throws SQLException
  {
    // The savepoint name is SP_ followed by the millisecond clock value at the time of the call.
    return aConn.setSavepoint("SP_" + System.currentTimeMillis());
  }

  public void releaseSavepoint(DatabaseConnectionImpl aConn, Savepoint savePoint) throws SQLException {
    aConn.releaseSavepoint(savePoint);
  }
  
  /**
   * function to purge statistics table
   * 
   * @param aConn
   * @param aTable
   * @param aColumn
   * @param aDays
   * @throws SQLException
   */
  public void purgeTable (DatabaseConnectionImpl aConn, String aTable, String aColumn, String aDays) 
	throws SQLException 
  {
    String aSQL;

    // A retention filter is used only when both the day count and the column are non-empty; if
    // either is empty every row of the table is deleted. A null for either argument throws
    // NullPointerException here, before any SQL runs.
    if (!(aDays.equals("") || aColumn.equals("")) ) 
    {
      // Retention is measured from the newest value in the column, not the current clock. With
      // aDays "30", the newest timestamp is truncated to midnight of its day and 30 days are
      // subtracted; rows older than that point are deleted. formatDayCount turns " 1E1 " into "10"
      // and throws NumberFormatException for non-numeric input before the statement is built.
      aSQL = "DELETE FROM "+aTable+" WHERE " + aColumn + " < (select date_trunc('day', MAX(" + aColumn + ")) - interval '" + formatDayCount(aDays) + " days' FROM " + aTable +") ";
    } 
    else 
    {
      aSQL = "DELETE FROM "+aTable;
    }
    // The caller's auto-commit mode is captured so it can be put back in the finally block.
    boolean autoCommit = aConn.getAutoCommit();
    Statement stmt = null;
    try 
    {
      // Auto commit is switched off so the DELETE runs inside a transaction that is closed by the
      // explicit commit below.
      aConn.setAutoCommit(false);
      stmt = createStatement(aConn);
      stmt.execute(aSQL);
      aConn.commit();
      oLog.info("Purging of Old Report Usage Statistics Records done Successfully");
    } 
    finally 
    {
      // Auto commit is restored only if it was on before; a caller that already had it off keeps
      // it off. If execute throws, nothing here commits or rolls back, and the exception
      // propagates after the statement is closed.
      if(autoCommit)
      {
        aConn.setAutoCommit(autoCommit);
      }
      if(stmt !=null)
      {
        stmt.close();
      }
    }
  }

  /**
   * Version gate on the server version: 9.0 gives false, 9.1 and every later 9.x give true, and
   * any major version above 9 gives true.
   */
  public boolean useMerge()
  {
    if (mDBInfo.getProductMajorVersion() > 9)
    {
      return true;
    }
    else if ((mDBInfo.getProductMajorVersion() == 9) && (mDBInfo.getProductMinorVersion() >= 1))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public boolean supportsNativeMerge()
  {
    // Requires 9.5 or later: 9.4 gives false, 9.5 gives true, and any major above 9 gives true
    // whatever its minor number.
    return ((mDBInfo.getProductMajorVersion() == 9) && (mDBInfo.getProductMinorVersion() >= 5)
            || (mDBInfo.getProductMajorVersion() > 9));
  }

  /**
   * function to purge statistics table and/or clean up obsolete checkpoint
   * records from the table given the class of the table and a retention time
   * expressed in number of days.
   * 
   * @param aConn
   * @param aClassName
   * @param aColumn
   * @param aDays
   * @throws SQLException
   * @throws BadClassDefinitionException 
   * @throws ConfigurationException 
   * @throws DatabaseException 
   */
  public void purgeTableContainingClass (DatabaseConnectionImpl aConn, String aClassName, String aColumn, String aDays)
   throws SQLException, BadClassDefinitionException, ConfigurationException, DatabaseException
  {
    // The table is resolved from the class name through the class map, using the database of the
    // connection's thread, and is used fully qualified in both the DELETE and its subquery.
    final DatabaseImpl db = (DatabaseImpl) aConn.getThread().getDatabase();
    final String tableName =  DataProviderBridge.get().getClassMap().getTableName(aClassName, db).
    getFullyQualifiedTableName();
    String aSQL;
    // Same rule as in purgeTable: both the day count and the column must be non-empty for the age
    // filter, otherwise the whole table is emptied.
    if (!(aDays.equals("") || aColumn.equals("")) ) 
    {
      aSQL = "DELETE FROM "+ tableName +" WHERE " + aColumn + " < (select date_trunc('day', MAX(" + aColumn + ")) - interval '" + formatDayCount(aDays) + " days' FROM " + tableName +") ";
    } 
    else 
    {
      aSQL = "DELETE FROM "+tableName;
    }
    // Auto commit handling matches purgeTable: it is turned off for the delete and restored only
    // if it was on.
    boolean autoCommit = aConn.getAutoCommit();
    Statement stmt = null;
    try 
    {
      aConn.setAutoCommit(false);
      stmt = createStatement(aConn);
      stmt.execute(aSQL);
      aConn.commit();
      oLog.info("Purging of Old Report Usage Statistics Records done Successfully");
    } 
    finally 
    {
      if(autoCommit)
      {
        aConn.setAutoCommit(autoCommit);
      }
      if(stmt !=null)
      {
        stmt.close();
      }
    }
  }

  /**
   * Function to return the schema name of the current connection to the database
   * @param aConnection - current connection to database
   * @return schemaName
   * @exception - SQLException
   */
  public String getSchemaName(DatabaseConnectionImpl aConnection) throws SQLException {
      Statement createStatement = null;
      String schemaName = null;
      // current_schema() returns the first existing schema on the session's search_path, or null
      // if none exists, in which case this method returns null.
      String schemaSQL = "select current_schema()";
      ResultSet rs=null;
      try {
          createStatement = createStatement(aConnection);
          rs = createStatement.executeQuery(schemaSQL);
          if(rs!=null)
          {
              if(rs.next()){
                  schemaName = rs.getString(1);
                  // Surrounding whitespace is trimmed so the name can be compared with configured
                  // schema names.
                  if(schemaName != null)
                      schemaName = schemaName.trim();
              }
          }
      }
      finally {
          // Close failures are swallowed so they cannot hide the schema name already read or an
          // exception thrown by the query.
          if (rs != null) {
              try {
                  rs.close();
              } catch (SQLException e) {
              } finally {
                  rs = null;
              }
          }
          if (createStatement != null) {
              try {
                  createStatement.close();
              } catch (SQLException e) {
              } finally {
                  createStatement = null;
              }
          }
      }
      return schemaName;
  }
	/**
	 * Gets the SQL used to add additional columns to an index.
	 *
	 * @param aTableName -
	 *           the table name
	 * @param aClassName the class name
	 * @param aTableInfo
	 * @param aProperties
	 * @param aDatabase
	 * @return the sql used to alter the index
	 * @throws DatabaseException
	 */
	@Override
  public String getAddColumnSQL(String aTableName, String aClassName, TableInformation aTableInfo, List aProperties, Database aDatabase) throws DatabaseException
	{
		// Builds one statement adding all listed properties, for example "alter table T add col1
		// type1 add col2 type2"; each column's name comes from ColumnFormatter and its type from
		// getColumnTypeForPRPC.
		StringBuilder currentSQL = StringBuilderFactory.acquire(64);

		currentSQL.append("alter table ");
		Iterator propertyIter = aProperties.iterator();
    currentSQL.append(aTableName);
		String property = null;
		try
		{
			while (propertyIter.hasNext())
			{
				property = (String) propertyIter.next();
				boolean propertyExistsInDb = false;
				// A property matches an existing column when the names are equal ignoring case.
				// Any match rejects the whole request with BadInputException code 30, so no
				// partial statement is produced.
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

				ImmutablePropertyInfo propertyInfo = getImmutablePropertyInfo(property, aClassName, aDatabase);
				currentSQL.append(" add ").append(ColumnFormatter.getFormattedColumn(property, aClassName, aTableInfo.getIdentifierCase(), aDatabase)).append(" ").append(getColumnTypeForPRPC(propertyInfo, aClassName, property, (DatabaseImpl) aDatabase)).append(" ");
			}
		}
		catch (DatabaseException ex)
		{
			//release currentSQL before
			StringBuilderFactory.release(currentSQL);
			throw ex;
		}
    String SQL = StringBuilderFactory.exchangeForString(currentSQL);
    // Cuts the last two characters and appends one space. When the type text ends in a comma,
    // these are the comma and space left after the last column, as in "add a VARCHAR(32), "
    // becoming "add a VARCHAR(32) ".
    SQL = StringUtils.concat(0, SQL.substring(0, SQL.length()-2), " ");
    return SQL;
	}

	/**
	 * function to add the additional Columns needed for the table creation
	 * @return
	 */
	@Override
  public String addDefaultColumns()
  {
    // Every definition, the last one included, ends with a comma, so the returned text always ends
    // in a comma. pzInsKey is the only column declared NOT NULL.
    String sql = "";
    sql = StringUtils.concat(0, sql, "pxCommitDateTime TIMESTAMP NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateDateTime TIMESTAMP NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateOpName VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateOperator VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateSystemID VARCHAR (32) NULL,");
    sql = StringUtils.concat(0, sql, "pxIndexCount DECIMAL (18) NULL,");
    sql = StringUtils.concat(0, sql, "pxIndexPurpose VARCHAR (32) NULL,");
    sql = StringUtils.concat(0, sql, "pxInsIndexedClass VARCHAR (96) NULL,");
    sql = StringUtils.concat(0, sql, "pxInsIndexedKey VARCHAR (255) NULL,");
    sql = StringUtils.concat(0, sql, "pxInsName VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxObjClass VARCHAR (96) NULL,");
    sql = StringUtils.concat(0, sql, "pxPrivilegeClass VARCHAR (64) NULL,");
    sql = StringUtils.concat(0, sql, "pxPrivilegeName VARCHAR (256) NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateDateTime TIMESTAMP NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateOpName VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateOperator VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxUpdateSystemID VARCHAR (32) NULL,");
    sql = StringUtils.concat(0, sql, "pyLabel VARCHAR (64) NULL,");
    sql = StringUtils.concat(0, sql, "pzInsKey VARCHAR (255) NOT NULL,");
    return sql;
  }

	/**
	 * Gets the Column type for BIX .
	 *
	 * @param aPropertyType -
	 * 				          Integer, Text, Currency, etc.
	 * @param aProperty
	 * @param aPrecision
	 * @return the column type based on the property type or index type
	 * @throws DatabaseException
	 */
	@Override
  public String getColumnTypeForBIX(String aPropertyType, String aPrecision, String aProperty)
		throws DatabaseException
	{
		// A null type is rejected with BadInputException code 30 before the precision default is
		// applied.
		if (aPropertyType == null)
		{
			throw new BadInputException(30, StringUtils.concat(0, "No type information avaliable for property: ",
				aProperty));
		}
		// if the precision is null or empty string default to 32. If field type is Integer, default to 18
		aPrecision = ((aPrecision != null) && !aPrecision.isEmpty()) ? aPrecision : (aPropertyType.equals("Integer")) ? "18" : "32";
				// Parsed precision, used only by the Decimal and Double branches.
				int precision_num;
				if (aPropertyType.equals("Text"))
				{
			// Each returned type starts with a space and ends with a comma, ready to be appended
			// after a column name inside a column list.
			return " VARCHAR(" + aPrecision + "),";
		}
		else if (aPropertyType.equals("Integer"))
		{
			return " DECIMAL(" + aPrecision + "),";
		}
		else if (aPropertyType.equals("Decimal"))
		{
			// The scale is fixed at 9, so a precision below 9 is raised by 9 to keep its digits
			// left of the decimal point. For example "5" becomes DECIMAL(14,9), "12" stays
			// DECIMAL(12,9), and a missing precision defaults to "32", giving DECIMAL(32,9).
			precision_num = StringUtils.parseInt(10, aPrecision, 0, aPrecision.length());
			if (precision_num < 9)
			{
				aPrecision = Integer.toString(precision_num + 9);
			}
			return " DECIMAL(" + aPrecision + ",9),";
		}
		else if (aPropertyType.equals("Double"))
		{
			// Same precision adjustment as the Decimal branch: "3" becomes DECIMAL(12,9).
			precision_num = StringUtils.parseInt(10, aPrecision, 0, aPrecision.length());
			if (precision_num < 9)
			{
				aPrecision = Integer.toString(precision_num + 9);
			}
			return " DECIMAL(" + aPrecision + ",9),";
		}
		else if (aPropertyType.equals("DateTime"))
		{
			return " TIMESTAMP,";
		}
		else if (aPropertyType.equals("Date"))
		{
			// Date values are stored as eight-character text rather than a date column.
			return " VARCHAR(8),";
		}
		else if (aPropertyType.equals("TimeOfDay"))
		{
			return " TIMESTAMP,";
		}
		else if (aPropertyType.equals("TrueFalse"))
		{
			return " SMALLINT,";
		}
		else if (aPropertyType.equals("Password"))
		{
			return " VARCHAR(70),";
		}
		else if (aPropertyType.equals("Identifier"))
		{
		    return " VARCHAR(" + aPrecision + "),";
        }
		else if (aPropertyType.equals("LongText"))
		{
      return " TEXT,";
		}

	    // Every type name not matched above, including a different capitalisation of a listed
	    // name, ends here with BadInputException code 30.
	    throw new BadInputException(30, StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
  }

	/**
	 * Gets the column type for a property
	 *
	 * @param aPropInfo - the property information
	 * @param aProperty - the property name
	 * @param aSize -
	 * 					the size of the property
	 * @return the column type based on the property info
	 * @throws DatabaseException
	 */
	@Override
  public String getColumnTypeOverride(ImmutablePropertyInfo aPropInfo, String aProperty, int aSize) throws DatabaseException
	{
		// Maps the single-character type code from the property info to a column type, using aSize
		// as the length or precision wherever one appears.
		char propertyType = 's'; // default type
		if (aPropInfo != null)
		{
			propertyType = aPropInfo.getType();
			// Codes are matched by exact character, so upper and lower case are different codes
			// ('s' and 'S', 'i' and 'I' map differently).
			switch (propertyType)
			{
				case 's':
				case 'i':
        case ' ':
        {
          return " VARCHAR(" + aSize + "),";
				}
				case 'H':
				{
					return " VARCHAR(" + aSize + "),";
				}
        case 'P':
        {
          return " VARCHAR(" + aSize + "),";
        }
        case 'T':
        {
          return " VARCHAR(" + aSize + "),";
        }
        case 'N':
        {
          return " DECIMAL(" + aSize + "),";
        }
        case 'R':
        {
          // Precision comes straight from aSize with scale 9 and is not raised as in
          // getColumnTypeForBIX; aSize 18 gives " DECIMAL(18, 9),".
          return " DECIMAL(" + aSize + ", 9),";
        }
        case 'E':
        {
          return " DECIMAL(" + aSize + ", 9),";
        }
        case 'D':
        {
          return " VARCHAR(8),";
        }
        case 'B':
        {
          return " VARCHAR(5),";
        }
				case 'M':
				{
					return " TIMESTAMP,";
				}
				case 'C':
				{
					return " VARCHAR(6),";
				}
        case 'S':
        {
          return " VARCHAR(5),";
				}
        case 'I':
        {
          return " VARCHAR(" + aSize + "),";
        }
				default:
					// Codes outside the listed set fail with BadInputException code 30, naming the
					// property.
					throw new BadInputException(30, StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
			}
		}
		else
		{
			// A missing property info is always an error, so the 's' default above is never
			// returned.
			throw new BadInputException(30, StringUtils.concat(0, "No type information avaliable for property: ",
				aProperty));
	    }
	}

	/**
	 * Needs two bound values, schema name then table name. Each is bound once into a CTE and read
	 * twice through subqueries.
	 */
	public String getQueryForForeignKeyDependencies()
  {
    String sql;
    // The first half returns the tables referenced by foreign keys declared on the given table.
    // The second half returns the tables whose foreign keys reference it. Both halves are reported
    // in the primary_key_ns and primary_key_table columns, and UNION removes duplicate rows.
    StringBuilder querySQL = new StringBuilder("WITH table_schema AS (SELECT ?::text AS val), ");
    querySQL.append("table_name AS (SELECT ?::text AS val) ");
    querySQL.append("SELECT n1.nspname AS primary_key_ns, c1.relname AS primary_key_table ");
    querySQL.append("FROM pg_catalog.pg_constraint c ");
    // JOIN ONLY keeps inheritance children out of the catalog joins.
    querySQL.append("JOIN ONLY pg_catalog.pg_class c1 ON c1.oid = c.confrelid ");
    querySQL.append("JOIN ONLY pg_catalog.pg_class c2 ON c2.oid = c.conrelid ");
    querySQL.append("JOIN ONLY pg_catalog.pg_namespace n1 ON n1.oid = c1.relnamespace ");
    querySQL.append("JOIN ONLY pg_catalog.pg_namespace n2 ON n2.oid = c2.relnamespace ");
    querySQL.append("WHERE c1.relkind = 'r' ");
    querySQL.append("AND c.contype = 'f' ");
    querySQL.append("AND n2.nspname = (SELECT val FROM table_schema) ");
    querySQL.append("AND c2.relname = (SELECT val FROM table_name) ");
    querySQL.append("UNION ");
    querySQL.append("SELECT n2.nspname AS primary_key_ns, c2.relname AS primary_key_table ");
    querySQL.append("FROM pg_catalog.pg_constraint c ");
    querySQL.append("JOIN ONLY pg_catalog.pg_class c1 ON c1.oid = c.confrelid ");
    querySQL.append("JOIN ONLY pg_catalog.pg_class c2 ON c2.oid = c.conrelid ");
    querySQL.append("JOIN ONLY pg_catalog.pg_namespace n1 ON n1.oid = c1.relnamespace ");
    querySQL.append("JOIN ONLY pg_catalog.pg_namespace n2 ON n2.oid = c2.relnamespace ");
    querySQL.append("WHERE c1.relkind = 'r' ");
    querySQL.append("AND c.contype = 'f' ");
    querySQL.append("AND n1.nspname = (SELECT val FROM table_schema) ");
    querySQL.append("AND c1.relname = (SELECT val FROM table_name)");
    sql  = querySQL.toString();

    return sql;
  }

	/**
	 * function to set the timeout for long running queries.
   * For PostgreSql the timeout is set only if the drivers are
   * 9.2 or higher.
	 * @param aStmt
	 * @param aQueryTimeoutSeconds
	 */
    @Override
	protected void setQueryTimeout(DatabasePreparedStatementImpl aStmt, int aQueryTimeoutSeconds) throws SQLException
    {
        // A zero or negative timeout leaves the statement unchanged.
        if (aQueryTimeoutSeconds > 0)
        {
            // Reads the major and minor driver version from text such as "PostgreSQL 9.4.1212":
            // group 2 is "9" and group 3 is "4", so the timeout is set. "9.1" is skipped, while
            // "42.2.5" passes because 42 is above 9. A version string that does not match the
            // pattern leaves the timeout unset without an error. DOTALL lets the trailing parts
            // span line breaks.
            Pattern p = Pattern.compile("(PostgreSQL\\s)?(\\d+)\\.(\\d+).*?(\\sJDBC.*?)?" ,  Pattern.DOTALL);
            Matcher m = p.matcher(getDriverVersion(aStmt));
            if (m.matches() && (Integer.parseInt(m.group(2)) > 9 ||
                                (Integer.parseInt(m.group(2)) == 9 && Integer.parseInt(m.group(3)) >= 2)))
            {
            super.setQueryTimeout(aStmt, aQueryTimeoutSeconds);
        }
    }
    }

    /**
     * Binds one schema name, or two when aIsSplitSchema is set. aSchemaName is written into the
     * SQL as the schema holding pr_changelog. A table is reported when no latest CREATE TABLE
     * changelog row exists for it.
     */
    public String getQueryForCustomerAddedTables(String aSchemaName,  boolean  aIsSplitSchema)
    {
        StringBuilder sb=  new StringBuilder();
        sb.append("select TABLE_SCHEMA,table_name from INFORMATION_SCHEMA.TABLES" +
                " schemaTables where (TABLE_SCHEMA=? "+ (aIsSplitSchema ? "or TABLE_SCHEMA=?)"  : ")")  +
                " and TABLE_TYPE='BASE TABLE' ");
          //Only Pega tables: those having both pzinskey and pxobjclass columns
        sb.append(" and table_name in (select table_name from INFORMATION_SCHEMA.COLUMNS where " +
                "COLUMN_NAME in ('pzinskey','pxobjclass') group by TABLE_NAME having COUNT(*) > 1 )");
         // The changelog stores upper-case table names, so the catalog name is upper-cased before
         // comparing, while schema names are compared as they are.
         sb.append(" and not exists");
         sb.append(" (SELECT pySchemaName,pyTableName FROM "+ aSchemaName +".pr_changelog WHERE pyLatest='1' and");
         sb.append(" pyOperation='CREATE TABLE' and pyTableName = upper(schemaTables.TABLE_NAME) and pySchemaName= schemaTables.TABLE_SCHEMA)");
        return sb.toString();
    }

    /**
     * Lists the latest CREATE TABLE changelog rows, for the fixed database name or
     * aPegaDataDbName, whose table no longer exists in the bound schema or schemas. Those
     * placeholders sit inside the NOT EXISTS subquery.
     */
    public String getQueryForCustomerDroppedTables(String aDbName, String aPegaDataDbName, String aSchemaName,  boolean aIsSplitSchema)
    {

        StringBuilder sb=  new StringBuilder();
        sb.append( "SELECT pyDatabaseName,pySchemaName,pytablename FROM "+ aSchemaName +".pr_changelog prc WHERE pyLatest='1' and pyOperation='CREATE TABLE' "+
                 "and (pyDatabaseName='BelvaRex' or pyDatabaseName='"+aPegaDataDbName+"')");
        sb.append(" and not exists");
        // The catalog holds folded lower-case names, so the changelog name is lower-cased for the
        // match.
        sb.append(" (select table_name from INFORMATION_SCHEMA.TABLES where (TABLE_SCHEMA=? "+ (aIsSplitSchema ?
                "or TABLE_SCHEMA=?)" : ")")+" and TABLE_NAME = lower(prc.pyTableName)");
        sb.append(" and TABLE_SCHEMA = prc.pyschemaname)");
        return sb.toString();
    }

   public String getQueryForCustomerAddedColumns(String aSchemaName,  boolean aIsSplitSchema)
   {
      // Catalog columns of marker tables EXCEPT the lower-cased latest ADD COLUMN changelog rows
      // leaves the columns that exist in the database but were never recorded. The schema
      // placeholders come first, from the CTEs.
      return getColumnsCommonTableExpressions(aIsSplitSchema) +

         " select nspname, relname, attname from columns " +
         "except " +
         "select \tpySchemaName, " +
         "\tlower(pyTableName), " +
         "\tlower(pyColumnName) " +
         getFromAndWhereForColumnsInChangelog(aSchemaName);
    }

    /**
     * aDbName does not appear in the generated SQL; aPegaDataDbName is embedded as a literal
     * twice.
     */
    public String getQueryForCustomerDroppedColumns(String aDbName, String aPegaDataDbName, String aSchemaName,  boolean aIsSplitSchema)
    {
       // The order is reversed compared with the added-columns query: changelog rows for the two
       // database names, minus catalog columns, leave the recorded columns that no longer exist.
       return getColumnsCommonTableExpressions(aIsSplitSchema) +

          ", columns_with_dbs as " +
          "(select d.dbname, c.nspname, c.relname, c.attname from columns c,  " +
          "  (values('BelvaRex'),('"+ aPegaDataDbName + "')) as d (dbname))" +

          "select pyDatabaseName,pySchemaName,lower(pyTableName),lower(pyColumnName) " +
          getFromAndWhereForColumnsInChangelog(aSchemaName) +

          " AND (pyDatabaseName='BelvaRex' or pyDatabaseName='"+ aPegaDataDbName + "')  "+

          // except gives us rows in 'select' above that are not found in 'select' below, which are columns dropped
          // from (RULES or DATA) > drop column statements in pr_changelog rows
          "except " +

          "select dbname, nspname, relname, attname from columns_with_dbs";
     }


    private String getColumnsCommonTableExpressions(boolean isSplitSchema)
    {
       // The schema placeholders are the first ones in every query built from these CTEs, so
       // callers bind the schema names before anything else.
       String schemaNameInserts = (isSplitSchema ? "?,?" : "?");
       // Schemas lead to ordinary tables (relkind 'r'), then to tables having both pxobjclass and
       // pzinskey (a count above 1 means both names are present), then to their user columns,
       // since attnum > 0 excludes system columns. The text ends with a space so a select or a
       // further CTE can follow.
       return 	"with\t" +
          "schemas as (select nspname, oid from pg_namespace where nspname in ("+schemaNameInserts+")), " +
          "\ttables as (select s.nspname, c.relname, c.oid from pg_class c join schemas s on c.relnamespace=s.oid where c.relkind='r' ), " +
          "\tfiltered_tables as (select t.nspname, t.relname, a.attrelid from pg_attribute a join tables t on a.attrelid=t.oid  " +
          "where a.attname in ('pxobjclass','pzinskey') group by t.nspname, t.relname, a.attrelid having count(*) > 1), " +
          "\tcolumns as (select f.nspname, f.relname, a.attname from pg_attribute a join filtered_tables f on a.attrelid=f.attrelid where attnum > 0) ";
    }

    private String getFromAndWhereForColumnsInChangelog(String schemaName)
    {
       // Selects only latest ADD COLUMN rows of the schema-column log class from the changelog in
       // the given schema.
       return "from " + schemaName + ".pr_changelog where " +
          "\tpyLatest='1' and " +
          "\tpyOperation='ADD COLUMN' and " +
          "\tpxObjClass='Log-System-Schema-Column'";
    }

    public String getAllIndexesQuery(boolean aIsSplitSchema)
    {
    StringBuilder sb=  new StringBuilder();
        // get list of existing indexes
        sb.append("select n.nspname as \"TABLE_SCHEMA\",t.relname as \"TABLE_NAME\",i.relname as \"INDEX_NAME\",a.attname as \"COLUMN_NAME\"");
        sb.append(" from pg_class t,pg_class i,pg_index ix,pg_attribute a,pg_namespace n");
        sb.append(" where t.oid = ix.indrelid and i.oid = ix.indexrelid and a.attrelid = t.oid and n.oid=i.relnamespace and a.attnum = ANY(ix.indkey)");
        sb.append(" and t.relkind = 'r' and ix.indisprimary='f' and ix.indisunique='f'");
        // The schema filter uses the index's namespace; one or two schema placeholders follow the
        // split-schema flag.
        sb.append(" and (n.nspname=? " + (aIsSplitSchema ? "or n.nspname=?)" : ")"));
        return sb.toString();
    }

    @Override
    public DatabaseResultSet getTableNamesFromMeta(DatabaseDatabaseMetaData aMetaData, String aCatalog, String aSchema, String aTable, int aEndIdx)
            throws SQLException {
      // Unquoted identifiers are folded to lower case in PostgreSQL, so the first aEndIdx
      // characters are lower-cased and % is appended. "PR_OTHER" with 4 gives "pr_o%", where the
      // underscore is also a single-character pattern wildcard.
      return  aMetaData.getTables(aCatalog, aSchema, aTable.substring(0, aEndIdx).toLowerCase()+"%", new String[]{"TABLE"});
    }

    /**
     * @param aDB {@link DatabaseImpl}
     * @param aConn {@link DatabaseConnectionImpl}
     * @param aPrefix
     * @param aPyOrganization
     * @param aSuffix
     * @param aTenantID
     * @return
     * @throws SQLException
     * @throws ConfigurationException
     * @throws DatabaseException
     */
    @Override
    public String getDataUniqueID(DatabaseImpl aDB, DatabaseConnectionImpl aConn, String aPrefix, String aPyOrganization, String aSuffix, String aTenantID) throws SQLException, ConfigurationException, DatabaseException
    {
        String pyLastReservedID = null;
    	// A configured custom procedure takes over completely; the upsert path below is used only
    	// when none is set or it is empty.
    	if (aDB.getCustomUniqueIdProcedure() != null && !aDB.getCustomUniqueIdProcedure().isEmpty())
    	{
    		String storedProc = aDB.getCustomUniqueIdProcedure();
        	return getDataUniqueIDUsingStoredProc(storedProc,aConn,aPrefix,aPyOrganization,aSuffix,aTenantID);
    	}
    	else
    	{
    	    try
    	    {
    	        // The upsert runs inside an explicit transaction so the counter update and any
    	        // insert commit or roll back together.
    	        DatabaseImpl.setAutoCommitOffAndStartTransaction(aConn);
    	        if (oLog.isDebugEnabled())
    	        {
    	            oLog.debug("Starting getDataUniqueID(" + '\"' + aPyOrganization + "\", " + '\"' + aPrefix + "\", " + '\"' + aSuffix + "\", " + '\"' + aTenantID + "\")");
    	        }
    	        try
    	        {
    	            pyLastReservedID = upsertReservedID(aConn, aPrefix, aPyOrganization, aSuffix, aTenantID);
    	        }
    	        catch (SQLException SQLEx)
    	        {
    	            // Two sessions can both find no row and both try the insert; the loser gets a
    	            // duplicate key. It rolls back and retries once, and by then the row exists so
    	            // the update path applies. A second failure is passed on.
    	            if (isDuplicateKeyException(SQLEx) == true)
    	            {
    	                oLog.infoForced("getDataUniqueID retry on DuplicateKeyException");
    	                aConn.rollback();
    					pyLastReservedID = upsertReservedID(aConn, aPrefix, aPyOrganization, aSuffix, aTenantID);
    	            }
    	            else
    	            {
    	                throw SQLEx;
    	            }
    	        }
    	        // The reserved number is wrapped with prefix and suffix: prefix "W-", number "42"
    	        // and suffix "" give "W-42".
    	        pyLastReservedID = aPrefix + pyLastReservedID + aSuffix;
    	    }
    	    catch (SQLException sqlEx)
    	    {
    	        // Any SQL failure rolls the transaction back and restores auto commit before
    	        // rethrowing.
    	        DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(false, aConn);
    	        if(oLog.isDebugEnabled()){
    	            sqlEx.printStackTrace();
    	        }
    	        throw sqlEx;
    	    }
    	    // Commit only after the full ID is built, so the counter increment becomes visible to
    	    // others only on success.
    	    DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(true, aConn);
    		oLog.info("Get Data Unique ID Called: " + pyLastReservedID);
    	}
    	return pyLastReservedID;
    }

    public String getDataUniqueIDUsingStoredProc(String storedProc, DatabaseConnectionImpl aConn, String aPrefix, String aPyOrganization, String aSuffix, String aTenantID) throws SQLException, ConfigurationException, DatabaseException
    {
    	String aResult = "";
        // A blank tenant id, including null, leaves the procedure call without the fifth argument.
        boolean isTenantIDPresent = !StringUtils.isBlank(aTenantID);
                final String classSchema = DataProviderBridge.get().getClass("Data-UniqueID").getTable().getSchemaNameForTable(false);
                // Produces "{ ? = call schema.proc(?, ?, ?)}", or "(?, ?, ?,?)" with a tenant. The
                // schema is the one holding the unique-ID class's table.
                String uniqueIDQuery = "{ ? = call "+classSchema+"."+storedProc+"(?, ?, ?";
                if(isTenantIDPresent){
                    uniqueIDQuery = StringUtils.concat(0, uniqueIDQuery, ",?");
                }
                uniqueIDQuery = StringUtils.concat(0, uniqueIDQuery, ")}");

                if (oLog.isDebugEnabled()) {
                    oLog.debug("Starting getDataUniqueID(" + '\"' + aPyOrganization + "\", " + '\"' + aPrefix + "\", " + '\"' + aSuffix + "\", " + '\"' + aTenantID + "\")");
                }
                DatabaseImpl.setAutoCommitOffAndStartTransaction(aConn);
                try
                {
                    DatabaseCallableStatement cs = null;
                    try {
                        cs = aConn.prepareCall(uniqueIDQuery, null, "pc_data_uniqueid");
                        // Parameter 1 is the VARCHAR result. Parameters 2 to 4 are prefix,
                        // organisation and suffix, and 5 is the tenant id when present.
                        cs.registerOutParameter(1, Types.VARCHAR);
                        cs.setString(2, aPrefix);
                        cs.setString(3, aPyOrganization);
                        cs.setString(4, aSuffix);
                        if (isTenantIDPresent) {
                            cs.setString(5, aTenantID);
                        }
                        cs.execute();
                        // The procedure's value is returned as it comes back; unlike the upsert
                        // path, no prefix or suffix is added here.
                        aResult = cs.getString(1);
                    }
                    catch (SQLException sqlEx)
                    {
                        oLog.error("Unable to execute " + uniqueIDQuery + "  " + sqlEx.getSQLState() +
                        ":" + sqlEx.getErrorCode(),sqlEx);
                        if(oLog.isDebugEnabled()){
                            sqlEx.printStackTrace();
                        }
                        // Rolls back and restores auto commit here; the outer catch then logs the
                        // same exception again before it reaches the caller.
                        DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(false, aConn);
                        throw sqlEx;
                    }
                    finally
                    {
                        if (cs != null) {
                            try {
                                cs.close();
                            } catch (SQLException e) {
                            }
                        }
                    }
                    // Reached only after the call succeeded and the statement was closed.
                    DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(true, aConn);
                    oLog.info("Get Data Unique ID Called: " + aResult);
                    return aResult;
                } catch (SQLException sqlEx)
                {
                    oLog.error("SQL Error occured while calling " + uniqueIDQuery + "  " + sqlEx.getSQLState() +
                    ":" + sqlEx.getErrorCode(),sqlEx);
                    if(oLog.isDebugEnabled()){
                        sqlEx.printStackTrace();
                    }
                    throw sqlEx;
                }
            }
    private String upsertReservedID(DatabaseConnectionImpl aConn, String aPrefix, String aPyOrganization, String aSuffix, String aTenantID) throws DatabaseException, SQLException {
    	// Starts at "1": this is both the value written by a first insert and the value returned
    	// when the statement's result set is empty.
    	String lastReservedID = "1";

        final String className = "Data-UniqueID";
        final String classSchema = DataProviderBridge.get().getClass(className).getTable().getSchemaNameForTable(false);
        String pzInsName = null;
        if (aPyOrganization != null) {
            pzInsName = aPyOrganization;
        }
        // Instance names are organisation, "!" and prefix, upper-cased. Organisation "org1" with
        // prefix "W-" gives "ORG1!W-" and the key "DATA-UNIQUEID ORG1!W-".
        pzInsName = pzInsName + "!";
        if (aPrefix != null) {
            pzInsName = pzInsName + aPrefix;
        }
        pzInsName = pzInsName.toUpperCase();
        String pzInsKey = className.toUpperCase() + (" " + pzInsName);                      
        boolean isTenantIDPresent = !StringUtils.isBlank(aTenantID);
        String uniqueIDQuery = null;
        
        DatabasePreparedStatement ps = null;
        DatabaseResultSetAPI rs = null;
        try {
            // The upsert CTE increments the counter for the key and returns the new value. The
            // inserted CTE adds a row with value 1 only when the update touched nothing. The final
            // SELECT reads only from upsert, so a fresh insert yields no rows and "1" is returned.
            // Data-modifying CTEs run even when the main query does not read them.
            uniqueIDQuery = "WITH upsert AS (UPDATE " + classSchema + ".pc_data_uniqueid u SET pylastreservedid = pylastreservedid + 1 WHERE u.pzinskey = ? "; 
            if (isTenantIDPresent) {
                uniqueIDQuery += " AND u.pztenantid = ? ";
            }                  
            uniqueIDQuery += " RETURNING pyLastReservedID), inserted as( INSERT INTO " + classSchema + ".pc_data_uniqueid (pxInsName, pxObjClass, pyLastReservedID, pyOrganization, pyPrefix, pzInsKey";
            if (isTenantIDPresent) {
                uniqueIDQuery += ", pzTenantId";
            }                   
            uniqueIDQuery += ") SELECT ?, ?, ?, ?, ?, ? ";                 
            if (isTenantIDPresent) {
                uniqueIDQuery += ",? ";
            }                      
            uniqueIDQuery += "WHERE NOT EXISTS (SELECT null FROM upsert) RETURNING pyLastReservedID) SELECT * FROM upsert";

            ps = aConn.prepareStatement(uniqueIDQuery, ResultSet.TYPE_FORWARD_ONLY,
                                        ResultSet.CONCUR_READ_ONLY, Statement.RETURN_GENERATED_KEYS,
                                        className, "select", "pc_data_uniqueid");
            // Bind order is key, [tenant], instance name, class name, starting value,
            // organisation, prefix, key, [tenant]. That makes 8 values, or 10 with a tenant.
            int i = 1;
            ps.setString(i++, pzInsKey);
            if (isTenantIDPresent) {
                ps.setString(i++, aTenantID);
            }
            ps.setString(i++, pzInsName);
            ps.setString(i++, className);                       
            ((DatabasePreparedStatementImpl) ps).setInt(i++, Integer.parseInt(lastReservedID));
            ps.setString(i++, aPyOrganization);
            ps.setString(i++, aPrefix);
            ps.setString(i++, pzInsKey);
            if (isTenantIDPresent) {
                ps.setString(i++, aTenantID);
            }
            ps.execute();
            rs = ps.getResultSet();
            // When the row was just inserted, the result set is empty and the initial "1" stands.
            if (rs != null && rs.next()) {
                lastReservedID = rs.getString("pyLastReservedID");
            }

            return lastReservedID;
        } catch (SQLException sqlEx) {
            // Duplicate-key failures are not logged here because getDataUniqueID handles them with
            // a retry.
            if (isDuplicateKeyException(sqlEx) == false) {
                oLog.error("Unable to execute " + uniqueIDQuery + "  " + sqlEx.getSQLState() +
                           ":" + sqlEx.getErrorCode(), sqlEx);
            }
            throw sqlEx;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        }
    }


    /** Create Index query String.
    *
    * @param aTableName
    * @param aColumnName
    * @param aIndexName
    * @param aIndexType
    * @param aSchemaName
    * @param aDBName
    * @return sql
    * @exception DatabaseException
    */
   public String createIndexQuery(String aTableName, String aColumnName, String aIndexName, String aIndexType, String aSchemaName, String aDBName) throws DatabaseException
   {
        // Builds "CREATE [TYPE] INDEX name ON schema.TABLE (column)". Type "unique", name "IX1",
        // schema "s", table "pr_x" give "CREATE UNIQUE INDEX IX1 ON s.PR_X (...)". The table name
        // is upper-cased but unquoted, so PostgreSQL folds it back to lower case.
        final StringBuilder sql = StringBuilderFactory.acquire();
        try
        {
            // Each null part is replaced by an empty string; a null type leaves "CREATE  INDEX"
            // with two spaces.
            sql.append("CREATE ").append(aIndexType != null ? aIndexType.toUpperCase() : "");
            sql.append(" INDEX ").append(aIndexName != null ? aIndexName : "");
            sql.append(" ON ").append(aSchemaName != null ? aSchemaName + "." : "");
            sql.append(aTableName != null ? aTableName.toUpperCase() : "");
            // The column is formatted with lower-case identifier rules for the given database.
            sql.append(" (").append(aColumnName != null ? ColumnFormatter.getFormattedColumn(aColumnName, IDatabaseInformation.IdentifierCase.LOWER, aDBName) : "");
            sql.append(")");
        }
        catch(DatabaseException ex)
        {
        //release sql before
        StringBuilderFactory.release(sql);
        throw ex;
        }
        return StringBuilderFactory.exchangeForString(sql);
    }

  public String getQueryForShippedDroppedTables(String aRulesSchema, boolean isSplitSchema) {
        // The derived table d holds the upper-cased names of latest shipped CREATE TABLE changelog
        // entries, minus the names of tables found in the bound schema or schemas. Changelog rows
        // are then joined to d by name.
        StringBuilder dropTblQry = new StringBuilder(new StringBuilder().
                append("select p.pyDatabaseName,p.pySchemaName,p.pyTableName from ").append(aRulesSchema).
                append(".pr_changelog p" + ",(select upper(pyTableName) as TABLE_NAME from ").append(aRulesSchema).
                append(".pr_changelog where pyLatest='1' and pyChangeSource='").append("PRPC-Shipped").
                append("'").toString());
                dropTblQry.append(" and pyOperation='"+ChangeLogConstants.operationType.CREATE_TABLE.toString() + "'");
        dropTblQry.append(" EXCEPT select upper(table_name) from INFORMATION_SCHEMA.TABLES where table_schema=?");
        // With split schemas, a second schema placeholder is added to the EXCEPT branch.
        if(isSplitSchema)
            dropTblQry.append(" or table_schema=?");
        dropTblQry.append(") d where d.TABLE_NAME=upper(p.pyTableName)");
        return dropTblQry.toString();
    }

  public Map<String,Set<String>> getUpdateQueriesForClonedTables() {
        // Returns a new empty mutable map on every call.
        Map<String,Set<String>> clonedTableSrcQry=new HashMap<String, Set<String>>();
        return clonedTableSrcQry;
    }

    public String getQueryForAllTriggers(){
         // Binds one schema name; the view has one row per trigger and event, so a trigger firing
         // on several events appears several times.
         return "select event_object_table as \"TABLE_NAME\",trigger_name  as \"TRIGGER_NAME\" from INFORMATION_SCHEMA.TRIGGERS where trigger_schema=?";
     }

    public String getQueryForShippedDroppedColumns(String aSchemaName, boolean isSplitSchema) {
        // The derived table holds latest shipped ADD COLUMN entries on tables found in any schema
        // visible through INFORMATION_SCHEMA, minus columns found in the bound schema or schemas.
        // Changelog rows are then joined back by upper-cased table and column name.
        StringBuilder dropColQry = new StringBuilder(new StringBuilder().
                append("select p.pyDatabaseName,p.pySchemaName,p.pyTableName,p.pyColumnName from ").append(aSchemaName).
                append(".pr_changelog p,(select upper(pyTableName) as TABLE_NAME,upper(pyColumnName) as COLUMN_NAME from ").append(aSchemaName).
                append(".pr_changelog where pyLatest='1' and pyChangeSource='").append("PRPC-Shipped").
                append("'").toString());
                dropColQry.append(" and pyOperation='"+ChangeLogConstants.operationType.ADD_COLUMN.toString() + "'");
       dropColQry.append(" and upper(pyTableName) in (select upper(table_name) from INFORMATION_SCHEMA.TABLES )");
       dropColQry.append(" except  select upper(table_name),upper(column_name) from INFORMATION_SCHEMA.Columns where table_schema=?");
       if(isSplitSchema)
            dropColQry.append(" or table_schema=?");
        dropColQry.append(") d where d.TABLE_NAME=upper(p.pyTableName) and d.COLUMN_NAME=upper(p.pyColumnName)");
        return dropColQry.toString();
    }

    public String getShippedIndexesQuery(String aSchemaName, boolean isSplitSchema)
   {
    StringBuilder sb=  new StringBuilder();
        // get list of existing indexes
        sb.append("select upper(t.relname) as \"TABLE_NAME\",upper(i.relname) as \"INDEX_NAME\",upper(a.attname) as \"COLUMN_NAME\"");
        sb.append(" from pg_class t,pg_class i,pg_index ix,pg_attribute a");
        sb.append(" where t.oid = ix.indrelid and i.oid = ix.indexrelid and a.attrelid = t.oid and a.attnum = ANY(ix.indkey)");
        sb.append(" and t.relkind = 'r' and ix.indisprimary='f' and ix.indisunique='f'");
        sb.append(" and t.relname in (select table_name from INFORMATION_SCHEMA.TABLES where (table_Schema=?");
        if (isSplitSchema)
                sb.append(" or table_Schema=?");
        // The changelog names are lower-cased to match the folded catalog relname values.
        sb.append(new StringBuilder().append(") ) and t.relname in (select distinct lower(pyTableName) from ").append(aSchemaName).append(".pr_changelog where pyChangeSource='").append("PRPC-Shipped").append("')").toString());
        return sb.toString();
      }

      public String getQueryForTablesWithColumn()
      {
        // Binds the column name first, then the schema name. Both are exact matches, so folded
        // lower-case names are expected.
        return "SELECT c.relname from pg_attribute a,pg_class c,pg_namespace n where a.attname= ? and a.attrelid=c.oid and c.relnamespace=n.oid and n.nspname= ? and c.relkind='r' ";
      }

  public String getRecentsUpdateQuery(String tableName, boolean aIsMT)
          throws ConfigurationException, DatabaseException {

      // Chooses the one row to overwrite for an operator. If no row holds this record key, it
      // takes the lowest unused record number (null update time) or else the oldest-updated row.
      // Otherwise it takes the row already holding the key.
      StringBuilder sb = StringBuilderFactory.acquire(256);
      sb.append("UPDATE ");
      sb.append(tableName);
      sb.append(" SET pyContentType = ?, pyClassName = ?, pzPVStream = ?, pxUpdateDateTime = ?,");
      sb.append("pyRecordKey = ?, pyLabel =? where pzRecordNumber = (");
      sb.append("SELECT CASE WHEN(SELECT COUNT(*) FROM ");
      sb.append(tableName);
      sb.append(" WHERE pyRecordKey = ? AND pxUpdateOpName = ?");
      if (aIsMT) {
        sb.append(" and pzTenantId = ?");
      }
      sb.append(") = 0 THEN CASE WHEN (SELECT COUNT(*) FROM ").append(tableName);
      sb.append(" WHERE pxUpdateDateTime IS NULL AND pxUpdateOpName = ? ");
      if (aIsMT) {
        sb.append(" and pzTenantId = ?");
      }
      sb.append(") > 0 THEN (SELECT MIN(pzRecordNumber) FROM ").append(tableName);
      sb.append(" WHERE pxUpdateDateTime IS NULL AND pxUpdateOpName =? ");
      if (aIsMT) {
        sb.append("and pzTenantId = ?");
      }
      // Among rows sharing the oldest update time, ROW_NUMBER over record number picks the lowest
      // one as rank 1.
      sb.append(") ELSE (SELECT \"pc0\".\"L1\" FROM (SELECT pzRecordNumber AS \"L1\", ROW_NUMBER() OVER(ORDER BY pzRecordNumber) AS \"pzRank\" from ");

      sb.append(tableName);
      sb.append(" WHERE pxUpdateDateTime = (SELECT MIN(pxUpdateDateTime) FROM ");
      sb.append(tableName);

      sb.append(" WHERE pxUpdateOpName = ?");
      if (aIsMT) {
        sb.append(" and pzTenantId = ?");
      }
      sb.append(") AND pxUpdateOpName = ? ");

      if (aIsMT) {
        sb.append(" and pzTenantId = ?");
      }
      sb.append(") \"pc0\" WHERE \"pc0\".\"pzRank\" = 1) END ");
      sb.append(" ELSE (SELECT pzRecordNumber FROM ").append(tableName);
      sb.append(" WHERE pyRecordKey = ? AND pxUpdateOpName = ?");
      if (aIsMT) {
        sb.append(" and pzTenantId = ?");
      }
      // The outer filter limits the update to the operator's rows. Binds are the six SET values,
      // then key, operator and four more operators, then key and operator, then a final operator:
      // 15 values, or 22 when aIsMT adds a tenant id after each of the seven operator conditions.
      sb.append(") END) AND pxUpdateOpName = ?");
      if (aIsMT) {
        sb.append(" and pzTenantId = ?");
      }
      return StringBuilderFactory.exchangeForString(sb);
  }

  /**
   * Function to return PerformanceBenchmarkQueries of PostgreSQL.
   *
   * @param settings
   * @return
   */
  public PerformanceQueries generatePerformanceQueries(String settings) {
    // The settings string is used as a name looked up through valueOf on
    // PerformanceQueriesPostgre.
    PerformanceQueries queries = PerformanceQueriesPostgre.valueOf(settings);
    return queries;
  }

  protected List<IndexInfo> getIndexInfo(DatabaseConnectionImpl aCon, String aCatalogName, String aSchemaName, String aTableName) {
    List<IndexInfo> indexInfo = super.getIndexInfo(aCon, aCatalogName, aSchemaName, aTableName);
    List<IndexInfo> iiTypeCastingRemoved = new ArrayList<IndexInfo>();
    // Postgres reports an expression index on a cast column as "(col)::text" or a sized character
    // type. The cast is removed so the name compares with a plain column name; the cast operand must
    // have balanced parentheses (up to two levels deep), so each cast is matched on its own.
    Pattern pattern = java.util.regex.Pattern.compile("\\(((?:[^()]|\\((?:[^()]|\\([^()]*\\))*\\))*)\\)::((text)|(character varying\\(\\d+\\))|(varchar\\(\\d+\\))|(character\\(\\d+\\))|(char\\(\\d+\\)))");
    for (IndexInfo info : indexInfo) {
      IndexInfo newIndexInfo = info;
      // Entries without a matching cast are passed through unchanged. A matched name such as
      // "(pylabel)::character varying(64)" becomes "pylabel", and the expression flag is
      // recomputed from the stripped name.
      if (pattern.matcher(info.getColumnName()).find()) {
        String newColumnName = pattern.matcher(info.getColumnName()).replaceAll("$1");
        newIndexInfo = new IndexInfo(info.getIndexName(), newColumnName, info.getOrder(), info.getOrdinalPosition(), info.isUnique(), isExpressionBasedIndex(newColumnName)); 
      }
      iiTypeCastingRemoved.add(newIndexInfo);
    }
    return iiTypeCastingRemoved;
  }

  protected String getNewColumnName(String aColumnName, int aMaxColumnNameLength) {
    String newColumnName;
    // The length is measured in UTF8 bytes, so multibyte characters count as more than one against
    // the limit.
    int columnLengthInBytes = getLengthInBytes(aColumnName, "UTF8");
    // Two bytes are kept free for the "_1" suffix. With a limit of 30, a 3-byte name becomes
    // "abc_1". A 30-byte ASCII name stops at index 27, when the running size reaches 28, keeping
    // 27 characters and ending at 29 bytes with "_1".
    if (columnLengthInBytes > (aMaxColumnNameLength - 2)) {
      StringBuilder colName = StringBuilderFactory.acquire(30);
      int currentCharSize = 0;
      for (int index = 0; index < aColumnName.length(); index++) {
        currentCharSize += getLengthInBytes(String.valueOf(aColumnName.charAt(index)), "UTF8");
        if (currentCharSize >= (aMaxColumnNameLength - 2)) {
          break;
        }
        colName.append(aColumnName.charAt(index));
      }
      colName.append("_1");
      newColumnName = StringBuilderFactory.exchangeForString(colName);
    } else {
      newColumnName = aColumnName + "_1";
    }
    return newColumnName;
  }


  /**
   * Set the custom properties to postgres session
   * 
   * @param aConnection - DatabaseConnection
   * @param aConfiguration - DatabaseConfiguration
   * @param aThread - IPRThread
   * 
   */
  @Override
  public void applyCustomProperties(DatabaseConnection aConnection,DatabaseConfiguration aConfiguration,IPRThread aThread) throws DatabaseException {
    // Nothing is sent unless custom info for connections is enabled in the configuration.
    if(CustomPropertiesHelper.isCustomInfoToDBConnectionEnabled(aConfiguration)) {
      Map<String, String> retrieveCustomProperties = CustomPropertiesHelper.retrieveCustomProperties(aConfiguration, aThread);
      List<String> customPropKeys=new ArrayList<String>();
      if(retrieveCustomProperties.size()>0){
        List<Object> inserts = new LinkedList<Object>();
        DatabaseConnectionImpl currentCnnection=(DatabaseConnectionImpl)aConnection;
        if(oLog.isDebugEnabled()) {
          logDebugMessage("Started updating Custom Properties in Session ");
        }
        // Blank or null keys are skipped. Each remaining key runs one set_config call with the
        // name pxAppContext.key and the key's value, for example "pxAppContext.userId". The binds
        // list is cleared after each call because it must hold exactly those two values.
        for(String key:retrieveCustomProperties.keySet()){
          if(key!=null && key.trim().length()>0){
            customPropKeys.add(key);
            inserts.add(PEGA_APP_CONTEXT+"."+key);
            inserts.add(retrieveCustomProperties.get(key));
            CustomPropertiesHelper.executeUpdates(new DDLExecutionWrapper(SELECT_SET_CONFIG,0,inserts),currentCnnection);
            inserts.clear();
          }
        }
        // The applied keys are stored on the connection's status info so clearCustomProperties can
        // reset the same settings later.
        if(customPropKeys!=null){
          currentCnnection.getCustomPropertiesStatusInfo().setCustomPropKeys(customPropKeys);
        }
        if(oLog.isDebugEnabled()) {
          logDebugMessage("Started updating Custom Properties in Session ");
        }
      }
    }
  }

  /**
   * Set the cutom properties to null before the session get released to connection pool 
   * @param aConnection - DataStoreConnection
   * @param customInfoDataPage - String
   * @throws DatabaseException
   */
  @Override
  public void clearCustomProperties(DataStoreConnection aConnection,String customInfoDataPage)throws DatabaseException {
    DatabaseConnectionImpl currentConnection = (DatabaseConnectionImpl)aConnection;
    CustomPropertiesStatusInfo customPropertiesStatusInfo = currentConnection.getCustomPropertiesStatusInfo();
    // Runs only when the status info reports properties as applied, so a connection that never had
    // them set sends nothing.
    if(customPropertiesStatusInfo!=null && customPropertiesStatusInfo.isCustomPropertiesApplied()){      
      List<String> customPropKeys = customPropertiesStatusInfo.getCustomPropKeys();
      List<Object> inserts = new LinkedList<Object>();
      if(customPropKeys!=null){
        // Each stored non-blank key is sent to set_config again, this time with a null value bound
        // in place of the setting.
        for(String key:customPropKeys){
          if(key!=null && key.trim().length()>0){
            inserts.add(PEGA_APP_CONTEXT+"."+key);
            inserts.add(null);
            CustomPropertiesHelper.executeUpdates(new DDLExecutionWrapper(SELECT_SET_CONFIG,0,inserts),currentConnection);
            inserts.clear();
          }
        }
        if(oLog.isDebugEnabled()) {
          logDebugMessage("Started updating Custom Properties in Session ");
        }
      }
    }       
  }
  
  private static void logDebugMessage(String message) {
    oLog.debug(message);
  }

  private static String formatDayCount(String aDays) {
    // Normalises the day count for the interval literal: "30" stays "30", " 1E1 " becomes "10",
    // and non-numeric text throws NumberFormatException.
    return new BigDecimal(aDays.trim()).toPlainString();
  }

    @Override
  // Auto commit is disabled only when a fetch size is requested and auto commit is currently on
  public boolean isDisableAutoCommit(DataStoreConnection connection, ListSpecification aListSpec, int fetchSize) throws SQLException
  {
    // Native SQL specifications need only a positive fetch size. Basic specifications also need
    // isOptimizeForLargeResults. Any other specification type gives false.
    return ((aListSpec instanceof NativeSQLListSpecification && ((NativeSQLListSpecification) aListSpec).getFetchSize() > 0) ||
      (aListSpec instanceof BasicListSpecification && ((BasicListSpecification) aListSpec).getFetchSize() > 0 && ((BasicListSpecification) aListSpec).isOptimizeForLargeResults()))
       && connection.getAutoCommit();
  }

    @Override
    public boolean isTransactionRequiredForSetFetchSize() {
      // Always true, because the PostgreSQL JDBC driver applies a fetch size only when auto commit
      // is off, that is inside a transaction.
      return true;
    }
}
