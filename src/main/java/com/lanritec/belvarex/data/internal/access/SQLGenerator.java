package com.lanritec.belvarex.data.internal.access;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.util.ColumnFormatter;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.IsolationLevel;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ListSpecification;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.sysmgmt.ColumnChange;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.JTAException;
import com.lanritec.belvarex.pub.database.NotSupportedException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Base class for the database-specific SQL generators. This generic implementation supplies the default SQL
 * for schema manipulations; the database-specific subclasses override it where their platform differs.
 */
public class SQLGenerator
{
   private static final String VERSION =
      ModuleVersion.register("$Id: SQLGenerator.java 203783 2016-07-15 15:42:51Z JaneDoe $");
   protected static final LogHelper oLog = new LogHelper(SQLGenerator.class);

   static final int MAX_BYTES_FOR_IDENTIFIER = 30;
   protected static final int IDENTIFIER_HASH_LENGTH = 5;
   /**
    * The 6-character suffix is an underscore plus the 5 hash characters.
    */
   static final int IDENTIFIER_SUFFIX_LENGTH = IDENTIFIER_HASH_LENGTH + 1; /* 1 for the underscore separator */
   protected static final String CHARACTERSET = "UTF8";

   protected static final String sColumnPrecisionQualifier = "pyColumnPrecision";
   protected static final String sColumnScaleQualifier = "pyColumnScale";

   /**
    *   Indexes of the columns in the resultset
    *   of getColumns of databaseMetaData object
    */

   /**
    * The table catalog name
    */
   protected static final int COLUMN_CATALOG = 1;

   /**
    * The table schema name
    */
   protected static final int COLUMN_SCHEMA = 2;

   /**
    * The table name
    */
   protected static final int COLUMN_TABLE = 3;

   /**
    * The column name
    */
   protected static final int COLUMN_NAME = 4;

   /**
    * The SQL generated data type of the column
    */
   protected static final int COLUMN_DATA_TYPE = 5;

   /**
    * The SQL specific name of the data type of the column
    */
   protected static final int COLUMN_DB_TYPE_NAME = 6;

   /**
    * The maximum column size or number precision if it is a decimal
    */
   protected static final int COLUMN_SIZE = 7;
   
   /**
    * Field number of DECIMAL_DIGITS in result resultset 
    */

  protected static final int DECIMAL_DIGITS = 9;


   /**
    * Nullability of the column; 1 means the column is nullable.
    */
   protected static final int COLUMN_IS_NULLABLE = 11;

   /**
    * Optional comments about the column
    */
   protected static final int COLUMN_REMARKS = 12;

   /**
    * Specifies the ordinal position in the table/view
    */
   protected static final int COLUMN_POS = 17;

   private static final String UNSUPPORTED_EXCEPTION_MESSAGE = "Attempted to call SQLGenerator method in the " +
         "base SQLGenerator class - this method must be extended for all Database-specific classes!";

   private static final String SQL_STATE_UNIQUE_CONSTRAINT_ERROR = "23";

   /**
    * This is the TYPE column of DatabaseMetaData.getIndexInfo, which holds tableIndexStatistic for
    * statistics rows.
    */
   public static final int INDEX_INFO_TYPE_COLUMN = 7;

   /**
    * The number of items for Oracle IN clause should not exceed 1000
    */
   protected static final int ORACLE_MAX_IN_CLAUSE = 1000;
   /**
    * The type of the database this generator was created for.
    */
   private DatabaseInformationImpl.DBType mDBType = null;
   private final String mDBProductName;

   /* false when the database is of type GENERIC */
   private boolean mIsSupportedPlatform = true;

   /**
    * The flag is set in the constructor if it is Sybase.
    */
   private boolean mIsSybase = false;

   /**
    * The DB driver version, filled in by getDriverVersion()
    */
   private String mDriverVersion = null;

   protected final DatabaseInformationImpl mDBInfo;

   public SQLGenerator(DatabaseInformationImpl aDBInfo)
   {
      mDBType = aDBInfo.getDatabaseTypeAsEnum();
      mDBInfo = aDBInfo;
      mDBProductName = aDBInfo.getProductName();
      // Only GENERIC databases are checked for Sybase, by product name. A typed platform never
      // sets mIsSybase.
      if (mDBType == DatabaseInformationImpl.DBType.GENERIC)
      {
         mIsSupportedPlatform = false;
         if(oLog.isDebugEnabled())
         {
            oLog.debug("Database is of type GENERIC; product name is: " + mDBProductName);
         }
         if(mDBProductName != null && mDBProductName.toUpperCase().contains("ADAPTIVE SERVER ENTERPRISE")) // Sybase
         {
            mIsSybase = true;
         }
      }

   }

   /**
    * Sets the fetch size on the statement unless the database is Sybase.
    * @param aStmt  on which the fetchSize is going to be set on.
    * @param aSize  size of the fetch.
    * @throws SQLException
    */
   public void setFetchSize(DataStorePreparedStatement aStmt, int aSize) throws SQLException
   {
      // Sybase connections skip setting the fetch size.
      if(!mIsSybase)
      {
         aStmt.setFetchSize(aSize);
      }
   }

   /**
    *
    * @param aTableName  The table on which the columns are going to be added
    * @param aClassName  The class the aTableName maps to
    * @param aTableInfo TableInformation for the table in the DB
    * @param aProperties List of the properties to be added as columns to the given table
    * @param aDatabase
    * @return the alter table statement
    * @throws DatabaseException
    */
   public String getAddColumnSQL(String aTableName, String aClassName, TableInformation aTableInfo, List aProperties,
   Database aDatabase) throws DatabaseException
   {
      String currentSQL = "alter table ";
      Iterator propertyIter = aProperties.iterator();
      currentSQL = StringUtils.concat(0, currentSQL, aTableName, " add  ");
      String property = null;
      // propertyExistsInDb is never reset inside the loop, but a match always throws, so reaching
      // the next property means it was still false.
      boolean propertyExistsInDb = false;
      //check if the property already exists before adding it
      while (propertyIter.hasNext())
      {
         property = (String) propertyIter.next();
         Iterator columnListIter = aTableInfo.getColumnList().iterator();
         while(columnListIter.hasNext())
         {
            Column column = (Column) columnListIter.next();
            String columnName = column.getName();
            // Names are compared case-insensitively, so "pyLabel" matches an existing "PYLABEL"
            // column.
            if(columnName.compareToIgnoreCase(property) == 0)
            {
               propertyExistsInDb = true;
               break;
            }
         }
         if(propertyExistsInDb)
         {
            throw new BadInputException(30,"property already exists in index");
         }
         ImmutablePropertyInfo propertyInfo = getImmutablePropertyInfo(property, aClassName, aDatabase);
         currentSQL = StringUtils.concat(0, currentSQL,
                                         ColumnFormatter.getFormattedColumn(property, aClassName, aTableInfo.getIdentifierCase(), aDatabase),
                                         " ", getColumnTypeForPRPC(propertyInfo, aClassName, property, (DatabaseImpl)aDatabase), " ");
      }
      // Removes the trailing ", " left by the last column type (its comma plus the following
      // space), so the statement ends with a single space. An empty property list would instead
      // cut into the " add  " text.
      currentSQL = currentSQL.substring(0, currentSQL.length() - 2) + " ";
      return currentSQL;
   }

   /**
    * This method is just an empty method here (as it's default implementation). Subclasses of SQLGenerator which
    * deal with different db setup for this will override this method to change the db settings to include synonym
    * properties
    */
   public void setIncludeSynonymProp(DatabaseConnectionImpl dbConn)
   {
   }

   /**
    * This method is to get a string that represents the download precision and scale for a class property. This will
    * obtain the precision and scale from the class qualifiers.
    *
    * @param aClass The class containing the property in question
    * @param aPropertyName The property name for which the precision and/or scale is/are required
    * @param aType The pega type of the property
    * @param aIncludeScale A boolean indicating whether both precision and scale should be retrieved
    * @param aDB Optional DatabaseImpl object which allows the method to extract the dictionary object and access
    * qualifier information. If this is null, then this method will fall back to default percision and scale
    *
    * @return A String, using parenthesis to bracket first precision, then scale of the column if requested.
    */
   public String getPrecisionScaleStringForProperty(String aClass, String aPropertyName, int aType,
                                                    boolean aIncludeScale, DatabaseImpl aDB)
   {
      String precision = "";
      String scale = "";
      // Dictionary qualifiers are read only when both a database and a class are given. Otherwise
      // the type defaults are used.
      if((aDB != null) && (aClass != null))
      {
         Dictionary dictionary = aDB.getThread().getDictionary();
         precision = dictionary.getQualifier(aClass, aPropertyName, sColumnPrecisionQualifier);
         if (aIncludeScale)
         {
            scale = dictionary.getQualifier(aClass, aPropertyName, sColumnScaleQualifier);
         }
      }

      // if no precision was found in the dictionary, use default
      if (precision.isEmpty())
      {
         // Types 'R', 'N' and 'E' default to precision 18, and 'R' and 'E' to scale 9. Any other
         // type makes the default lookups throw IllegalArgumentException.
         precision = String.valueOf(getDefaultPrecisionForPropertyType(aType));
      }

      // use default scale if the above failed and we want to include scale
      if (aIncludeScale && scale.isEmpty())
      {
         scale = String.valueOf(getDefaultScaleForPropertyType(aType));
      }

      if (aIncludeScale)
      {
         // For example, with no qualifiers an 'R' property gives "(18, 9)" and an 'N' property
         // gives "(18)".
         return StringUtils.concat(0, "(", precision,", ", scale, ")");
      }
      else
      {
         return StringUtils.concat(0, "(", precision, ")");
      }
   }

   /**
    * Returns the default download precision for aType. Subclasses may override this.
    *
    * @param aType The pega property type
    * @return the default precision for properties with this type
    */
   public int getDefaultPrecisionForPropertyType(int aType)
   {
      switch(aType)
      {
         case 'R':
         case 'N':
         case 'E':
            return 18;
         default:
            throw new IllegalArgumentException();
      }
   }
   
   /**
    * Returns the default download scale for aType. Subclasses may override this.
    *
    * @param aType The pega property type
    * @return the default scale for properties with this type
    */
   public int getDefaultScaleForPropertyType(int aType)
   {
      switch(aType)
      {
         case 'R':
         case 'E':
            return 9;
         default:
            throw new IllegalArgumentException();
      }
   }

   /**
    * Returns true if a MERGE statement should be used instead of the normal DELETE/INSERT combination.
    *
    * @return false by default
    */
   public boolean useMerge()
   {
      return false;
   }

   /**
    * Returns true or false as to whether this database supports a native MERGE statement.
    *
    * @return false by default
    */
   public boolean supportsNativeMerge()
   {
      return false;
   }

   /**
    * Quotes the object name, in the identifier case of the database.
    */
   private String decorateObjectName(String objName, DatabaseInformationImpl aDBInfo) throws DatabaseException
   {
      return "\"" + DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(objName,
                                                                              aDBInfo.getIdentifierCase()) + "\"";
   }

   /**
    * Get the Schema name for the class
    * @param aClassName the name of the class
    * @param aDB the database in question
    * @return the schema name
    * @throws DatabaseException
    */
   private String getSchemaNameForClass(String aClassName, EngineDatabase aDB) throws DatabaseException
   {
      ClassMap classMap = DataProviderBridge.get().getClassMap();
      EngineDatabaseTable table = classMap.getTableName(aClassName, aDB);
      return table.getSchemaNameForTable(false);
   }

   /**
    * Returns the create table statement for a table holding only the given properties as columns.
    *
    * @param aTableName
    * @param aClassName
    * @param aProperties
    * @param aDatabase
    * @param dbi
    * @param dbName
    * @return the create table statement
    * @throws DatabaseException
    */
   public String getAddTableSQLExcludeDefaultColumns(String aTableName, String aClassName, List aProperties,
   Database aDatabase, DatabaseInformationImpl dbi, String dbName) throws DatabaseException
   {
      StringBuilder currentSQL = StringBuilderFactory.acquire(256);
      try
      {
      	String schemaName = dbi.getDefaultSchema();
	      currentSQL.append("Create table ").append(schemaName).append(".")
	            .append(decorateObjectName(aTableName, dbi)).append(" ").append("(");
	      Iterator iter = aProperties.iterator();
	      while (iter.hasNext())
	      {
	         String property = (String) iter.next();
	         ClassInfo classInfo = DictionaryImpl.getDictionary().getClassInfo(aClassName);
	         ImmutablePropertyInfo propertyInfo = classInfo.getImmutablePropertyInfo(property);
	         currentSQL.append(decorateObjectName(property, dbi)).append(" ")
	               .append(getColumnTypeForPRPC(propertyInfo, aClassName, property, (DatabaseImpl)aDatabase)).append(" ");
	      }
      }
      catch(DatabaseException ex)
      {
         // The pooled builder goes back only on failure. On success, exchangeForString hands it
         // back.
         StringBuilderFactory.release(currentSQL);
         throw ex;
      }

      String SQL = StringBuilderFactory.exchangeForString(currentSQL);
      // Removes the last ", " (the final column type's comma and the following space) and closes
      // the column list. With no properties, this would cut into the "(" prefix.
      SQL = SQL.substring(0, SQL.length() - 2) + ")";
      return SQL + getExtraTableCreationClause(dbName);
   }

   /**
    * Allow generation of any DB specific additional clauses to be tagged to the default table creation statement
    * Default implementation is just empty
    * @param dbName
    * @return the extra clause
    * @throws DatabaseException
    */
   protected String getExtraTableCreationClause(String dbName) throws DatabaseException
   {
      return "";
   }

   public String getTruncateTableSQL(String aTableName, String aSchemaName)
   {
      StringBuilder currentSQL = StringBuilderFactory.acquire(256);
      currentSQL.append("TRUNCATE TABLE ").append(aSchemaName).append(".").append(aTableName);
      return StringBuilderFactory.exchangeForString(currentSQL);
   }

   /**
    * This method returns the name of the index table for a class
    * @param aClassName
    * @param aDb
    * @return the index table name
    * @throws DatabaseException
    */
   public String GetIndexTableName(String aClassName, EngineDatabase aDb) throws DatabaseException
   {
      DatabaseTable baseTable = DataProviderBridge.get().getClassMap().getTableName(aClassName, aDb);
      return StringUtils.concat(0, baseTable.getTableName(), "_idx");
   }

   public String addDefaultColumns()
   {
      String sql = "";
      sql = StringUtils.concat(0, sql, "pxCommitDateTime DATETIME NULL,");
      sql = StringUtils.concat(0, sql, "pxCreateDateTime DATETIME NULL,");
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
      sql = StringUtils.concat(0, sql, "pxUpdateDateTime DATETIME NULL,");
      sql = StringUtils.concat(0, sql, "pxUpdateOpName VARCHAR (128) NULL,");
      sql = StringUtils.concat(0, sql, "pxUpdateOperator VARCHAR (128) NULL,");
      sql = StringUtils.concat(0, sql, "pxUpdateSystemID VARCHAR (32) NULL,");
      sql = StringUtils.concat(0, sql, "pyLabel VARCHAR (64) NULL,");
      sql = StringUtils.concat(0, sql, "pzInsKey VARCHAR (255) NOT NULL,");

      return sql;
   }

   /*********************************************************************************************************
    * Compatability methods
    *********************************************************************************************************/
   /**
    * @deprecated
    *
    * @param aPropInfo
    * @param aProperty
    * @return The column type description
    * @throws DatabaseException
    */
   @Deprecated
   public String getColumnType(ImmutablePropertyInfo aPropInfo, String aProperty) throws DatabaseException
   {
      char propertyType = 's';
      if (aPropInfo != null)
      {
         propertyType = aPropInfo.getType();
         switch (propertyType)
         {
            case 's':
            case 'I':
            case 'T':
            case 'H':
            case ' ':
            case 'i':
               return setTextField(aPropInfo);
            case 'D':
               return " VARCHAR(8)" + ",";
            case 'M':
               return " DATETIME" + ",";
            case 'N':
               return " DECIMAL(18)" + ",";
            case 'R':
            case 'E':
               return " DECIMAL(18,9)" + ",";
            case 'B':
            case 'S':
               return " VARCHAR(5)" + ",";
            case 'C':
               return " VARCHAR(6)" + ",";
            case 'P':
               return " VARCHAR(70)" + ",";
            default:
               throw new BadInputException(30, StringUtils.concat(0,"Type Not Supported for property: ", aProperty));
         }
      }
      else
      {
         throw new BadInputException(30, StringUtils.concat(0,"No type information avaliable for property: ", aProperty));
      }
   }

   /**
    * @deprecated
    *
    * @return The column type description
    * @throws DatabaseException
    */
   @Deprecated
   public String getColumnType(String propertyType, String precision, String aProperty) throws DatabaseException
   {
      if (propertyType == null)
      {
         throw new BadInputException(30, StringUtils.concat(0,"No type information avaliable for property: ", aProperty));
      }
      // A missing or empty precision defaults to 18 for Integer and to 32 for every other type.
      precision = (precision != null) && !("".equals(precision)) ? precision : (propertyType.equals("Integer")) ?
                  "18" : "32";
      if (propertyType.equals("Text"))
      {
         return " VARCHAR(" + precision + ")" + ",";
      }
      else if (propertyType.equals("Integer"))
      {
         return " DECIMAL(" + precision + ")" + ",";
      }
      else if (propertyType.equals("Decimal"))
      {
         int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
         // Decimal and Double precision is raised by the fixed scale of 9 when it is below 9, so
         // whole-number digits remain. Precision 5 becomes DECIMAL(14,9), while 12 stays
         // DECIMAL(12,9).
         if (precision_num < 9)
         {
            precision = Integer.toString(precision_num + 9);
         }
         return " DECIMAL(" + precision + ",9)" + ",";
      }
      else if (propertyType.equals("Double"))
      {
         int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
         if (precision_num < 9)
         {
            precision = Integer.toString(precision_num + 9);
         }
         return " DECIMAL(" + precision + ",9)" + ",";
      }
      else if (propertyType.equals("DateTime"))
      {
         return " TIMESTAMP" + ",";
      }
      else if (propertyType.equals("Date"))
      {
         return " TIMESTAMP" + ",";
      }
      else if (propertyType.equals("TimeOfDay"))
      {
         return " TIMESTAMP" + ",";
      }
      else if (propertyType.equals("TrueFalse"))
      {
         return " SMALLINT" + ",";
      }
      else if (propertyType.equals("Password"))
      {
         return " VARCHAR(70)" + ",";
      }
      else if (propertyType.equals("Identifier"))
      {
         return " VARCHAR(" + precision + ")" + ",";
      }
      throw new BadInputException(30, StringUtils.concat(0,"Type Not Supported for property: ", aProperty));
   }

   public String getColumnTypeForPRPC(ImmutablePropertyInfo aPropInfo, String aClass, String aProperty, DatabaseImpl aDB)
   throws DatabaseException
   {
      char propertyType = getPropertyType(aPropInfo, aProperty);
      switch (propertyType)
      {
         case 's':
         case 'I':
         case 'T':
         case 'H':
         case ' ':
         case 'i':
            return setTextField(aPropInfo);
         case 'D':
            return getVarcharString(8);
         case 'M':
            return getTypeDateTimeString();
         case 'N':
            return "DECIMAL" + getPrecisionScaleStringForProperty(aClass, aProperty, propertyType, false, aDB) + ",";
         case 'R':
         case 'E':
            return "DECIMAL" + getPrecisionScaleStringForProperty(aClass, aProperty, propertyType, true, aDB) + ",";
         case 'B':
         case 'S':
            return getVarcharString(5);
         case 'C':
            return getVarcharString(6);
         case 'P':
            return getVarcharString(70);

         default:
            throw new BadInputException(30, "Type Not Supported for property: " + aProperty);
      }
   }

   protected char getPropertyType(ImmutablePropertyInfo aPropInfo, String aProperty)
   throws DatabaseException
   {
      char propertyType = 's';
      if (aPropInfo != null)
      {
         propertyType = aPropInfo.getType();
         return propertyType;
      }
      else
      {
         throw new BadInputException(30, StringUtils.concat(0,"No type information avaliable for property: ",
                                                            aProperty));
      }
   }

   protected String getTypeDateTimeString()
   {
      return "TIMESTAMP" + ",";
   }

   protected String getVarcharString(int size)
   {
      return "VARCHAR(" + Integer.toString(size) + ")" + ",";
   }

   public String getColumnTypeForBIX(String propertyType, String precision, String aProperty)
   throws DatabaseException
   {
      if (propertyType == null)
      {
         throw new BadInputException(30, StringUtils.concat(0,"No type information avaliable for property: ", aProperty));
      }
      precision = (precision != null) && !("".equals(precision)) ? precision : (propertyType.equals("Integer")) ?
                  "18" : "32";
      if (propertyType.equals("Text"))
      {
         return " VARCHAR(" + precision + ")" + ",";
      }
      else if (propertyType.equals("Integer"))
      {
         return " DECIMAL(" + precision + ")" + ",";
      }
      else if (propertyType.equals("Decimal"))
      {
         // Precision below 9 gains 9 because the scale is fixed at 9, so 5 becomes DECIMAL(14, 9).
         // Non-numeric precision fails to parse.
         int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
         if (precision_num < 9)
         {
            precision = Integer.toString(precision_num + 9);
         }
         return " DECIMAL(" + precision + ", 9)" + ",";
      }
      else if (propertyType.equals("Double"))
      {
         int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
         if (precision_num < 9)
         {
            precision = Integer.toString(precision_num + 9);
         }
         return " DECIMAL(" + precision + ", 9)" + ",";
      }
      else if (propertyType.equals("DateTime"))
      {
         return " TIMESTAMP" + ",";
      }
      else if (propertyType.equals("Date"))
      {
         return " VARCHAR(8)"+ ",";
      }
      else if (propertyType.equals("TimeOfDay"))
      {
         return " TIMESTAMP" + ",";
      }
      else if (propertyType.equals("TrueFalse"))
      {
         return " SMALLINT" + ",";
      }
      else if (propertyType.equals("Password"))
      {
         return " VARCHAR(70)" + ",";
      }
      else if (propertyType.equals("Identifier"))
      {
         return " VARCHAR(" + precision + ")" + ",";
      }
      else if (propertyType.equals("LongText"))
      {
         return " CLOB" + ",";
      }
      throw new BadInputException(30, StringUtils.concat(0,"Type Not Supported for property: ", aProperty));
   }

   protected String setTextField(ImmutablePropertyInfo aPropInfo)
   {
      // A maximum length of 0 means none was set, and 32 is used.
      int maxLength = (aPropInfo.getMaxLength() != 0 ?
                       aPropInfo.getMaxLength() : 32);
      return "VARCHAR(" + Integer.toString(maxLength) + ")" + ",";
   }

   protected final ImmutablePropertyInfo getImmutablePropertyInfo(String aPropertyName, String aClassName,
   Database aDatabase)
   {
      // Try to use the requestor's perspective of the property if possible. Otherwise, fall back to the
      // runtime context.
      EngineDictionary.I dictionary = null;

      // A thread with a primary page gets that requestor's ruleset view of the property. Without
      // one, or if the context cannot be built, the runtime dictionary is used.
      PRThread thread = ThreadContainer.get();
      if (thread != null)
      {
         ClipboardPage primaryPage = thread.getPublicAPI().getPrimaryPage();
         if (primaryPage != null)
         {
            try
            {
               RulesetContext context = new RulesetContextImpl(primaryPage, (EngineDatabase)aDatabase);
               dictionary = DictionaryImpl.getDictionary(context);
            }
            catch(DatabaseException e)
            {
               oLog.debug("Unable to determine the RulesetContext.", e);
            }
         }
      }
      if (dictionary == null)
      {
         oLog.infoForced("Using requestor runtime context to locate property information.");
         dictionary = DictionaryImpl.getDictionary();
      }

      ClassInfo classInfo = dictionary.getClassInfo(aClassName);
      ImmutablePropertyInfo propertyInfo = classInfo.getImmutablePropertyInfo(aPropertyName);
      return propertyInfo;
   }

   /*********************************************************************************************************
    * Core methods
    *********************************************************************************************************/
   public String getIsolationLevelSQL(IsolationLevel aLevel)
   {
      return "";
   }

   public String getQuerySeparator()
   {
      return ";";
   }

   public String getSchemaName(DatabaseConnectionImpl aConnection) throws SQLException
   {
      return null;
   }

   public void generateAlterSQL(Map aPropertiesAddedMap, String aTableName, Writer aWriter) throws IOException
   {
      Iterator PropertiesAddedIterator = aPropertiesAddedMap.keySet().iterator();
      while (PropertiesAddedIterator.hasNext())
      {
         String property = (String) PropertiesAddedIterator.next();
         String columnType = (String) aPropertiesAddedMap.get(property);
         StringBuilder currentSQL = StringBuilderFactory.acquire(64);
         currentSQL.append("alter table ");

         currentSQL.append(aTableName).append(" add  ");
         currentSQL.append(property).append(" ").append(columnType);
         String SQL = StringBuilderFactory.exchangeForString(currentSQL);
         // The column types end in ",". The last comma is cut so each ALTER statement is valid on
         // its own line.
         if (SQL.trim().endsWith(","))
         {
            int index = SQL.lastIndexOf(",");
            if (index != -1)
            {
               SQL = SQL.substring(0, index);
            }
         }
         aWriter.write(SQL + getQuerySeparator() + "\n");
      }
   }

   public boolean isUnicodeDatabase(Statement aCreateStatement)
   {
      return false;
   }


   public int getMaxEncodedCharSize(Statement aCreateStatement)
   {
      return 1;
   }

   /**
    * Returns a List containing the SQL alter statements that add columns to a Class Table in the Db.
    *
    * @param aClassName - used in conjunction with DD to query the qualifiers to determine the type for the new columns
    * @param databaseTable - the databaseTable for the associated Class
    * @param aColumnsToAdd The properties to add to the Class Table in the Db
    * @return The strings to use in the physical alter statements, e.g. "myColumn" would return alter table default
    * add myColumn DECIMAL(18)
    * @throws DatabaseException
    */
   public List addColumnsToClassTable(String aClassName, EngineDatabaseTable databaseTable,
   List<ColumnChange> aColumnsToAdd, DatabaseImpl aDbImpl)
   throws DatabaseException
   {
      List alterStatements = new ArrayList();
      ClassInfo classInfo = EngineDictionary.getInstance().getClassInfo(aClassName);

      for (ColumnChange change : aColumnsToAdd)
      {
         String property = change.getPropertyName();
         String formattedColumnName = ColumnFormatter.getFormattedColumn(property, mDBInfo.getIdentifierCase(),
                                                                         databaseTable.getDBName());
         ImmutablePropertyInfo propertyInfo = classInfo.getImmutablePropertyInfo(property);
         StringBuilder currentSQL = StringBuilderFactory.acquire(64);
         try
         {
            currentSQL.append("alter table ");
            currentSQL.append(databaseTable.getFullyQualifiedTableName()).append(" add ");
            // A size override replaces the dictionary-derived type. 'D', 'M' and 'C' keep their
            // fixed types whatever size is given.
            Integer overrideSize = change.getColumnSizeOverride();
            currentSQL.append(formattedColumnName).append(" ").append(overrideSize == null ?
                                                                      getColumnTypeForPRPC(propertyInfo, aClassName, property, aDbImpl) :
                                                                      getColumnTypeOverride(propertyInfo, property, overrideSize));
            // Drops the trailing comma that the type strings carry, so each statement stands
            // alone.
            int sqlLength = currentSQL.length();
            sqlLength = currentSQL.charAt(sqlLength - 1) == ',' ? sqlLength - 1 : sqlLength;
            alterStatements.add(currentSQL.substring(0, sqlLength));
         }
         finally
         {
            StringBuilderFactory.release(currentSQL);
         }
      }

      return alterStatements;
   }

   public String getColumnTypeOverride(ImmutablePropertyInfo aPropInfo, String aProperty, int aSize)
   throws DatabaseException
   {
      char propertyType = 's';
      if (aPropInfo != null)
      {
         propertyType = aPropInfo.getType();
         switch (propertyType)
         {
            case 's':
            case 'I':
            case 'T':
            case 'H':
            case ' ':
            case 'i':
               return " VARCHAR(" + aSize + ")" + ",";
            case 'D':
               return " VARCHAR(8)" + ",";
            case 'M':
               return " DATETIME" + ",";
            case 'N':
               return " DECIMAL(" + aSize + ")" + ",";
            case 'R':
            case 'E':
               return " DECIMAL(" + aSize + ", 9)" + ",";
            case 'B':
            case 'S':
               return " VARCHAR(" + aSize + ")" + ",";
            case 'C':
               return " VARCHAR(6)" + ",";
            case 'P':
               return " VARCHAR(" + aSize + ")" + ",";

            default:
               throw new BadInputException(30, StringUtils.concat(0,"Type Not Supported for property: ", aProperty));
         }
      }
      else
      {
         throw new BadInputException(30, StringUtils.concat(0,"No type information avaliable for property: ", aProperty));
      }
   }

   public List<Column> getColumnList(DatabaseConnectionImpl conn, String aTableName, String aSchemaName,
   String aCatalogName, String dbName, String aColumnPattern)
   throws SQLException
   {
      DatabaseDatabaseMetaData aDBMetaData = conn.getMetaData(null);
      DatabaseResultSet columnInfoResultSet;
      columnInfoResultSet = aDBMetaData.getColumns(aCatalogName, aSchemaName, aTableName, aColumnPattern);
      return getColumnsFromRS(columnInfoResultSet, aSchemaName + "." + aTableName);
   }

   /**
    * Do most of the work of converting a resultset, which should
    * have the columns specified by getColumns, into a List<Column>
    * @param columnInfoResultSet the resultset to process
    * @return the List<Column>
    * @throws SQLException
    */
   protected List<Column> getColumnsFromRS(DatabaseResultSet columnInfoResultSet, String tableName)
   throws SQLException
   {
      // Any SQLException while reading rows is logged rather than thrown. The caller then gets the
      // columns read before the failure, so a partial list looks the same as a complete one.
      List<Column> columns = new ArrayList<Column>();
      try
      {
         // No columns found: return the empty list
         if (!columnInfoResultSet.next())
         {
            if (oLog.isDebugEnabled())
            {
               oLog.debug("No columns were found for table " + tableName);
            }
            return columns;
         }
         do
         {
            String columnName = columnInfoResultSet.getString(COLUMN_NAME);
            String dbTypeName = columnInfoResultSet.getString(COLUMN_DB_TYPE_NAME);
            String catalog = columnInfoResultSet.getString(COLUMN_CATALOG);
            String schema = columnInfoResultSet.getString(COLUMN_SCHEMA);
            String table = columnInfoResultSet.getString(COLUMN_TABLE);
            int dataType = columnInfoResultSet.getShort(COLUMN_DATA_TYPE);
            int length = columnInfoResultSet.getInt(COLUMN_SIZE);
            // JDBC reports columnNullable as 1. Both columnNoNulls (0) and columnNullableUnknown
            // (2) are treated as not nullable.
            boolean nullable = columnInfoResultSet.getInt(COLUMN_IS_NULLABLE) == 1?true:false; // 1 = NULL, 0 = NOT NULL
            String remarks = columnInfoResultSet.getString(COLUMN_REMARKS);
            int decimalDigits = columnInfoResultSet.getInt(DECIMAL_DIGITS);
            int pos = columnInfoResultSet.getInt(COLUMN_POS);

            Column column = new Column(catalog, // catalog
                                       schema,
                                       table, // column table
                                       columnName, // column name
                                       null, // db simple class name - not needed
                                       pos,
                                       dataType,
                                       dbTypeName,
                                       false, // createdForPrec - not needed
                                       remarks,
                                       length, // width
                                       decimalDigits, // decimal digits
                                       nullable); // nullable
            columns.add(column);
         }
         while (columnInfoResultSet.next());
      }
      catch (SQLException e)
      {
         oLog.error("Error in iterating the resultSet for getColumnsList.", e);
      }
      finally
      {
         // The result set is always closed, including on the early return for an empty table.
         columnInfoResultSet.close();
      }
      return columns;
   }

   protected String getSizeScaleString(String aColumnSize, String aColumnScale, String aColumnType)
   throws SQLException
   {
      // A NUMBER column reporting size 0 and scale -127 gets no size clause.
      if (aColumnSize.equals("0") && aColumnScale.equals("-127") && (aColumnType.equalsIgnoreCase("NUMBER")))
      {
         return "";
      }
      // A null, empty or zero scale is left out, so size 10 with scale 0 gives "(10)" and scale 2
      // gives "(10,2)".
      String scaleval = ((aColumnScale == null) || aColumnScale.equals("") || aColumnScale.equals("0") ?
                         "" :
                         ("," + aColumnScale));
      return "(" + aColumnSize + scaleval + ")";
   }

   /**
    * Object names in the database have length restrictions.
    * Names ending in _PK are shortened from the beginning, all others from the end.
    *
    * @return The identifier for the database object, to be used in our Tables
    */
   static String getIdentifier(String aName)
   {
      // Uses offset -1, so the name is only shortened and gets no hash suffix.
      return getIdentifier(aName, -1);
   }


   /**
    * Builds a database identifier that fits MAX_BYTES_FOR_IDENTIFIER bytes in UTF8, or 25 bytes
    * for a non-shared tenant in a multi-tenant node. With aOffset of -1 no suffix is added and the
    * name is only cut. Otherwise "_" plus IDENTIFIER_HASH_LENGTH digest characters is appended,
    * and a larger offset picks a different slice of the digest.
    */
   public static String getIdentifier(String aName, int aOffset)
   {
      String identifier = aName;
      oLog.debug("Suggested Identifier: " + identifier);
      String suffix = "";
      // The name is padded or cut to at least 32 characters before digesting, so short names all
      // hash from the same fixed-width input.
      int hashLength = ((aName.length() > 32) ? aName.length() : 32);
      if (aOffset > -1)
      {
         // Pad or cut the name to hashLength chars before it is digested
         char[] hashArray = new char[hashLength];
         for (int i = 0; i < hashArray.length; i++)
         {
            hashArray[i] = '0';
         }

         // Names longer than hashLength are cut and shorter ones keep their trailing '0' padding.
         int length = (identifier.toCharArray().length > hashLength) ? (hashLength) :
                      identifier.toCharArray().length;
         System.arraycopy(identifier.toCharArray(), 0, hashArray, 0, length);
         String hash = String.valueOf(hashArray);
         
         // Digest once more for every full pass of the offset over the hash
         int i = aOffset / (hash.length() - IDENTIFIER_HASH_LENGTH); 
         
         // The loop always digests at least once. Each further full pass of the offset over the
         // usable digest length adds one more digest round. For a 32-character hash, every 27
         // offsets add a round, so an offset of 30 digests twice.
         do
         {
            hash = PREngineProvider.getExec().getPRCryptoUtils().digestString(hash);
         }
         while (--i >= 0);

         oLog.debug("Hash Generated Before Truncate: " + hash);

         // The suffix is the IDENTIFIER_HASH_LENGTH hash chars at the offset
         int beginIndex = aOffset % (hash.length() - IDENTIFIER_HASH_LENGTH); 
         
         // The slice always lies inside the digest, because beginIndex stays below the digest
         // length minus IDENTIFIER_HASH_LENGTH. For a 32-character digest and an offset of 30,
         // beginIndex is 3 and the suffix takes digest characters 3 to 7.
         suffix = "_" + hash.substring(beginIndex, beginIndex + IDENTIFIER_HASH_LENGTH);
      }
      oLog.debug("suffix Generated after Truncate: " + suffix);

      // Without an offset the suffix is empty, so the whole byte budget goes to the name. With an
      // offset the suffix takes 6 bytes, leaving 24 bytes at the default limit.
      int bytesForHash = suffix.getBytes().length;
      int maxLength = MAX_BYTES_FOR_IDENTIFIER;
      IPRThread aThread = (IPRThread)ThreadContainer.get();

      if (aThread != null)
      {
         boolean isMT = ((IPRNode)aThread.getRequestor().getNode()).isMultiTenantEnvironment();
         if (isMT)
         {
            String tenantName = aThread.getRequestor().getTenantName();
            if (!"shared".equals(tenantName))
            {
               // non-shared tenants get a shorter limit
               maxLength = 25;
            }
         }
      }

      // Shorten the identifier until it and the suffix fit, and it starts with a letter or digit
      String stripedOffChars = "";
      // Characters are removed until the name fits the budget and starts with a letter or digit.
      // Names ending in "_PK" lose characters from the front, so the suffix survives; all other
      // names lose characters from the end. A name made only of non-alphanumeric characters would
      // be emptied, and charAt(0) would then throw.
      while (getLengthInBytes(identifier, CHARACTERSET) > (maxLength - bytesForHash) ||
             (!Character.isLetterOrDigit(identifier.charAt(0))))
      {
         if (identifier.endsWith("_PK"))
         {
            // The characters removed from the front are kept, so a leading letter can be put back
            // later.
            stripedOffChars = stripedOffChars + identifier.substring(0, 1);
            identifier = identifier.substring(1, identifier.length());
         }
         else
         {
            identifier = identifier.substring(0, identifier.length() - 1);
         }
      }
      // The appended suffix string will be a hash to ensure the uniqueness of column name.
      if (identifier.endsWith("_PK"))
      {
         // The hash goes before "_PK", so a primary key name still ends in "_PK" after the suffix
         // is added.
         identifier = identifier.substring(0, identifier.length() - 3) + suffix + "_PK";
      }
      else
      {
         identifier = identifier + suffix;
      }

      // Only front-stripped names reach this step with characters saved. If a name stripped from
      // the end starts with a digit, stripedOffChars is empty and substring(0, 1) throws.
      if (Character.isDigit(identifier.charAt(0)))
      {
         // replaceFirst treats the digit as a regular expression, so it replaces the first
         // occurrence of that digit, which here is the leading character.
         identifier = identifier.replaceFirst(identifier.substring(0, 1), stripedOffChars.substring(0, 1));
      }
      oLog.debug("Generated Indentifier: " + identifier);
      return identifier;
   }

   /**
    * Helper method to get number of bytes the String takes
    * based on character set.
    *
    * @param identifier - string from which we need to find the number of bytes.
    * @param charsetName - encoding to be used.
    * @return int - number of bytes used to encode.
    */
   public static int getLengthInBytes(String identifier, String charsetName)
   {
      // If UTF8 is not available, the length falls back to the platform default encoding, which
      // may give a different byte count.
      int length = 0;
      try
      {
         length = identifier.getBytes(charsetName).length;
      }
      catch (UnsupportedEncodingException e)
      {
         oLog.error("Unable to encode string in bytes use the characterset" + charsetName, e);
         length = identifier.getBytes().length;
      }
      return length;
   }

   protected final Statement createStatement(DatabaseConnectionImpl aCon)
   throws SQLException
   {
      return aCon.createStatement();
   }

   protected List<IndexInfo> getIndexInfo(DatabaseConnectionImpl aCon, String aCatalogName, String aSchemaName,
   String aTableName)
   {
      List<IndexInfo> functionalIndices = getFunctionalIndices(aCon, aCatalogName, aSchemaName,
                                                               aTableName);
      List<IndexInfo> iiList = new ArrayList<IndexInfo>();
      iiList.addAll(functionalIndices);
      DatabaseResultSet rsIndexes = null;
      try
      {
         // unique = false returns all indexes, approximate = true allows approximate values
         rsIndexes = aCon.getMetaData(null).getIndexInfo(aCatalogName, aSchemaName, aTableName, false, true);

         while (rsIndexes.next())
         {
            String indexName = rsIndexes.getString("INDEX_NAME");

            // Rows skipped here include statistics rows, rows with no index name, and indexes
            // already added from getFunctionalIndices, so no index is listed twice.
            if (shouldSkipIndex(indexName, rsIndexes.getShort(INDEX_INFO_TYPE_COLUMN), functionalIndices))
            {
               continue;
            }

            String order = rsIndexes.getString("ASC_OR_DESC");
            // Any value other than one starting with "A" counts as descending, including a null
            // ASC_OR_DESC.
            order = StringUtils.isNotBlank(order) && order.startsWith("A") ? "A" : "D";
            String colName = rsIndexes.getString("COLUMN_NAME");

            // Uniqueness is the inverse of NON_UNIQUE. A column name with any non-word character
            // marks the index as expression based.
            iiList.add(new IndexInfo(indexName, colName, order, rsIndexes.getInt("ORDINAL_POSITION"), !rsIndexes.getBoolean("NON_UNIQUE"), isExpressionBasedIndex(colName)));
         }
      }
      catch (SQLException e)
      {
         oLog.error("Unable to obtain index information.", e);
      }
      finally
      {
         try
         {
            if (rsIndexes != null)
            {
               rsIndexes.close();
            }
            rsIndexes = null;
         }
         catch (SQLException e)
         {
            oLog.error("Unable to close ResultSet for indexes.", e);
            rsIndexes = null;
         }
      }
      // sort the collected index information

         IndexInfoUtils comp = new IndexInfoUtils();
         // Functional and metadata indexes are sorted together using IndexInfoUtils as the
         // comparator.
         Collections.sort(iiList, comp);

      return iiList;
   }

   /**
    * Skips statistics rows, rows without an index name and indexes already found as functional indexes.
    */
   private boolean shouldSkipIndex(String indexName, short indexType, List<IndexInfo> functionalIndices)
   {
      return (indexType == DatabaseMetaData.tableIndexStatistic) || Strings.isNullOrEmpty(indexName)
             || containsIndexName(indexName, functionalIndices);
   }

   private boolean containsIndexName(String name, List<IndexInfo> indices)
   {
      for (IndexInfo i : indices)
      {
         if (i.getIndexName().equals(name))
         {
            return true;
         }
      }
      return false;
   }

   protected List<IndexInfo> getFunctionalIndices(DataStoreConnection aCon, String aCatalogName, String aSchemaName,
   String aTableName)
   {
      return new ArrayList<IndexInfo>();
   }

   public static boolean isExpressionBasedIndex(String indexColumn)
   {
      if(containsSpecialCharacters(indexColumn.trim()))
         return true;
      else
         return false;
   }

   public static boolean containsSpecialCharacters(String aString)
   {
      // \W matches any character other than a letter, digit or underscore, so "a.b" and "UPPER(x)"
      // both count as special.
      return Pattern.compile("\\W").matcher(aString).find();
   }

   protected void populateExternalMappingsFromClasses(Map<String, String> externalMappings, List<String> classesMappedToTable) throws DatabaseException
   {
      PegaDatabase db = getPegaDatabaseFromThread();
      Map<String, String> columnToClassMapping = new HashMap<>();
      oLog.debug("Fetching external mapping details of classes %s", classesMappedToTable);
      // The class names are queried in batches of at most ORACLE_MAX_IN_CLAUSE, so no single IN
      // list has more than 1000 entries. For 2500 classes this means three queries, of 1000, 1000
      // and 500 names.
      for(int i = 0; i< classesMappedToTable.size(); i+=ORACLE_MAX_IN_CLAUSE)
      {
         List<String> classTableMapSingleIteration = classesMappedToTable.subList(i, Math.min(i + ORACLE_MAX_IN_CLAUSE, classesMappedToTable.size()));
         BasicListSpecification listSpec = getListSpecFromDataBridge(db);
         listSpec.addInCondition("pyClassName", classTableMapSingleIteration.toArray(new String[0]));
         // A maximum result count of 0 is passed here on every batch.
         listSpec.setMaxResultCount(0);
         String[] orderBy = {"Rule-Obj-Class"};
         listSpec.setSortProperties(orderBy);
         // columnToClassMapping is shared across all batches, so a duplicate found in a later
         // batch can still name the class that first claimed the column.
         populateExternalMappingsFromListSpec(externalMappings, db, columnToClassMapping, listSpec);
      }   
   }

   protected BasicListSpecification getListSpecFromDataBridge(PegaDatabase db)
   throws BadClassDefinitionException {
      return DataProviderBridge.get().ctorBasicListSpecification("Rule-Obj-Class", null, false, false, db);
   }

   protected PegaDatabase getPegaDatabaseFromThread() {
      return (PegaDatabase) ThreadContainer.get().getDatabase();
   }

   protected void populateExternalMappingsFromListSpec(Map<String, String> externalMappings, PegaDatabase db,
         Map<String, String> columnToClassMapping, BasicListSpecification listSpec) throws DatabaseException {
      ResultIteratorResultPackager resultIteratorPackager = null;
      try
      {
         resultIteratorPackager = listSpec.getResultIteratorPackager();
         db.list(listSpec, resultIteratorPackager);
         ResultPageIterator resultIter = resultIteratorPackager.getResultIter();
         addExternalMappings(resultIter, externalMappings, columnToClassMapping);
      }
      finally
      {
         if (resultIteratorPackager != null)
         {
            resultIteratorPackager.close();
         }
      }
   }

    private void addExternalMappings(ResultPageIterator resultIter,
         Map<String, String> externalMappings, Map<String, String> columnToClassMapping) throws DatabaseException {
      while(resultIter.hasNext())
      {
         ClipboardPage resultsPage = (ClipboardPage) resultIter.next();
         Iterator iterator = resultsPage.getPage("pxClassSQL").getProperty("pxColumnMap").iterator();
         while(iterator.hasNext())
         {
            ClipboardPage page = ((ClipboardProperty)iterator.next()).getPageValue();
            String columnName = page.getString("pxColumnName");
            if(!StringUtils.isBlank(columnName))
            {
               String columnNameInUpperCase = columnName.toUpperCase();
               // Column names are compared in upper case, and the first mapping seen wins. Because
               // results are sorted by class, "ColA" and "COLA" from different classes map to
               // whichever class came first, and the later one is only logged.
               if (externalMappings.containsKey(columnNameInUpperCase)) {
                 oLog.warnForced("Mapping already found for column '%s' in parent class '%s' with same/different casing '%s'",
                     columnName, columnToClassMapping.get(columnNameInUpperCase), externalMappings.get(columnNameInUpperCase));
                 oLog.warnForced("Ignoring duplicate external mapping found in class '%s' for column '%s'",
                     resultsPage.getString("pyClassName"), columnName);
                 continue;
               }
               externalMappings.put(columnNameInUpperCase, columnName);
               columnToClassMapping.put(columnNameInUpperCase, resultsPage.getString("pyClassName"));
            }
         }
      }
   }

   protected String getNewColumnName(String aColumnName, int aMaxColumnNameLength)
   {
      // Appends "_1", cutting the name first so the result is at most aMaxColumnNameLength
      // characters. For example, with a limit of 30, a 29-character name keeps 28 characters and
      // ends in "_1".
      return (aColumnName.length() <= aMaxColumnNameLength - 2 ? aColumnName + "_1" : aColumnName.substring(0,
                                                                                                            aMaxColumnNameLength - 2) + "_1");
   }

   public String getQueryForExternalMapping(String aClassName, String newColumnName, String aPageClassName, String aPropertyName, DatabaseTable aTable, DatabaseImpl aDB)
   throws DatabaseException
   {
      ClassInfo classInfo = EngineDictionary.getInstance().getClassInfo(aPageClassName);
      ImmutablePropertyInfo propertyInfo = classInfo.getImmutablePropertyInfo(aPropertyName);
      String columnType = getColumnTypeForPRPC(propertyInfo, aClassName, aPropertyName, aDB);
      String sql = "alter table ";
      sql = StringUtils.concat(0, sql, aTable.getFullyQualifiedTableName(), " add ", newColumnName + " " + columnType);
      // Removes the trailing comma carried by the column type string.
      if (sql.trim().endsWith(","))
      {
         int index = sql.lastIndexOf(",");
         if (index != -1)
         {
            sql = sql.substring(0, index);
         }
      }
      return sql;
   }

   /**
    * Adapter implementation may have a different way to return the value for a property of type
    * BigDecimal compared to default implementation of integration package.
    *
    * @param aPropertyValue
    *           which is a String representing a big decimal.
    * @return the corresponding BigDecimal from the property value String.
    */
   public BigDecimal getBigDecimalForValue(Column aColumn, String aPropertyValue)
   {
      return new BigDecimal(aPropertyValue);
   }

   public String getUniqueColumnNameForPageProperty(String aPropertyName, String aClassName, EngineDatabase db,
                                                    DatabaseDatabaseMetaData dbMetaData)
   throws DatabaseException
   {
      String newColumnName = null;
      int maxColumnNameLength = MAX_BYTES_FOR_IDENTIFIER;
      EngineDatabaseTable table = DataProviderBridge.get().getClassMap().getTableName(aClassName, db);
      DatabaseTableKey tableKey = new DatabaseTableKey(table);
      TableInformationImpl tableInfo = (TableInformationImpl)TableInformationMapImpl.getDBTableMap().get(tableKey, db);
      Collection c = tableInfo.getColumnList();
      Iterator it = c.iterator();
      Set<String> columnNames = new HashSet<>();
      while (it.hasNext())
      {
         columnNames.add(((Column) it.next()).getName());
      }
      newColumnName = getNewColumnName(aPropertyName, maxColumnNameLength);
      // Each candidate is compared in the table's identifier case, and the loop retries until the
      // name is not already a column of the table.
      while (columnNames.contains(DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(newColumnName,
                                                                                           tableInfo.getIdentifierCase())))
      {
         newColumnName = randomizeColumnName(newColumnName, maxColumnNameLength);
      }
      return newColumnName;
   }

   public String createIndexQuery(String aTableName, String aColumnName, String aIndexName, String aIndexType,
                                  String aSchemaName, String aDBName)
   throws DatabaseException
   {
      StringBuilder sql = StringBuilderFactory.acquire();
      try {
         // Null parts are left out rather than written as text. The index and table names are
         // upper-cased, and the column is formatted in upper case.
         sql.append("CREATE ").append(aIndexType != null ? aIndexType.toUpperCase() : "");
         sql.append(" INDEX ").append(aSchemaName != null ? aSchemaName + "." : "");
         sql.append(aIndexName != null ? aIndexName.toUpperCase() : "");
         sql.append(" ON ").append(aSchemaName != null ? aSchemaName + "." : "");
         sql.append(aTableName != null ? aTableName.toUpperCase() : "");
         sql.append(" (").append(aColumnName != null ?
               ColumnFormatter.getFormattedColumn(aColumnName, IDatabaseInformation.IdentifierCase.UPPER, aDBName) : "");
         sql.append(")");
      }
      catch(DatabaseException ex) {
         StringBuilderFactory.release(sql);
         throw ex;
      }
      return StringBuilderFactory.exchangeForString(sql);
   }

   private String randomizeColumnName(String aPropertyName, int aMaxLength)
   {
      String newColumnName = null;
      int indexOfUnderscore = aPropertyName.lastIndexOf('_');
      String intPart = aPropertyName.substring(indexOfUnderscore + 1);
      String prefix = aPropertyName.substring(0, indexOfUnderscore);

      Integer integer;
      // Expects a name ending in "_<number>", as getNewColumnName produces. A suffix that is not
      // numeric makes parseInt throw NumberFormatException.
      Integer seq = Integer.parseInt(intPart);
      integer = seq++;
      intPart = seq.toString();

      // The prefix is cut so that the prefix, the underscore and the new number still fit. For
      // example, a 30-character limit with suffix "_10" keeps 27 prefix characters.
      newColumnName = (prefix.length() <= aMaxLength - (intPart.length() + 1) ? prefix + "_" + intPart : prefix.substring(
                                                                                                                          0,
                                                                                                                          aMaxLength - (intPart.length() + 1))
                                                                                                         + "_" + intPart);
      return newColumnName;
   }

   public String getQueryForCustomerAddedTables(String aSchemaName, boolean aIsSplitSchema)
   {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public String getQueryForCustomerDroppedTables(String aDbName, String aPegaDataDBName, String aSchemaName, boolean aIsSplitSchema)
   {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public String getQueryForCustomerAddedColumns(String aSchemaName, boolean isSplitSchema)
   {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public String getQueryForCustomerDroppedColumns(String aDbName, String aPegaDataDBName, String aSchemaName, boolean isPega)
   {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public String getAllIndexesQuery(boolean aIsSplitSchema)
   {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public String getQueryForShippedDroppedTables(String aRulesSchemaName, boolean isSplitSchema)
   {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public String getQueryForShippedDroppedColumns(String aSchemaName, boolean isSplitSchema)
   {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public String getShippedIndexesQuery(String aSchemaName, boolean isSplitSchema) {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public Map<String, Set<String>> getUpdateQueriesForClonedTables() {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public String getQueryForAllTriggers()
   {
      throw new UnsupportedOperationException(UNSUPPORTED_EXCEPTION_MESSAGE);
   }

   public String getQueryForForeignKeyDependencies()
   {
      return null;
   }

   protected void setQueryTimeout(DatabasePreparedStatementImpl aStmt, int aQueryTimeoutSeconds)
   throws SQLException
   {
      aStmt.setQueryTimeoutInterval(aQueryTimeoutSeconds);
   }

   protected String lookupChangeLogTable()
   {
      String changeLogTable = "pr_changelog";
      try
      {
         // default to pr_changelog if exception thrown during mapping lookup
         String logTableName = DataProviderBridge.get().getClassMap().getTableName("Log-System-Schema-Table", null)
            .getFullyQualifiedTableName();
         if (logTableName != null)
         {
            changeLogTable = logTableName;
         }
      }
      catch (ConfigurationException e)
      {
         oLog.error("Caught exception looking up ChangeLog table", e);
      } catch (DatabaseException e)
      {
         oLog.error("Caught exception looking up ChangeLog table", e);
      }
      return changeLogTable;
   }

   /**
    * Purge all entries older than the expiry date
    * @param aConn
    * @param aTable
    * @param aColumn
    * @param aDays
    * @throws SQLException,
    *            BadClassDefinitionException,
    *            ConfigurationException,
    *            DatabaseException
    *
    *
    */
   public void purgeTable(DatabaseConnectionImpl aConn, String aTable, String aColumn, String aDays)
   throws SQLException, BadClassDefinitionException, ConfigurationException, DatabaseException
   {
      // The original auto-commit setting is saved so it can be put back. Only a true setting is
      // restored; if it started false it stays false anyway.
      boolean autoCommit = aConn.getAutoCommit();
      try
      {
         // the stored procedure runs with autocommit off and is committed explicitly
         aConn.setAutoCommit(false);
         oLog.info("Call to store sppr_purge_table to purge the old data report stats once in a night");
         DatabaseImpl db = (DatabaseImpl) aConn.getThread().getDatabase();

         String classSchema = db.lookupSchemaNameForClass("Data-");
         // The procedure is looked up in the schema of the "Data-" class, not the schema of the
         // purged table.
         DatabaseCallableStatement cs = aConn.prepareCall("{call " + classSchema + ".sppr_purge_table(?, ?, ?)}", null, aTable);

         cs.setString(1, aTable);
         cs.setString(2, aColumn);
         cs.setString(3, aDays);

         cs.execute();
         aConn.commit();
      }
      finally
      {
         // resetting the AutoCommit to its original state.
         if (autoCommit)
         {
            aConn.setAutoCommit(autoCommit);
         }
      }
      oLog.info("Purging of Old Report Usage Statistics Records done Successfully");
   }

   public void purgeTableContainingClass(DatabaseConnectionImpl aConn, String aClassName, String aColumn, String aDays)
   throws SQLException, BadClassDefinitionException, ConfigurationException, DatabaseException
   {
      oLog.info("Call to store sppr_purge_table to purge the old data report stats once in a night");
      DatabaseImpl db = (DatabaseImpl) aConn.getThread().getDatabase();
      
      String tableName = DataProviderBridge.get().getClassMap().getTableName(aClassName, db).getFullyQualifiedTableName();
      
      List<Object> inparams = new ArrayList<Object>();
      inparams.add(tableName);
      inparams.add(aColumn);
      // aDays must be numeric; otherwise parseInt throws NumberFormatException before the
      // procedure runs.
      inparams.add(Integer.parseInt(aDays));  
      db.callStoredProc("sppr_purge_table", "Data-", inparams, null, true); 
      
      oLog.info("Purging of Old Report Usage Statistics Records done Successfully");
   }

   public Savepoint setSavepoint(DatabaseConnectionImpl aConn)
   throws SQLException
   {
      // This method will not do anything unless overridden.
      return null;
   }

   public void releaseSavepoint(DatabaseConnectionImpl aConn, Savepoint savePoint)
   throws SQLException
   {
      // This method will not do anything unless overridden.
   }
   /**
    * obtain the resultset containing the list of tables from the metdata
    *
    * @param aMegaData
    * @param aCatalog
    * @param aSchema
    * @param aTable
    * @param aEndIdx
    * @return the resultset of matching tables
    * @throws SQLException
    */
   protected DatabaseResultSet getTableNamesFromMeta(DatabaseDatabaseMetaData aMegaData, String aCatalog, String aSchema,
                                                     String aTable, int aEndIdx)
   throws SQLException
   {
      String lSchemaInPropercase = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(aSchema,mDBInfo.getIdentifierCase());
               // Matches tables whose names start with the first aEndIdx characters of aTable,
               // upper-cased. aEndIdx must not exceed aTable's length.
               return aMegaData.getTables(aCatalog, lSchemaInPropercase, aTable.substring(0, aEndIdx).toUpperCase() + "%",
                                 new String[]{"TABLE"});
   }

   /**
    * This is method is not supported for external databases; will throw IllegalStateException.
    *
    * @param aDB
    * @param aConn
    * @param aPrefix
    * @param aPyOrganization
    * @param aSuffix
    * @param aTenantID
    * @return String
    * @throws SQLException
    * @throws JTAException
    * @throws IllegalStateException
    * @throws BadClassDefinitionException
    * @throws ConfigurationException
    * @throws DatabaseException
    */
   public String getDataUniqueID(DatabaseImpl aDB, DatabaseConnectionImpl aConn, String aPrefix, String aPyOrganization,
                                 String aSuffix, String aTenantID)
   throws SQLException, JTAException, IllegalStateException, BadClassDefinitionException, ConfigurationException, DatabaseException
   {
      throw new IllegalStateException("Getting a new data unique ID not supported for external databases.");
   }
   
   @Deprecated
   public String getMigrateTableData(String aClassName, List aColumns, DatabaseTable aOldTable, DatabaseTable aNewTable, Database aDB) throws DatabaseException
   {
      String query = null;
      boolean isTablePopulated = isTablePopulated(aClassName, aOldTable);
      if(isTablePopulated)
      {
         query = getMigrateTableDataQuery(aClassName, aColumns, aOldTable, aNewTable, aDB);
      }
      return query;
   }
   
   private String getMigrateTableDataQuery(String aClassName, List aColumns, DatabaseTable aOldTable, DatabaseTable aNewTable, Database aDB) throws DatabaseException
   {
      DelimitedStrings insertCols = new DelimitedStrings(",");
      DelimitedStrings selectCols = new DelimitedStrings(",");
      StringBuilder migrateStmt = new StringBuilder();
      StringBuilder selectStmt = new StringBuilder();

      migrateStmt.append("INSERT INTO ").append(((DatabaseTableImpl)aNewTable).getSchemaNameForTable(false)).append('.').append(aNewTable.getTableName()).append(" (");
      selectStmt.append(") SELECT ");

      for (int i = 0; i < aColumns.size(); i++)
      {
         String col = (String)aColumns.get(i);
         // pxCommitDateTime is never copied from the source. It is set to the database's current
         // time, and only when the target table has that column.
         if ("pxCommitDateTime".equalsIgnoreCase(col))
         {
            continue;
         }
         insertCols.add(col);
         selectCols.add(col);
      }

      DatabaseTableKey tableKey = new DatabaseTableKey((EngineDatabaseTable) aNewTable);
      TableInformationImpl targetTableInfo = (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, (EngineDatabase)aDB);

      if (targetTableInfo.hasCommitDateTime())
      {
         insertCols.add("pxCommitDateTime");
         selectCols.add(getCurrentDateTimeString());
      }

      selectStmt.append(selectCols);

      migrateStmt.append(insertCols);
      migrateStmt.append(selectStmt);

      migrateStmt.append(" FROM ").append(((DatabaseTableImpl)aOldTable).getSchemaNameForTable(false)).append('.').append(aOldTable.getTableName());
      // Only rows of the given class are copied, and rows whose pzInsKey already exists in the
      // target are skipped, so running the copy again adds no duplicates.
      migrateStmt.append(" WHERE ").append("pxObjClass").append(" IN ('").append(DatabaseImpl.escapeSQL(aClassName)).append("')");
      migrateStmt.append(" AND ").append("pzInsKey").append(" NOT IN (SELECT ").append("pzInsKey").append(
         " FROM ").append(((DatabaseTableImpl)aNewTable).getSchemaNameForTable(false)).append(".").append(aNewTable.getTableName()).append(
         ")");
      oLog.info("Created migrate statement: " + migrateStmt.toString());  
      return migrateStmt.toString();
   }
   
   /**
    * Returns whether or not the source table contains any rows.
    * 
    * @param aClassName String - class name.
    * @param aTable DatabaseTable - source table for migrate statement.
    * 
    * @return boolean - false if the source table is known to be empty, true otherwise.
    */
   private boolean isTablePopulated(String aClassName, DatabaseTable aTable)
   {
      // The table is assumed to have rows unless a count of exactly 0 was read. Any failure
      // therefore still produces a migrate query.
      boolean isTablePopulated = true;
      try {
         ConnectionManager connMgr = DataProviderBridge.get().getConnectionManager(true, true, null);
         String dbName = DataProviderBridge.get().getClass(aClassName).getDatabase();
         IPRThread thread = null;
         DatabaseConnection connection = null;
         DatabasePreparedStatement statement = null;
         DatabaseResultSetAPI results = null;
         
         String schemaNameForTable = ((DatabaseTableImpl) aTable).getSchemaNameForTable(false);
                  
         try {
            thread = (IPRThread) ThreadContainer.get();
            connection = connMgr.getConnection(dbName, thread, false);
            String query = String.format("SELECT COUNT(*) FROM %s.%s", schemaNameForTable, aTable.getTableName());
            
            try {
               statement = connection.prepareStatement(query, null, "select", null);
               results = statement.executeQuery();
               
               if (results.next()) {
                  if (Integer.parseInt(results.getString(1)) == 0) {
                     isTablePopulated = false;
                  }
               }
            } finally {
               if (results != null) {
                  results.close();
               }
               if (statement != null) {
                  statement.close();
               }
               if (connection != null) {
                  connMgr.returnConnection(connection);
               }
            }
         } catch (SQLException | DatabaseException e) {
            oLog.debug(String.format("Exception thrown when confirming if source table \"%s\" contains instances. ", aTable.getTableName()) + e);
         }
      } catch (DatabaseException e) {
         oLog.debug(String.format("Exception thrown when confirming if source table \"%s\" contains instances. ", aTable.getTableName()) + e);
      }
      
      return isTablePopulated;
   }

   /**
    * Fetches the driver version from the database
    * @param aStmt
    * @return the driver version
    * @throws SQLException
    */
   public String getDriverVersion(DataStorePreparedStatement aStmt)
   throws SQLException
   {
      DatabaseConnectionImpl conn = (DatabaseConnectionImpl)aStmt.getConnection();
      mDriverVersion  = conn.getMetaData(null).getDriverVersion();
      return mDriverVersion;
   }

   /**
    * Add an entry to the updates cache.
    * @throws DatabaseException
    */
   protected void addEntryToUpdatesCache(DataStoreConnection aConnection, DatabaseTableImpl aUpdatesCacheTable,
                                         String aClearType, String aObjClass, String aInsKey, String aParameters,
                                         String aNodeID, String aSystemName, String aTenantId,DatabaseImpl aDB)
   throws DatabaseException
   {
      TableInformationImpl tableInfo = (TableInformationImpl)DataProviderBridge.get().getTableMap().get(new DatabaseTableKey(aUpdatesCacheTable), aDB);

               
      String tableName = aUpdatesCacheTable.getFullyQualifiedTableName();
      // The pzTenantId column and its seventh bind value are used only when the table has that
      // column. Both timestamps come from the database clock rather than bind values.
      String sql = tableInfo.hasTenantId() ?
         "INSERT INTO " + tableName +
            " (pzClearCacheType, pzCreateDateTime, pzNodeName, pzSystemName, pzObjClass, pzKeyString, pzParameters, pxCommitDateTime, pzTenantId) VALUES (?, " +
                  getCurrentDateTimeString() + ", ?, ?, ?, ?, ?, " + getCurrentDateTimeString() + ", ?)" :
         "INSERT INTO " + tableName +
            " (pzClearCacheType, pzCreateDateTime, pzNodeName, pzSystemName, pzObjClass, pzKeyString, pzParameters, " +
            "pxCommitDateTime) VALUES (?, " + getCurrentDateTimeString() + ", ?, ?, ?, ?, ?, " +
            getCurrentDateTimeString() + ")";
      try
      {

         DatabasePreparedStatement stmt = aConnection.prepareStatement(sql, "System-Updates-Cache", DatabasePreparedStatementImpl.sSQLInsert, tableName);
         try
         {
            stmt.setString(1, aClearType);
            stmt.setString(2, aNodeID);
            stmt.setString(3, aSystemName);
            stmt.setString(4, aObjClass);
            stmt.setString(5, aInsKey);
            stmt.setString(6, aParameters);
            if (tableInfo.hasTenantId())
            {
               stmt.setString(7, aTenantId);
            }
            stmt.execute();
         }
         finally
         {
            stmt.close();
         }
      }
      catch(SQLException ex)
      {
         DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem adding entry " +
               "to updates cache", aConnection.getDBName(), sql, new String[]{aClearType, aNodeID, aSystemName, aObjClass, aInsKey, aParameters});
         throw dbEx;
      }
   }

   public String getCurrentDateTimeString()
   {
      return "CURRENT_TIMESTAMP";
   }

   /**
    * This method generates a query to get the table names that have a particular column name.
    * This method is not currently supported for all databases.
    *
    * @return  The query
    */
   public String getQueryForTablesWithColumn()
   throws NotSupportedException
   {
      throw new NotSupportedException("This operation is currently not supported for this database");
   }

   /**
    * This method returns the current date time as fetched from the database.
    *
    * @param aConnection datastoreconnection used to fetch the current time stamp
    * @return Timestamp
    */
   public Timestamp getCurrentDBTimestamp(DataStoreConnection aConnection) throws SQLException
   {
      String sql = "SELECT " + getCurrentDateTimeString();
      Timestamp currentTime = null;
      DatabasePreparedStatement stmt = aConnection.prepareStatement(sql, null,DatabasePreparedStatementImpl.sSQLSelect,null);
      try
      {
         stmt.execute();
         try(DatabaseResultSetAPI rs = stmt.getResultSet())
         {
           if(rs.next())
           {
             currentTime = rs.getTimestamp(1);
           }
         }
      }
      finally
      {
         stmt.close();
      }
      return currentTime;
   }

   /**
    * This method fetches the node's last pulse time followed by the current timestamp in the database.
    * The epoch is used when the node has no pulse entry.
    *
    * @param aConnection
    * @param aSchemaName
    * @param aNodeKey node key
    * @return list of timestamps
    * @throws SQLException
    */
   public List<Timestamp> getCurrentAndPulseDBTimestamps(DataStoreConnection aConnection, String aSchemaName, String aNodeKey) throws SQLException
   {
      List<Timestamp> timesList = new ArrayList<>();
      // aNodeKey can be null, so handle the null scenario here
      if(aNodeKey == null)
      {
         // A null key becomes "", so the lookup still runs and, if no row matches, falls back to
         // the epoch.
         aNodeKey = "";
      }

      String sqlPulse = "SELECT pyLastPulseDateTime FROM " + aSchemaName + ".pr_sys_statusnodes WHERE pzInsKey = ?";
      DatabasePreparedStatement stmtPulse = aConnection.prepareStatement(sqlPulse, null,DatabasePreparedStatementImpl.sSQLSelect,null);
      try
      {
         stmtPulse.setString(1, aNodeKey);
         stmtPulse.execute();
         try(DatabaseResultSetAPI rs = stmtPulse.getResultSet())
         {
            if (rs.next())
            {
               timesList.add(rs.getTimestamp(1));
            }
            else
            {
               // A node with no pulse row gets the epoch, so the list always holds exactly two
               // entries: the pulse time first, then the current database time.
               timesList.add(Timestamp.valueOf("1970-01-01 00:00:00.0"));
            }

            // fetch current database time
            timesList.add(getCurrentDBTimestamp(aConnection));
         }
      }
      finally
      {
         stmtPulse.close();
      }
      return timesList;
   }

   /**
    * executes an external stored procedure and returns a list of the output parameter values
    * indexed in the same order as the output parameters were given
    * @param aClassSchema schema of the stored procedure, or null
    * @param aConnection A DatabaseConnection object pointing to the Database in question
    * @param aStoredProc name of Stored Procedure
    * @param aInputs ordered list of input parameter values
    * @param aOutputs ordered list of output parameters, whose types decide the output types
    */
   List<?> callStoredProc(String aClassSchema, DatabaseConnectionImpl aConnection, String aStoredProc,
   List<?> aInputs, List<?> aOutputs)
   throws BadClassDefinitionException, ConfigurationException, DatabaseException
   {
      ArrayList<Object> outputValues = null;
      int i = 0;
      String strOutputValue = null;
      Timestamp strOutputDateValue = null;

      String unboundSPCall = "";
      StringBuilder storedProcDDL = StringBuilderFactory.acquire(64);
      boolean storedProcStringBuilderReturned = false;
      try
      {
    	  
         // counts the placeholders written so far
         int paramIdx = 0;
         // Build the basic SQL Statement needed to call the Stored Procedure
         
         storedProcDDL.append("{");
         
         storedProcDDL.append("call ");
         
         // Prefix the procedure with the schema when one is given
         if (aClassSchema != null)
            storedProcDDL.append(aClassSchema).append(".");
        
         storedProcDDL.append(aStoredProc).append(" (");

      
         // The placeholders are written outputs first, then inputs. The binding below uses the
         // same order, so one output and two inputs give "{call proc (?,?,?)}".
         if (aOutputs != null)
         {
            for (i = 0; i < aOutputs.size(); i++)
            {
               if (paramIdx != 0)
               {
                  storedProcDDL.append(",");
               }
               storedProcDDL.append("?");
               paramIdx++;
             }
         }
         if (aInputs != null)
        {
            for (i = 0; i < aInputs.size(); i++)
            {
               if (paramIdx != 0)
               {
                  storedProcDDL.append(",");
               }
               storedProcDDL.append("?");
               paramIdx++;
            }
           }
         
         // Add on a closing parenthesis to complete the SQL Statement
         storedProcDDL.append(")}");
         // From here the builder has been handed back, so the flag stops the error path from
         // releasing it a second time.
         unboundSPCall = StringBuilderFactory.exchangeForString(storedProcDDL);
         storedProcStringBuilderReturned = true;
         
         // Output entire command if debugging is set
         if (oLog.isDebugEnabled())
         {
            oLog.debug("[callStoredProc] Unbound Query: " + unboundSPCall);
         }

         DatabaseCallableStatement callSPStmt = aConnection.prepareCall(unboundSPCall,null,null);
         
        try
         {
            paramIdx = 1;
            // Register all Output Parameters; they come first
              
            if (aOutputs != null)
            {
               for (i = 0; i < aOutputs.size(); i++)
               {
                  String typeName = aOutputs.get(i).getClass().getName();
                  if (oLog.isDebugEnabled())
                  {
                     oLog.debug("[executeStoredProc] Binding Output Param " + paramIdx + " as " + typeName);
                  }
                  int typeValue;
                  if (typeName.equals("java.lang.String"))
                  {
                     // String outputs are registered with determineTextDataType(), so a subclass
                     // can choose a national character type.
                     typeValue = determineTextDataType();
                  }
                  else if (typeName.equals("java.lang.Integer"))
                  {
                     typeValue = Types.INTEGER;
                  }
                  else if (typeName.equals("java.sql.Timestamp"))
                  {
                     typeValue = Types.TIMESTAMP;
                  }
                  else
                  {
                     typeValue = Types.OTHER;
                  }
                  callSPStmt.registerOutParameter(paramIdx, typeValue);
                  paramIdx++;
                  
               }
            }
            // Bind all input parameters
            
            Object objTemp;
            if (aInputs != null)
            {
               for (i = 0; i < aInputs.size(); i++)
               {
                  objTemp = aInputs.get(IntegerPool.get(i));
                  String typeName = objTemp.getClass().getName();
                  if (oLog.isDebugEnabled())
                  {
                     oLog.debug("[executeStoredProc] Binding Input Param " + paramIdx + " as " + typeName);
                  }

                  if (typeName.equals("java.lang.String"))
                  {
                     setNStringOnPreparedStatement(callSPStmt, paramIdx, (String)objTemp);
                  }
                  else if (typeName.equals("java.lang.Integer"))
                  {
                     callSPStmt.setInt(paramIdx, ((Integer)objTemp).intValue());
                  }
                  else if (typeName.equals("java.sql.Timestamp"))
                  {
                     callSPStmt.setTimestamp(paramIdx, (Timestamp)objTemp);
                  } else
                  {
                     callSPStmt.setObject(paramIdx, objTemp);
                  }
                  paramIdx++;
                  
               }
            }

            // Execute stored proc
            callSPStmt.execute();

            outputValues = new ArrayList<>();
              
            if (aOutputs != null)
            {
               for (i = 0; i < aOutputs.size(); i++)
               {
                  String sTypeName = aOutputs.get(i).getClass().getName();
                  if (sTypeName.equals("java.lang.String")){
                	   // String outputs are read back with the same type choice made at
                	   // registration, so VARCHAR uses getString and any other type uses the
                	   // national-string reader.
                	   if(determineTextDataType() == Types.VARCHAR){
                		   strOutputValue = callSPStmt.getString(i + 1);
            			   outputValues.add(strOutputValue);
            		  }
            		  else{
                		  strOutputValue = getNStringOnCallableStatement(callSPStmt, i + 1);
            			   outputValues.add(strOutputValue);                		  
                	  }
                  }
                  else if (sTypeName.equals("java.lang.Integer"))
                  {
                     int iOutputValue = callSPStmt.getInt(i + 1);
                     outputValues.add(IntegerPool.get(iOutputValue));
                  }
                  else if (sTypeName.equals("java.sql.Timestamp"))
                  {
                     strOutputDateValue = callSPStmt.getTimestamp(i + 1);
                     outputValues.add(strOutputDateValue);
                  }
                  else
                  {
                     outputValues.add(callSPStmt.getObject(i + 1));
                  }
               }
            }
         }
         finally
         {
            // Close Statement
            callSPStmt.close();
         }
         // Return all output values
         
         
         return outputValues;
      }
      catch (SQLException sqlEx)
      {
         if (!storedProcStringBuilderReturned)
         {
            StringBuilderFactory.release(storedProcDDL);
         }
         // Collect the input and output params for the exception
         List<Object> strFullParams = (List<Object>)aInputs;
         List<Object> strOutputList = (List<Object>)aOutputs;
         //add all output param into strFullParams.
         if (strOutputList != null)
         {
            if (strFullParams != null)
            {
               // The outputs are appended to the caller's own input list, so the caller's input
               // list is changed on failure. A null element in either list makes toString throw
               // here.
               strFullParams.addAll(strOutputList);
            } else
            {
               strFullParams = strOutputList;
            }
         }

         if (strFullParams == null)
         {
            strFullParams = new ArrayList<>();
         }

         String[] arrayParams = new String[strFullParams.size()];
         for (int j = 0; j < arrayParams.length; j++)
         {
            arrayParams[j] = strFullParams.get(j).toString();
         }
         DatabaseException dbEx = ExceptionInformation.
         createExceptionDueToDBFailure(sqlEx, 30, "Problem encountered executing a stored procedure", aConnection.getDBName(),
                                       unboundSPCall, (String[]) arrayParams);
         throw dbEx;
      }
   }

   public int determineTextDataType()
   {
      return java.sql.Types.VARCHAR;
   }


   protected boolean isGrantRequired(String aDBName)
   {
      DatabaseConnectionImpl userConn = null;
      DatabaseConnectionImpl adminConn = null;
      ConnectionManager connMgr = null;
      IPRThread thread = null;

      try
      {
         thread = (IPRThread)ThreadContainer.get();
         if (thread == null)
         {
            oLog.error("Unable to determine if admin connection for DB '" + aDBName + "' has been configured. " +
                       "(assuming that it hasn't)");
            return false;
         }
         connMgr = DataProviderBridge.get().getConnectionManager(true, true,null);
         userConn = ((JdbcConnectionManager)connMgr).getConnection(aDBName, thread, false,
                                                                   false);
         //get admin connection. If this throws a BadDatabaseDefinitionException, this method returns false
         adminConn = ((JdbcConnectionManager)connMgr).getConnection(aDBName, thread, false, true);
         // A null admin connection means no admin account is configured, so no grant is needed.
         if (adminConn == null) //means that no admin account has been configured
         {
            return false;
         }
         //get username to use to compare to admin account username
         String userName = null;
         try
         {
            String s = userConn.getMetaData(null).getUserName();
            userName = (s == null ? "" : s);
         }
         catch (SQLException sqle)
         {
            oLog.error("unable to determine user name for non-admin connection.");
            return false; //default to false
         }
         //get username to use to compare to userName
         String adminName = null;
         try
         {
            String s = adminConn.getMetaData(null).getUserName();
            adminName = (s == null ? "" : s);
         }
         catch (SQLException sqle)
         {
            oLog.error("unable to determine user name for non-admin connection.");
            return false; //default to false
         }

         //no grant without an admin user name
         if (adminName.equals(""))
         {
            return false;
         }
         if (adminName.equals(userName)) //same name, no grant needed
         {
            return false;
         }
         return true;
      }
      catch (BadDatabaseDefinitionException bdde)
      {
         oLog.error("'" + aDBName + "' is not a valid database.", bdde);
         return false;
      }
      catch (DatabaseException de)
      {
         oLog.error("Unable to obtain an instance of the connection manager.", de);
         return false;
      }
      finally
      {
         // Both connections are returned in every case, including the early returns above.
         if (userConn != null)
         {
            connMgr.returnConnection(userConn);
         }
         if (adminConn != null)
         {
            connMgr.returnConnection(adminConn);
         }
      }
   }

   /**
    * Returns the query to fetch Recent Updates; empty by default
    *
    * @param tabelName
    * @param aIsMT
    * @return the query
    * @throws ConfigurationException
    * @throws DatabaseException
    */
   public String getRecentsUpdateQuery(String tabelName, boolean aIsMT) throws ConfigurationException, DatabaseException
   {
      return "";
   }

   /**
    * Generates Performance Statistics Queries; none by default
    * @return performanceQueries
    */
   public PerformanceQueries generatePerformanceQueries(String settings)
   {
      return null;
   }

   public void applyCustomProperties(DatabaseConnection aConnection, DatabaseConfiguration aConfiguration,
                                     IPRThread aThread) throws DatabaseException, NotSupportedException
   {

      // The base generator rejects custom connection properties only when they are enabled.
      // Otherwise it does nothing.
      if(CustomPropertiesHelper.isCustomInfoToDBConnectionEnabled(aConfiguration))
      {
         throw new NotSupportedException("Setting Custom properties is not supported for this database");
      }
   }


   public void clearCustomProperties(DataStoreConnection aConnection, String customInfoDataPage)
   throws DatabaseException, NotSupportedException
   {

      // Clearing is rejected only when a custom-info data page is named.
      if (StringUtils.isNotBlank(customInfoDataPage))
      {
         throw new NotSupportedException("Setting Custom properties is not supported for this database");
      }
      return;
   }

   /**
    * Set the bind variable as a National String value on the prepared statement
    *
    * @param aPreparedStatement already initialised prepared statment object
    * @param aBindVariableLocation bind variable index location
    * @param aBindVariableValue bind variable value
    */
   public void setNStringOnPreparedStatement(DatabasePreparedStatement aPreparedStatement, int aBindVariableLocation,
                                             String aBindVariableValue)
   throws SQLException
   {
      aPreparedStatement.setString(aBindVariableLocation, aBindVariableValue);
   }

   /**
    * returns the SQL-escaped String surrounded by single quotes
    */
   protected String getUnicodeDecoratedString(String aStringToConvert)
   {
      StringBuilder sbUnicodeString = StringBuilderFactory.acquire(1024);
      sbUnicodeString
         .append("'")
         .append(DatabaseImpl.escapeSQL(aStringToConvert))
         .append("'");
      return StringBuilderFactory.exchangeForString(sbUnicodeString);
   }

   protected String getNStringOnCallableStatement(DatabaseCallableStatement aCallableStatement, int aIndex)
   throws SQLException
   {
      String strOutputValue = aCallableStatement.getString(aIndex);
      return strOutputValue;
   }

   /**
    * This method checks if the SQLException will result in a duplicate key exception.
    */
   public boolean isDuplicateKeyException(SQLException sqlEx)
   {
      String sqlState = sqlEx.getSQLState();
      int errorCode = sqlEx.getErrorCode();
      // Return true if SQL State specific to Unique Constraint Error or Duplicates Exception
      if (sqlState != null && sqlState.startsWith(SQL_STATE_UNIQUE_CONSTRAINT_ERROR)) 
      {
         if ("23505".equals(sqlState) || ("23000".equals(sqlState) && (errorCode == 1 || errorCode == 2627)))
         {
            return true;
         }
      }
      return false;
   }

   public boolean isDisableAutoCommit(DataStoreConnection connection, ListSpecification aListSpec, int fetchSize)
         throws SQLException
   {
      return false;
   }

   /**
    * returns true if a String to be decorated is too big to be stored in a defragmented class table
    * This generic implementation always returns false.
    * @param aPropertyVal
    * @param aPropertyName property name
    * @param aColumnLength column length
    * @return true if a property should be decorated
    */
   public boolean isPropertyTooLargeForClobColumn(String aPropertyVal, String aPropertyName, int aColumnLength)
   {
      return false;
   }

   /**
    * This method resets the includeSynonymProp property set during call to setIncludeSynonymProp.
    * This method is just an empty method here (as its default implementation). Subclasses of SQLGenerator which
    * deal with different db setup for this will override this method to change the db settings to include synonym
    * properties
    */
   public void resetIncludeSynonymProp(DatabaseConnectionImpl dbConn)
   {
 	  // Nothing to do but we have added this stub to let derived classes provide respective implementation
   }
   public boolean canDefragmentTablesWithBlob(EngineDatabaseTable aTable)
         throws DatabaseException {
      return true;
   }
   
   /**
    * Indicates whether setting the fetch size requires a started database transaction.
    * Defaults to false.
    * @return boolean
    */
   public boolean isTransactionRequiredForSetFetchSize() {
	   return false;
   }
}
