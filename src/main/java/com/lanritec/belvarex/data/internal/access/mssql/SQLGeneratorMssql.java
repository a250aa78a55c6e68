/*
 * Produces SQL Server dialect SQL for the shared generator: column type fragments, ALTER and
 * CREATE INDEX statements, catalog and change-log queries, and a stored-procedure call for unique
 * ids. The type-mapping methods return fragments that begin with a space and end with a comma, and
 * the statement builders join and then trim them. Most query builders return text with positional
 * ? markers, and a second schema marker appears only when the split-schema flag is set, so callers
 * must bind one or two schema values to match. getDataUniqueID runs inside an explicit transaction
 * on the caller's connection and ends that transaction itself on both the success and the error
 * path.
 */
package com.lanritec.belvarex.data.internal.access.mssql;

import com.lanritec.belvarex.common.util.ColumnFormatter;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dialect subclass of SQLGenerator that declares no instance fields of its own; its methods work
 * from their arguments, the inherited members they call and the static logger.
 */
public class SQLGeneratorMssql extends SQLGenerator
{
  
  /**
   * Log variable for logging.
   */
  private static final LogHelper oLog = new LogHelper( SQLGeneratorMssql.class );

  /**
   * CVS version information.
   */
  private static final String VERSION = ModuleVersion.register( "$Id: SQLGeneratorMssql.java 194072 2016-05-23 16:19:22Z devuser $" );

  /**
   * Passes the database information straight to the base-class constructor; useMerge later reads
   * the product version through the inherited mDBInfo.
   */
  public SQLGeneratorMssql(DatabaseInformationImpl aDBInfo)
  {
    super(aDBInfo);
  }

  /**
   * Converts a property string to BigDecimal and truncates it to the column scale when the column
   * reports non-negative decimal digits, a positive length and a type code other than 7; otherwise
   * the value keeps the scale parsed from the string. A non-numeric string makes the BigDecimal
   * constructor throw NumberFormatException.
   */
  @Override
  public BigDecimal getBigDecimalForValue( Column aColumn, String aPropertyValue )
  {
    BigDecimal doubleVal = null;

    if ( aColumn.getDecimalDigits() >= 0 &&
         aColumn.getLength() > 0 && 
         aColumn.getType() != 7 )
    {
      // FLOOR rounds toward negative infinity, not toward zero: with 2 decimal digits "12.349"
      // becomes 12.34, but "-12.341" becomes -12.35.
      doubleVal = new BigDecimal( aPropertyValue ).setScale( aColumn.getDecimalDigits(), RoundingMode.FLOOR );
    }
    else
    {
      doubleVal = new BigDecimal( aPropertyValue );
    }
   
    return doubleVal;
  }
  
  @Override
  public String getAddColumnSQL( String aTableName,
                                 String aClassName,
                                 TableInformation aTableInfo,
                                 List aProperties,
                                 Database aDatabase )
    throws DatabaseException
  {
    // build the stmt
    StringBuilder currentSQL = StringBuilderFactory.acquire( 64 );
    // The whole property list becomes one statement, "alter table T add  col1 type1 col2 type2
    // ...", and each column is followed by its type fragment and a space.
    currentSQL.append( "alter table " );
    Iterator propertyIter = aProperties.iterator();
    // alter table XXX Add
    currentSQL.append( aTableName ).append( " add  " ) ;
    String property = null;

    try
    {
      boolean propertyExistsInDb = false;
      
      // Each property is checked against every existing column before anything is appended, so the
      // first clash aborts the build and no partial statement is returned.
      while ( propertyIter.hasNext() )
      {
        property = (String) propertyIter.next();
        // check to see if they are already part of the class's properties
         
        Iterator columnListIter = aTableInfo.getColumnList().iterator();
        while( columnListIter.hasNext() )
        {
          Column column = (Column) columnListIter.next();
          String columnName = column.getName();
          // ignore case when comparing column names
          if (columnName.compareToIgnoreCase( property ) == 0)
          {
            propertyExistsInDb = true;
            break;
          }
        }

        if ( propertyExistsInDb )
        {
          // Once a clash is found the flag is true and the method throws right away, so the flag
          // never carries over to the next property.
          throw new BadInputException(30,"property already exists in index");
        }

        // Type information is looked up per property against the class and the database, and the
        // column name is formatted using the table's identifier case, so quoting follows the
        // table's existing convention.
        ImmutablePropertyInfo propertyInfo = getImmutablePropertyInfo(property, aClassName, aDatabase);

        currentSQL.append( ColumnFormatter.getFormattedColumn(property, aClassName, aTableInfo.getIdentifierCase(), aDatabase) ).append( " " )
            .append( getColumnTypeForPRPC( propertyInfo, aClassName, property, (DatabaseImpl) aDatabase ) ).append( " " );
      }
    }
    catch( DatabaseException ex )
    {
      // On the error path the pooled builder goes back to the factory before rethrowing; on the
      // normal path exchangeForString turns it into the result instead.
      StringBuilderFactory.release( currentSQL );
      throw ex;
    }
      
    String SQL = StringBuilderFactory.exchangeForString(currentSQL);

    // Drops the last two characters, which are the final type fragment's trailing character and
    // the space after it, then adds one space. Example: "alter table T add  pyA VARCHAR(32), "
    // becomes "alter table T add  pyA VARCHAR(32) ". With an empty list, "alter table T add  "
    // becomes "alter table T add ".
    SQL = StringUtils.concat(0, SQL.substring( 0, SQL.length() - 2 ), " " ); // strip the trailing separator

    return(SQL);
  }
  
  /**
   * Maps the one-character property type to a column type fragment. String-like codes, including a
   * blank, go to setTextField, and fixed codes return fixed types such as " DECIMAL(18,9)," for
   * 'R'. A null property info or an unlisted code throws BadInputException with code 30.
   */
  @Override
  @Deprecated
  public String getColumnType( ImmutablePropertyInfo aPropInfo, String aProperty ) throws DatabaseException
  {
    char propertyType = 's';
    if( aPropInfo != null )
    {
      propertyType = aPropInfo.getType();

      switch( propertyType )
      {
        case ' ':
        case 's':  //string          
        case 'H':  //Proxy          
        case 'I':  //Class Reference         
        case 'i':  //Class Reference    
        case 'T':  //TEXT / WEBTEXT
          // The space, 's', 'H', 'I', 'i' and 'T' codes fall through to one case, so their width
          // comes from setTextField rather than from a constant here.
          return setTextField(aPropInfo);
        case 'B':  //Boolean
        case 'S':  //T/F
          return(" BIT,");
        case 'N':  //Integer
          return(" DECIMAL(18),");
        case 'E':  //Double
          return(" DECIMAL(38,9),");
        case 'R':  //Decimal
          return(" DECIMAL(18,9),");
        case 'M':  //DateTime
          return(" DATETIME,");
        case 'D':  //Date
          // Date and time-of-day values are kept as fixed-width text columns of 8 and 6 characters
          // rather than as native date types.
          return(" VARCHAR(8),");
        case 'C':  //TimeOfDay
          return(" VARCHAR(6),");
        case 'P':  //Password
          return(" VARCHAR(70),");
        default:
          throw new BadInputException(30,StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
      }
    }
    else
    {
      throw new BadInputException(30,StringUtils.concat(0, "No type information avaliable for property: ", aProperty));
    }
  }

  /**
   * legacy version. Don't call directly.
   * @deprecated use instead #getColumnType(ImmutablePropertyInfo aPropInfo, String aProperty)
   * @param aPropInfo the property type name
   * @param aStringRepresentation the precision
   * @param aPropertyName the property name
   * @return the column type fragment
   * @throws DatabaseException
   */
  @Override
  @Deprecated
  public String getColumnType( String aPropInfo, String aStringRepresentation, String aPropertyName ) throws DatabaseException
  {
    // The type name is matched exactly and case-sensitively, so "text" matches nothing and ends in
    // the final BadInputException. A null name fails before the size default is applied.
    if (aPropInfo == null)
    {
      // won't be able to match anything
      throw new BadInputException(30,StringUtils.concat(0, "No type information avaliable for property: ", aPropertyName));
    }

    // if there is no value provided in the STD, use these defaults (basically force extra space)
    aStringRepresentation = ((aStringRepresentation == null) || aStringRepresentation.isEmpty()) ? (aPropInfo.equals("Integer") ? "18" : "32") : aStringRepresentation;

    // be generous when applying these to the data in char and varchar fields
    if( aPropInfo.equals("Text") )
    {
      // The size text goes into the fragment unparsed. A blank size was already replaced with "18"
      // for Integer or "32" for every other name, so a blank-size Text property yields "
      // VARCHAR(32),".
      return(" VARCHAR(" + aStringRepresentation + "),");
    }
    if( aPropInfo.equals("Integer") )
    {
      return(" DECIMAL(" + aStringRepresentation + "),");
    }
    if( aPropInfo.equals("Decimal") )
    {
      // allow for 9 digits after the decimal point
      int precision = StringUtils.parseInt(10, aStringRepresentation, 0, aStringRepresentation.length());
      // Keeps room for nine digits before the point as well as nine after it: a precision of 5
      // becomes 14, giving " DECIMAL(14,9),", while 20 stays " DECIMAL(20,9),". The blank default
      // of 32 gives " DECIMAL(32,9),".
      if (precision < 9)
      {
        aStringRepresentation = Integer.toString( precision + 9 );
      }
      return(" DECIMAL(" + aStringRepresentation + ",9),");
    }
    if( aPropInfo.equals("Double") )
    {
      // allow for 9 digits after the decimal point
      int precision = StringUtils.parseInt(10, aStringRepresentation, 0, aStringRepresentation.length());
      if (precision < 9)
      {
        aStringRepresentation = Integer.toString( precision + 9 );
      }
      return(" DECIMAL(" + aStringRepresentation + ",9),");
    }
    // The fixed types below ignore the size argument completely; only Text, Integer, Decimal,
    // Double and Identifier use it.
    if( aPropInfo.equals("DateTime") )
    {
      return(" DATETIME,");
    }
    else if( aPropInfo.equals("Date") )
    {
      return(" VARCHAR(8),");
    }
    else if( aPropInfo.equals("TimeOfDay") )
    {
      return(" VARCHAR(6),");
    }
    else if( aPropInfo.equals("TrueFalse") )
    {
      return(" BIT,");
    }
    else if( aPropInfo.equals("Password") )
    {
      return(" VARCHAR(70),");
    }

    // Identifier keeps the given size as-is. "LongText" is not recognised by this method and
    // reaches the exception, unlike getColumnTypeForBIX.
    if( aPropInfo.equals("Identifier") )
    {
      // special case - no increase in precision
      return(" VARCHAR(" + aStringRepresentation + "),");
    }
    
    throw new BadInputException(30,StringUtils.concat(0, "Type Not Supported for property: ", aPropertyName));
  }

  @Override
  protected String getTypeDateTimeString()
  {
    // Unlike the other fragments, this one has a trailing comma but no leading space.
    return( "DATETIME," );
  }

  /**
   * Reports MERGE support from the product version: 10.50 and later 10.x releases qualify, as does
   * any major version of 11 or above. Example: 10.0 gives false, 10.50 gives true, 12.0 gives
   * true, 9.x gives false.
   */
  @Override
  public boolean useMerge() {
    // ONLY MSSQL 10.50 AND AFTER SUPPORTS MERGE
    boolean isSupported = false;
    if (( mDBInfo.getProductMajorVersion() == 10 &&
          mDBInfo.getProductMinorVersion() >= 50 ) ||
        mDBInfo.getProductMajorVersion() >= 11 )
    {
      isSupported = true;
    }

    return( isSupported );
  }

  /**
   * Follows the same matching, size default and precision rules as the legacy string-based
   * getColumnType, with two differences: TimeOfDay maps to a native DATETIME, and LongText is
   * accepted as VARCHAR(MAX).
   */
  @Override
  public String getColumnTypeForBIX(  String aPropInfo,
                                      String aStringRepresentation,
                                      String aPropertyName ) throws DatabaseException    
  {

    if (aPropInfo == null)
    {
      // won't be able to match anything
      throw new BadInputException(30,StringUtils.concat(0, "No type information avaliable for property: ", aPropertyName));
    }

    // if there is no value provided in the STD, use these defaults (basically force extra space)
    aStringRepresentation = ((aStringRepresentation == null) || aStringRepresentation.isEmpty()) ? (aPropInfo.equals("Integer") ? "18" : "32") : aStringRepresentation;

    // be generous when applying these to the data in char and varchar fields
    if( aPropInfo.equals("Text") )
    {
      return(" VARCHAR(" + aStringRepresentation + "),");
    }
    if( aPropInfo.equals("Integer") )
    {
      return(" DECIMAL(" + aStringRepresentation + "),");
    }
    // Decimal and Double produce the same fragment. For example, size "4" becomes precision 13,
    // giving " DECIMAL(13,9),".
    if( aPropInfo.equals("Decimal") )
    {
      // allow for 9 digits after the decimal point
      int precision = StringUtils.parseInt(10, aStringRepresentation, 0, aStringRepresentation.length());
      if (precision < 9)
      {
        aStringRepresentation = Integer.toString( precision + 9 );
      }
      return(" DECIMAL(" + aStringRepresentation + ",9),");
    }
    if( aPropInfo.equals("Double") )
    {
      // allow for 9 digits after the decimal point
      int precision = StringUtils.parseInt(10, aStringRepresentation, 0, aStringRepresentation.length());
      if (precision < 9)
      {
        aStringRepresentation = Integer.toString( precision + 9 );
      }
      return(" DECIMAL(" + aStringRepresentation + ",9),");
    }
    if( aPropInfo.equals("DateTime") )
    {
      return(" DATETIME,");
    }
    else if( aPropInfo.equals("Date") )
    {
      return(" VARCHAR(8),");
    }
    else if( aPropInfo.equals("TimeOfDay") )
    {
      // Here time-of-day becomes a native DATETIME column, while both getColumnType variants and
      // getColumnTypeOverride use VARCHAR(6).
      return(" DATETIME,");
    }
    else if( aPropInfo.equals("TrueFalse") )
    {
      return(" BIT,");
    }
    else if( aPropInfo.equals("Password") )
    {
      return(" VARCHAR(70),");
    }

    if( aPropInfo.equals("Identifier") )
    {
      // special case - no increase in precision
      return(" VARCHAR(" + aStringRepresentation + "),");
    }

    // Only this mapping has an unbounded text type; every other text width comes from the size
    // argument or a fixed number.
    if( aPropInfo.equals("LongText") )
    {
      return(" VARCHAR(MAX),");
    }

    throw new BadInputException(30,StringUtils.concat(0, "Type Not Supported for property: ", aPropertyName));
  }

  /**
   * Like the type-code getColumnType, but the caller's size replaces the per-type defaults.
   * Example: 'R' with aSize 40 gives " DECIMAL(40,9),", and 's' with aSize 255 gives "
   * VARCHAR(255),". The size is inserted as given, with no nine-digit adjustment.
   */
  @Override
  public String getColumnTypeOverride( ImmutablePropertyInfo aPropInfo, String aProperty , int aSize ) throws DatabaseException
  {
    char propertyType = 's';
    if( aPropInfo != null )
    {
      propertyType = aPropInfo.getType();

      switch( propertyType )
      {
        case ' ':
        case 's':  //string          
        case 'H':  //Proxy          
        case 'I':  //Class Reference         
        case 'i':  //Class Reference   
        case 'T':  //Embedded data
          return(" VARCHAR(" + aSize + "),");
        case 'B':  //Boolean
        case 'S':  //T/F
          // Booleans become a five-character text column in this mapping, not BIT as in
          // getColumnType.
          return(" VARCHAR(5),");
        case 'N':  //Integer
          return(" DECIMAL(" + aSize + "),");
        case 'E':  //Double
          return(" DECIMAL(" + aSize + ",9),");
        case 'R':  //Decimal
          return(" DECIMAL(" + aSize + ",9),");
        case 'M':  //DateTime
          return(" DATETIME,");
        case 'D':  //Date
          return(" VARCHAR(8),");
        case 'C':  //TimeOfDay
          return(" VARCHAR(6),");
        case 'P':  //Password
          return(" VARCHAR(" + aSize + "),");
        default:
          throw new BadInputException(30,StringUtils.concat(0, "Type Not Supported for property: ", aProperty));
      }
    }
    else
    {
      throw new BadInputException(30,StringUtils.concat(0, "No type information avaliable for property: ", aProperty));
    }
  }

  /**
   * Builds the fixed list of standard columns as one comma-joined string. Every entry, including
   * the last, ends with a comma, so whatever text follows must either continue the column list or
   * remove that comma.
   */
  @Override
  public String addDefaultColumns()
  {
    String sql = "";
    sql = StringUtils.concat(0, sql, "pxCommitDateTime DATETIME NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateDateTime DATETIME NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateOpName VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateOperator VARCHAR (128) NULL,");
    sql = StringUtils.concat(0, sql, "pxCreateSystemID VARCHAR  (32) NULL,");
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
    // pzInsKey is the only standard column declared NOT NULL; every other default column allows
    // nulls.
    sql = StringUtils.concat(0, sql, "pzInsKey VARCHAR (255) NOT NULL,");
    return (sql);
  }


  /**
   * Asks the server for the current default schema of the connection's user and returns the first
   * column of the first row, trimmed. The result is null when no statement could be created or the
   * query returns no row.
   */
  @Override
  public String getSchemaName( DatabaseConnectionImpl aConnection ) throws SQLException
  {
    String schemaSQL = "";
    
      Statement createStatement = null;
      String schemaName = null;
      schemaSQL = "select schema_name()";
      ResultSet rs = null;
      try
      {
        createStatement = this.createStatement( aConnection );       
        // createStatement may return null, and then no query runs and rs stays null, which the
        // next check handles.
        if ( createStatement != null )
        {
          rs = createStatement.executeQuery( schemaSQL);
        }              
        if(rs != null && rs.next())
        {     
          schemaName = rs.getString(1).trim();
        }
      }
      finally
      {       
        // The result set is closed before its statement. Exceptions from either close are ignored
        // so that they never replace the schema name or an exception already in flight.
        if( rs != null )
        {
          try
          {
            rs.close();
          }
          catch(SQLException e )
          {
          }
          finally
          {
            rs = null;
          }        
        }
        if ( createStatement != null )
        {
          try
          {
            createStatement.close();
          }
          catch( SQLException e )
          {
          }
          finally
          {
            createStatement = null;
          }
        }
        
      }

    return schemaName;    
}
  
    /**
     * This method generates the alter sql.
     * For the mssql generator the column datatype should be properly passed and appended to the created sql and the Map object should contain the
     * properties to be added to the table that has to be altered.
     *                                                                                                                                             
     * @param aPropertiesAddedMap : a Map object with key and value pairs. key: newly Added property, Value: ColumnDatatype of the property.
     * @param aTableName : the name of the table that has to be altered SQL will be part of alter statements. 
     * @param aWriter: the writer to which the given argument should be written and appended with QuerySeparator.
     * @exception IOException throws the exception while writing the content to the writer.
     */        
    @Override
    public void generateAlterSQL( Map aPropertiesAddedMap, String aTableName, Writer aWriter ) throws IOException 
    {               
        
           // Writes one separate ALTER statement per map entry, in the map's key iteration order,
           // and ends each with the inherited query separator and a newline. Column names are
           // written exactly as given, without the identifier formatting that getAddColumnSQL
           // applies.
           Iterator PropertiesAddedIterator = aPropertiesAddedMap.keySet().iterator();
           while ( PropertiesAddedIterator.hasNext() )
           {
               String property = (String) PropertiesAddedIterator.next();
               String columnType = (String) aPropertiesAddedMap.get( property );
               
                // build the stmt
               StringBuilder currentSQL = StringBuilderFactory.acquire( 64 );
               currentSQL.append( "alter table " );
               // alter table XXX Add
               currentSQL.append( aTableName ).append( " add  " ) ;        
               // Type fragments from this class start with a space, so the text reads "alter table
               // T add  pyAge  DECIMAL(18),", which has two spaces before the type.
               currentSQL.append(property).append( " " ).append(columnType);
               
               String SQL = StringBuilderFactory.exchangeForString(currentSQL); 
               
               // The test uses the trimmed text, but the cut is made in the untrimmed text at the
               // last comma, so trailing whitespace after the comma is removed too. Example:
               // "...pyAge  DECIMAL(18), " becomes "...pyAge  DECIMAL(18)".
               if(SQL.trim().endsWith(","))
               {
                 int index = SQL.lastIndexOf(",");
                 if(index != -1)
                 {
                   SQL = SQL.substring(0,index);
                 }
               }        
               aWriter.write( SQL + getQuerySeparator() + "\n");
           }           
    }    
   
  @Override
  public String getQueryForForeignKeyDependencies() {
    // Takes two parameters, schema and then table, which go into T-SQL variables. The first branch
    // lists the tables that the given table references through foreign keys, and the second lists
    // the tables that reference it. UNION removes tables that appear in both lists.
    return "DECLARE @schema_name nvarchar(128); SET @schema_name = ?; DECLARE @table_name nvarchar(128); SET @table_name = ?; SELECT sch2.name AS [schema_name], tab2.name AS [table_name] FROM sys.foreign_key_columns fkc INNER JOIN sys.objects obj ON obj.object_id = fkc.constraint_object_id INNER JOIN sys.tables tab1 ON tab1.object_id = fkc.parent_object_id INNER JOIN sys.columns col1 ON col1.column_id = parent_column_id AND col1.object_id = tab1.object_id INNER JOIN sys.tables tab2 ON tab2.object_id = fkc.referenced_object_id INNER JOIN sys.columns col2 ON col2.column_id = referenced_column_id AND col2.object_id = tab2.object_id INNER JOIN sys.schemas sch1 ON tab1.schema_id = sch1.schema_id INNER JOIN sys.schemas sch2 ON tab2.schema_id = sch2.schema_id WHERE sch1.name = @schema_name AND tab1.name = @table_name UNION SELECT sch1.name AS [schema_name], tab1.name AS [table_name] FROM sys.foreign_key_columns fkc INNER JOIN sys.objects obj ON obj.object_id = fkc.constraint_object_id INNER JOIN sys.tables tab1 ON tab1.object_id = fkc.parent_object_id INNER JOIN sys.columns col1 ON col1.column_id = parent_column_id AND col1.object_id = tab1.object_id INNER JOIN sys.tables tab2 ON tab2.object_id = fkc.referenced_object_id INNER JOIN sys.columns col2 ON col2.column_id = referenced_column_id AND col2.object_id = tab2.object_id INNER JOIN sys.schemas sch1 ON tab1.schema_id = sch1.schema_id INNER JOIN sys.schemas sch2 ON tab2.schema_id = sch2.schema_id WHERE sch2.name = @schema_name AND tab2.name = @table_name";    
  }
  
  /**
   * Finds base tables in the bound schema or schemas that have no latest CREATE TABLE row in the
   * change log. Tables count only if INFORMATION_SCHEMA.COLUMNS has at least two rows for that
   * table name with the column names pzInsKey or pxObjClass. The change-log schema is written into
   * the text, so only the one or two schema markers are bound.
   */
  @Override
  public String getQueryForCustomerAddedTables( String aSchemaName, boolean aIsSplitSchema )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "select TABLE_SCHEMA,table_name from INFORMATION_SCHEMA.TABLES schemaTables where (" +
               "TABLE_SCHEMA=? " + (aIsSplitSchema ? "or TABLE_SCHEMA=?)" : ")" ) + " and TABLE_TYPE='BASE TABLE' " );
    sb.append(" and table_name in ("+
              "select table_name from INFORMATION_SCHEMA.COLUMNS where COLUMN_NAME in ('pzInsKey','pxObjClass') group by TABLE_NAME "+
    		  "having COUNT(*) > 1 )");
    sb.append( " and not exists" );
    // The correlated NOT EXISTS matches both table name and schema, so a table logged under
    // another schema still counts as not logged here.
    sb.append( " (SELECT pySchemaName,pyTableName FROM "+ aSchemaName +".pr_changelog WHERE pyLatest='1' and pyOperation='CREATE TABLE' and pyTableName = schemaTables.TABLE_NAME and pySchemaName=schemaTables.TABLE_SCHEMA)" );
    return sb.toString();
  }
  
  /**
   * Lists the latest CREATE TABLE change-log rows for either of the two database names whose table
   * no longer appears in the catalog for the bound schema or schemas. The database names are
   * written into the text as quoted literals, and only the schema markers are bound.
   */
  @Override
  public String getQueryForCustomerDroppedTables(String aDBName , String aPegaDataDbName, String aSchemaName, boolean aIsSplitSchema )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "select pyDatabaseName, pySchemaName, pyTableName FROM "+ aSchemaName +".pr_changelog WHERE pyLatest='1' and pyOperation='CREATE TABLE' " );
    sb.append(" and (pyDatabaseName='" + aDBName + "'or pyDatabaseName='" + aPegaDataDbName + "')");
    sb.append( " and not exists" );
    sb.append( " (select table_name from INFORMATION_SCHEMA.TABLES where (" +
               "TABLE_SCHEMA=? " + (aIsSplitSchema ? "or TABLE_SCHEMA=?)" : ")" ) + " and "+ aSchemaName +".pr_changelog.pyTableName = TABLE_NAME" );
    sb.append( " and "+ aSchemaName +".pr_changelog.pySchemaName=TABLE_SCHEMA)" );
    return (sb.toString());
  }

  /**
   * Finds columns of base tables in the bound schema or schemas that have no latest ADD COLUMN
   * change-log row with the same schema, table and column. Tables must have a latest CREATE TABLE
   * row and must pass the same two-column test on pzInsKey and pxObjClass.
   */
  @Override
  public String getQueryForCustomerAddedColumns( String aSchemaName, boolean aIsSplitSchema )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "select table_schema,table_name,column_name from INFORMATION_SCHEMA.COLUMNS schemaColumns" );
    sb.append( " where (TABLE_SCHEMA=? " + (aIsSplitSchema ? "or TABLE_SCHEMA=?)" : ")" ) );
    sb.append(" and table_name IN (SELECT table_name FROM INFORMATION_SCHEMA.TABLES WHERE table_type='BASE TABLE')");
    sb.append(" and table_name in (select table_name from INFORMATION_SCHEMA.COLUMNS where COLUMN_NAME in ('pzInsKey','pxObjClass') group by TABLE_NAME having COUNT(*) > 1 )");
    sb.append( " and table_name in (select distinct pyTableName from "+ aSchemaName +".pr_changelog WHERE pyLatest='1' and pyOperation='CREATE TABLE' )" );
    sb.append( " and not exists" );
    sb.append( " (SELECT pySchemaName,pyTableName,pyColumnName FROM "+ aSchemaName +".pr_changelog WHERE pyLatest='1' and pyOperation='ADD COLUMN'" );
    sb.append( " and pyTableName = schemaColumns.TABLE_NAME" );
    sb.append( " AND pyColumnName = schemaColumns.COLUMN_NAME" );
    sb.append( " and pySchemaName = schemaColumns.TABLE_SCHEMA)" );
    return (sb.toString());
  }

  /**
   * Lists the latest ADD COLUMN change-log rows for either database name whose column is missing
   * from the bound schema or schemas. Only rows whose table name still exists somewhere in the
   * catalog are included, because the final EXISTS does not filter by schema.
   */
  @Override
  public String getQueryForCustomerDroppedColumns(String aDBName , String aPegaDataDbName, String aSchemaName,boolean aIsSplitSchema )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( " SELECT pyDatabaseName,pySchemaName,pyTableName,pyColumnName FROM "+ aSchemaName +".pr_changelog WHERE  pyLatest='1' and pyOperation='ADD COLUMN'" );
    sb.append(" and (pyDatabaseName='" + aDBName + "' or pyDatabaseName='" + aPegaDataDbName + "')");
    sb.append( " AND not exists" );
    sb.append( " (select table_name,column_name from INFORMATION_SCHEMA.columns WHERE (" +
               "TABLE_SCHEMA=? " + (aIsSplitSchema ? "or TABLE_SCHEMA=?)" : ")" ) + "  and "+ aSchemaName +".pr_changelog.pyTableName = TABLE_NAME AND" );
    sb.append( " "+ aSchemaName +".pr_changelog.pyColumnName = COLUMN_NAME and "+ aSchemaName +".pr_changelog.pySchemaName=TABLE_SCHEMA )" );
    sb.append( " AND exists (select table_name from INFORMATION_SCHEMA.tables where "+ aSchemaName +".pr_changelog.pyTableName = TABLE_NAME)" );
    return (sb.toString());
  }

  /**
   * Builds a CREATE INDEX statement, and any null argument leaves its part empty. Example: type
   * "unique", index IX1, schema dbo, table pr_x and column pyA give "CREATE UNIQUE INDEX IX1 ON
   * dbo.PR_X (pyA)", with the column formatted for mixed identifier case. A null type gives
   * "CREATE  INDEX", with two spaces.
   */
  @Override
  public String createIndexQuery( String aTableName,
                                  String aColumnName,
                                  String aIndexName, 
                                  String aIndexType,
                                  String aSchemaName, 
                                  String aDBName ) throws DatabaseException
  {
    StringBuilder sql = StringBuilderFactory.acquire();
    try
    {
      // We want the formatted column name such that if it's
      // all in upper case it should be unquoted and if it's mixed case if should be quoted 
      sql.append( "CREATE " ).append( aIndexType != null ? aIndexType.toUpperCase() : "" );
      sql.append( " INDEX " ).append( aIndexName != null ? aIndexName : "" );
      sql.append( " ON " ).append( aSchemaName != null ? aSchemaName + "." : "" );
      // The table name is upper-cased without any formatting, while the column goes through
      // ColumnFormatter and may therefore come back quoted.
      sql.append( aTableName != null ? aTableName.toUpperCase() : "" ); //table names are always uppercase
      sql.append( " (" ).append( aColumnName != null ? ColumnFormatter.getFormattedColumn( aColumnName,  IDatabaseInformation.IdentifierCase.MIXED, aDBName ) : "" );
      sql.append( ")" );
    }
    catch( DatabaseException ex )
    {
      // Releases the pooled builder when column formatting fails, so that the exception does not
      // leave it checked out.
      StringBuilderFactory.release( sql );
      throw ex;
    }
    
    return( StringBuilderFactory.exchangeForString( sql ) );
  }

  /**
   * Returns one row per index column for non-unique, non-primary-key indexes on user tables in the
   * bound schema or schemas, with the columns aliased TABLE_SCHEMA, INDEX_NAME, TABLE_NAME and
   * COLUMN_NAME. An index over two columns therefore gives two rows.
   */
  @Override
  public String getAllIndexesQuery( boolean aIsSplitSchema )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "select SCHEMA_NAME as \"TABLE_SCHEMA\",INDEX_NAME as \"INDEX_NAME\",TABLE_NAME as \"TABLE_NAME\",COLUMN_NAME as \"COLUMN_NAME\" from  (" );
    sb.append(" select s.name as \"SCHEMA_NAME\",i.name as \"INDEX_NAME\",t.name as \"TABLE_NAME\",col.name as \"COLUMN_NAME\" from sys.indexes i inner join sys.index_columns ic on i.object_id = ic.object_id and");
    sb.append(" i.index_id =ic.index_id");
    sb.append(" inner join sys.columns col on ic.object_id=col.object_id and ic.column_id = col.column_id");
    sb.append(" inner join sys.tables t on i.object_id=t.object_id");
    sb.append(" inner join sys.schemas s on t.schema_id = s.schema_id");
    sb.append(" where i.is_primary_key=0 and i.is_unique =0 and i.is_unique_constraint=0 and t.is_ms_shipped=0");
    sb.append( " and (s.name=? " + (aIsSplitSchema ? "or s.name=?)" : ")" ) );
    sb.append(" ) res");
    return sb.toString();
  }

  /**
   * Lists latest CREATE TABLE change-log rows whose change source is the shipped marker and whose
   * table is missing from the bound schema or schemas. The operation literal comes from the shared
   * change-log constants rather than being typed here.
   */
  @Override
  public String getQueryForShippedDroppedTables(String aRulesSchema, boolean isSplitSchema )
  {
    StringBuilder sb = new StringBuilder();
    sb.append(new StringBuilder()
        .append("SELECT pyDatabaseName,pySchemaName,pyTableName FROM ")
        .append(aRulesSchema)
        .append(".pr_changelog WHERE pyLatest='1' and pyOperation='")
        .append(ChangeLogConstants.operationType.CREATE_TABLE.toString())
        .append("' and pyChangeSource ='")
        .append("PRPC-Shipped")
        .append("' and not exists")
        .toString());
    sb.append( " (select table_name from INFORMATION_SCHEMA.TABLES where (table_Schema=?");
    // The second schema marker is added only for split schemas, so the caller must bind one schema
    // value or two to match.
    if(isSplitSchema) {
      sb.append( " or table_Schema=?");
    }
    sb.append(") and "+ aRulesSchema +".pr_changelog.pyTableName = TABLE_NAME" );
    sb.append( " and "+ aRulesSchema +".pr_changelog.pySchemaName=TABLE_SCHEMA)" );
    return (sb.toString());

  }

  /**
   * Lists latest shipped ADD COLUMN change-log rows whose column is missing from the bound schema
   * or schemas, limited to tables whose name still exists somewhere in the catalog.
   */
  @Override
  public String getQueryForShippedDroppedColumns(String aRulesSchema, boolean isSplitSchema )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( " SELECT pyDatabaseName,pySchemaName,pyTableName,pyColumnName FROM "+ aRulesSchema +".pr_changelog WHERE  pyLatest='1' and pyOperation='ADD COLUMN'" );
    sb.append(" and pyChangeSource='PRPC-Shipped'");
    sb.append( " AND not exists" );
    sb.append( " (select table_name,column_name from INFORMATION_SCHEMA.columns WHERE (table_Schema=?");
    if(isSplitSchema) {
      sb.append( " or table_Schema=?");
    }
    sb.append(") and "+ aRulesSchema +".pr_changelog.pyTableName = TABLE_NAME AND" );
    sb.append( " "+ aRulesSchema +".pr_changelog.pyColumnName = COLUMN_NAME and "+ aRulesSchema +".pr_changelog.pySchemaName=TABLE_SCHEMA )" );
    sb.append( " AND exists (select table_name from INFORMATION_SCHEMA.tables where "+ aRulesSchema +".pr_changelog.pyTableName = TABLE_NAME)" );
    return (sb.toString());
  }

  /**
   * Returns upper-cased index, table and column names for non-unique, non-primary-key indexes on
   * tables that exist in the bound schema or schemas and appear in any shipped change-log row. The
   * table filters compare names only, not schemas.
   */
  @Override
  public String getShippedIndexesQuery(String aRulesSchema, boolean isSplitSchema )
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "select upper(INDEX_NAME) as \"INDEX_NAME\",upper(TABLE_NAME) as \"TABLE_NAME\",upper(COLUMN_NAME) as \"COLUMN_NAME\" from  (" );
    sb.append(" select i.name as \"INDEX_NAME\",t.name as \"TABLE_NAME\",col.name as \"COLUMN_NAME\" from sys.indexes i inner join sys.index_columns ic on i.object_id = ic.object_id and");
    sb.append(" i.index_id =ic.index_id");
    sb.append(" inner join sys.columns col on ic.object_id=col.object_id and ic.column_id = col.column_id");
    sb.append(" inner join sys.tables t on i.object_id=t.object_id");
    sb.append(" where i.is_primary_key=0 and i.is_unique =0 and i.is_unique_constraint=0 and t.is_ms_shipped=0");
    sb.append( " ) res where res.TABLE_NAME in (select table_name from INFORMATION_SCHEMA.TABLES where (table_Schema=?" );
    if(isSplitSchema) {
      sb.append(" or table_Schema=?");
    }
    sb.append(") ) and res.TABLE_NAME in (select distinct pyTableName from " + aRulesSchema + ".pr_changelog where pyChangeSource = '");
    sb.append("PRPC-Shipped");
    sb.append("')");
    return sb.toString();
  }

  /**
   * Returns SQL statements for updating the version columns for rows in the cloned schema
   * Returns a Map of SQL strings with the following structure
   * RuleSet->   List of SQL to be executed
   */
  @Override
  public Map<String, Set<String>> getUpdateQueriesForClonedTables()
  {
    // Each statement is only a SET ... WHERE tail with no UPDATE and no table name; the caller is
    // expected to add those for each cloned table of the "Rule-" group, which is the map key.
    Map<String, Set<String>> updateQueriesMap = new HashMap<String, Set<String>>();
    Set<String> updateQueries = new HashSet<String>();

    StringBuilder sb = StringBuilderFactory.acquire(256);
    // For an eight-character version string, takes the two characters at positions 1, 4 and 7 as
    // major, minor and patch. Example: "07-10-15" gives 07, 10 and 15. The WHERE clause requires
    // all three parts to be numeric.
    sb.append("SET pzRuleSetVersionMajor = SUBSTRING(PYRULESETVERSION,1,2), " +
        "pzRuleSetVersionMinor = SUBSTRING(PYRULESETVERSION,4,2),");
    sb.append(" pzRuleSetVersionPatch = SUBSTRING(PYRULESETVERSION,7,2) WHERE LEN(LTRIM(RTRIM(PYRULESETVERSION))) = 8 AND ");
    sb.append(" (ISNUMERIC(SUBSTRING(PYRULESETVERSION,1,2)) = 1 AND ");
    sb.append(" ISNUMERIC(SUBSTRING(PYRULESETVERSION,4,2)) = 1 AND ");
    sb.append(" ISNUMERIC(SUBSTRING(PYRULESETVERSION,7,2)) = 1) ");
    updateQueries.add(StringBuilderFactory.exchangeForString(sb));
    sb = StringBuilderFactory.acquire(256);
    // Sets every part to -1 for exactly the rows the first statement skips: null, a trimmed length
    // other than 8, or any non-numeric part. The two conditions do not overlap, so the HashSet's
    // undefined iteration order does not affect the result.
    sb.append("SET pzRuleSetVersionMajor = -1, pzRuleSetVersionMinor = -1, pzRuleSetVersionPatch = -1 WHERE " +
        "PYRULESETVERSION IS NULL OR LEN(LTRIM(RTRIM(PYRULESETVERSION))) != 8 OR ");
    sb.append(" (LEN(LTRIM(RTRIM(PYRULESETVERSION))) = 8 AND ");
    sb.append(" (ISNUMERIC(SUBSTRING(PYRULESETVERSION,1,2)) = 0 OR ISNUMERIC(SUBSTRING(PYRULESETVERSION," +
        "4,2)) = 0 OR ISNUMERIC(SUBSTRING(PYRULESETVERSION,7,2)) = 0))");
    updateQueries.add(StringBuilderFactory.exchangeForString(sb));
    updateQueriesMap.put("Rule-",updateQueries);

    return updateQueriesMap;
  }

  /**
   * helper SQL to find all triggers with their tables
   * @return the query
   */
  @Override
  public String getQueryForAllTriggers()
  {
    // Returns one row per trigger from every schema, with the table and trigger names upper-cased;
    // it takes no parameters.
    return "select upper(tbl.name) as \"TABLE_NAME\",upper(trig.name)  as \"TRIGGER_NAME\" from  sys.tables tbl , sys.triggers trig where trig.parent_id=tbl.object_id";
  }

  @Override
  public String getDataUniqueID(DatabaseImpl aDB, DatabaseConnectionImpl aConn, String aPrefix, String aPyOrganization, String aSuffix, String aTenantID) throws SQLException, ConfigurationException, DatabaseException
  {
    // A configured custom procedure is only logged as a warning, and the built-in procedure is
    // still called.
    if (aDB.getCustomUniqueIdProcedure() != null && ! aDB.getCustomUniqueIdProcedure().isEmpty())
    {
      // just warn here rather than throwing an exception
      oLog.warn("Custom stored procedure specified on non-Postgres platform. Ignoring");
    }
    String aResult = "";
    // check if it is a MT Node or not
    boolean isTenantIDPresent = !StringUtils.isBlank(aTenantID);
    
    // The procedure's schema is the schema of the table behind the Data-UniqueID class, so the
    // call always targets wherever that class's table lives.
    String classSchema= (DataProviderBridge.get().getClass("Data-UniqueID").getTable()).getSchemaNameForTable(false);

    // The call has four markers: an output VARCHAR first, then prefix, organization and suffix. A
    // fifth marker for the tenant id is added only when the tenant id is not blank, so the text
    // and the binding below must stay in step.
    String uniqueIdQuery = "{call " + classSchema + ".sppc_data_uniqueid_withouttran (?, ?, ?, ? ";
    if (isTenantIDPresent)
    {
      uniqueIdQuery = StringUtils.concat(0, uniqueIdQuery, ",? ");
    }
    uniqueIdQuery = StringUtils.concat(0, uniqueIdQuery,  ")}");
    
    
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Starting getDataUniqueID(\"" + aPyOrganization + "\", \"" + aPrefix + "\", \"" + aSuffix + "\", \"" + aTenantID+ "\")");
    }

    // Turns off auto-commit and starts a transaction on the caller's connection. Each exit path
    // below must end it: a rollback on a call failure, or a commit after success.
    DatabaseImpl.setAutoCommitOffAndStartTransaction(aConn);
    try
    {
      DatabaseCallableStatement cs = null;
      try
      {
        cs = aConn.prepareCall(uniqueIdQuery, null, "pc_data_uniqueid");
        cs.registerOutParameter(1, Types.VARCHAR);
        cs.setString(2, aPrefix);
        cs.setString(3, aPyOrganization);
        cs.setString(4, aSuffix);
        if (isTenantIDPresent)
        {
          cs.setString(5, aTenantID);
        }
        cs.execute();

        aResult = cs.getString(1);
      }
      catch (SQLException sqlEx)
      {
        oLog.error("Unable to execute " + uniqueIdQuery + "  " + sqlEx.getSQLState() + ":" + sqlEx.getErrorCode(), sqlEx);
        if (oLog.isDebugEnabled())
        {
          sqlEx.printStackTrace();
        }
        // Rolls back and restores auto-commit before rethrowing. The outer handler then logs the
        // same exception again and rethrows it unchanged.
        DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(false, aConn);
        throw sqlEx;
      }
      finally
      {
        if (cs != null)
        {
          try
          {
            cs.close();
          }
          catch (SQLException e)
          {
          }
        }
      }
      // The commit runs only after the statement has been closed. An SQLException thrown by this
      // call goes only to the outer handler, which logs and rethrows it.
      DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(true, aConn);
      oLog.info("Get Data Unique ID Called: " + aResult);
    }
    catch (SQLException sqlEx)
    {
      oLog.error( "SQL Error occured while calling " + uniqueIdQuery + "  " + sqlEx.getSQLState() + ":" + sqlEx.getErrorCode(), sqlEx);
      if (oLog.isDebugEnabled())
      {
        sqlEx.printStackTrace();
      }
      throw sqlEx;
    }
    // The procedure reports its own failures through the output value, not through an SQL error. A
    // value starting with "SP_ERROR:" therefore becomes an SQLException after the transaction has
    // already been committed.
    if (aResult.startsWith("SP_ERROR:"))
    {
      StringBuilder errorMsg  = new StringBuilder("Stored procedure failed to create a unique id due to a database error: ");
      errorMsg.append(aResult);
      if (oLog.isDebugEnabled())
      {
        throw new SQLException(errorMsg.toString());
      }
      else
      {
        throw new SQLException(errorMsg.toString());
      }
    }
    else
    {
      return aResult;
    }
  }

  @Override
  public int determineTextDataType()
  {
    // Fixed type code that this dialect reports for text data.
    return ( -9 );
  }

  @Override
  public String getQueryForTablesWithColumn()
  {
    // Takes two markers, bound in this order: the column name, then the schema. Only base tables
    // are returned.
    String query = "SELECT isc.table_name FROM information_schema.columns isc INNER JOIN information_schema.tables ist"
        + " ON ( ist.table_type = 'BASE TABLE'" + " AND isc.column_name = ?"
        + " AND ist.table_name = isc.table_name"
        + " AND isc.table_schema = ?"
        + " AND isc.table_schema = ist.table_schema) ";
    return query;
  }

  /**
   * Builds the query that updates a row of the given recents table,
   * using the ROW_NUMBER() function to pick the oldest row when needed.
   * @param tableName the table to update
   * @param aIsMT whether tenant id conditions are added
   * @return the update query
  */
 @Override
 public String getRecentsUpdateQuery(String tableName, boolean aIsMT)throws  ConfigurationException, DatabaseException
{

  // Builds an UPDATE that overwrites one row of a recents table and picks the row with nested CASE
  // subqueries. If the operator already has a row with the given record key, that row is used.
  // Otherwise the lowest-numbered row with a null update time is used, and if there is none, the
  // lowest-numbered row among those with the operator's earliest update time is used. Without
  // tenant conditions there are 15 markers in this order: six SET values, record key, operator,
  // operator, operator, operator, operator, record key, operator, operator. With aIsMT a tenant id
  // follows each of the seven operator groups, giving 22 markers.
  StringBuilder sb = StringBuilderFactory.acquire(256);
  sb.append("UPDATE ");
  sb.append(tableName);
  sb.append(" SET pyContentType = ?, pyClassName = ?, pzPVStream = ?, pxUpdateDateTime = ?,").
     append("pyRecordKey = ?, pyLabel =? where pzRecordNumber = (");
  sb.append("SELECT CASE WHEN(SELECT COUNT(*) FROM ");
  sb.append(tableName);
  sb.append(" WHERE pyRecordKey = ? AND pxUpdateOpName = ?");
  if (aIsMT)
  {
    sb.append(" and pzTenantId = ?");
  }
  sb.append(") = 0 THEN CASE WHEN (SELECT COUNT(*) FROM ").append(tableName).append(" WHERE pxUpdateDateTime IS NULL AND pxUpdateOpName = ? ");
  if (aIsMT)
  {
    sb.append(" and pzTenantId = ?");
  }
  sb.append(") > 0 THEN (SELECT MIN(pzRecordNumber) FROM ")
      .append(tableName)
      .append(" WHERE pxUpdateDateTime IS NULL AND pxUpdateOpName =? ");
  if (aIsMT)
  {
    sb.append("and pzTenantId = ?");
  }
  // ROW_NUMBER ordered by pzRecordNumber with rank 1 picks exactly one record number when several
  // rows share the earliest update time, so the scalar subquery cannot return more than one row.
  sb.append(") ELSE (SELECT \"pc0\".\"L1\" FROM (SELECT pzRecordNumber AS \"L1\", ROW_NUMBER() OVER(ORDER BY pzRecordNumber) AS \"pzRank\" from ").
      append(tableName).
      append(" WHERE pxUpdateDateTime = (SELECT MIN(pxUpdateDateTime) FROM ").
      append(tableName).
      append(" WHERE pxUpdateOpName = ?");
  if (aIsMT)
  {
    sb.append(" and pzTenantId = ?");
  }
  sb.append(") AND pxUpdateOpName = ? ");
  if (aIsMT)
  {
    sb.append(" and pzTenantId = ?");
  }
  sb.append(") \"pc0\" WHERE \"pc0\".\"pzRank\" = 1) END ");
  sb.append(" ELSE (SELECT pzRecordNumber FROM ").append(tableName).append(" WHERE pyRecordKey = ? AND pxUpdateOpName = ?");
  if (aIsMT)
  {
    sb.append(" and pzTenantId = ?");
  }
  // The outer WHERE repeats the operator filter, and the tenant filter when aIsMT is set, so a
  // record number chosen above only updates a row that belongs to the same operator.
  sb.append(") END) AND pxUpdateOpName = ?");
  if (aIsMT)
  {
    sb.append(" and pzTenantId = ?");
  }
  return StringBuilderFactory.exchangeForString(sb);
}

  
  @Override
  protected String getSizeScaleString( String aColumnSize, String aColumnScale, String aColumnType ) throws SQLException
  {
    // The size is compared as exact text, and the type names ignore case. A VARCHAR, NVARCHAR or
    // VARBINARY column whose reported size equals Integer.MAX_VALUE renders as "(MAX)"; every
    // other size goes to the base implementation.
    if (aColumnSize.equals("2147483647")
        && (aColumnType.equalsIgnoreCase("VARBINARY")
            || aColumnType.equalsIgnoreCase("VARCHAR") || aColumnType
              .equalsIgnoreCase("NVARCHAR")))
        {
      return ("(MAX)");
    }
    return super.getSizeScaleString( aColumnSize, aColumnScale, aColumnType );
  }
  
  @Override
  public void setNStringOnPreparedStatement( DatabasePreparedStatement aPreparedStatement, int aBindVariableLocation, String aBindVariableValue ) throws SQLException
  {
    // Binds the value through the national-character setter, so Unicode text is sent as
    // NVARCHAR-style data rather than as plain VARCHAR.
    aPreparedStatement.setNString(aBindVariableLocation, aBindVariableValue);
    
  }
  
  /*
   * Wraps the escaped string in quotes with the 'N' unicode prefix.
   */
  @Override
  protected String getUnicodeDecoratedString( String aStringToConvert )
  {
    // The input passes through DatabaseImpl.escapeSQL before the quotes and prefix are added.
    // Example: an input that escapeSQL leaves unchanged, such as abc, becomes N'abc'.
    StringBuilder sbUnicodeString = StringBuilderFactory.acquire(1024);
    sbUnicodeString.append("N").append("'").append(DatabaseImpl.escapeSQL(aStringToConvert)).append("'");
    return StringBuilderFactory.exchangeForString(sbUnicodeString);    
  }
  
  @Override
  protected String getNStringOnCallableStatement( DatabaseCallableStatement aCallableStatement, int aIndex) throws SQLException
  {
    // Reads the output value with the national-character getter, which matches values bound
    // through setNStringOnPreparedStatement.
    return aCallableStatement.getNString( aIndex );
  }
}
