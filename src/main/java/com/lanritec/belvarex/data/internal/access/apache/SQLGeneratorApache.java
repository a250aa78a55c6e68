/*
 * Produces SQL text for one database dialect: column type definitions, ALTER TABLE ... ADD COLUMN
 * statements, a fixed list of default columns, an isolation clause and the current schema name.
 * The type mappers turn a one-character property type code, a type name plus precision, or a code
 * plus explicit size into a column definition that always ends with a comma, so that several can
 * be chained. The statement builders append those definitions after the column name and then cut
 * the final separator off the last one. Builders come from StringBuilderFactory and are either
 * exchanged for a String or released when an exception ends the build early.
 */
package com.lanritec.belvarex.data.internal.access.apache;

import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQL generator producing the column type and table alteration statements
 * for this database platform.
 */
public class SQLGeneratorApache extends SQLGenerator
{
  /**
   * Class-wide logger shared by every instance.
   */
  private final static LogHelper oLog = new LogHelper(SQLGeneratorApache.class);
  /**
   * Registers this module's revision identifier with ModuleVersion once, when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register( "$Id: SQLGeneratorApache.java 191442 2016-05-06 13:18:56Z PatSmith $");


/**
 Constructor

 @param aDBInfo DatabaseInformation Object
 */
  public SQLGeneratorApache(DatabaseInformationImpl aDBInfo)
  {
      // All dialect-independent state and helpers such as getImmutablePropertyInfo, setTextField
      // and createStatement come from SQLGenerator via the database information passed here.
      super(aDBInfo);
  }

 /**
  Generates an ALTER TABLE statement that adds new columns

  @param aTableName
  @param aClassName
  @param aTableInfo
  @param aProperties
  @param aDatabase
  @return String an SQL statement that adds columns to a Alter Table
  @exception DatabaseException thrown if an error occurs
  */
  public String getAddColumnSQL(String aTableName, String aClassName,
                              TableInformation aTableInfo,
                              List aProperties,
                              DatabaseImpl aDatabase)
                                  throws DatabaseException
  {
      // The pooled builder must be either exchanged for a String or released; the catch below
      // handles the release when an exception interrupts the loop.
      StringBuilder currentSQL = StringBuilderFactory.acquire( 64 ) ;
      currentSQL.append( "ALTER TABLE " ) ;
      Iterator propertyIter = aProperties.iterator();
      currentSQL.append(aTableName).append(" ADD COLUMN ");
    String property = null;
    try
    {
      boolean propertyExistsInDb = false;

        // Builds one combined statement: each property appends "name type" followed by a fresh
        // "ADD COLUMN " for the next one.
        while(propertyIter.hasNext()){
          property = (String)propertyIter.next();

          // Scans the table's existing columns case-insensitively; a property that matches any of
          // them makes the whole statement fail rather than emitting a duplicate column.
          Iterator columnListIter = aTableInfo.getColumnList().iterator();
          while(columnListIter.hasNext()){
              Column column = (Column)columnListIter.next();
              String columnName = column.getName();
              if(columnName.compareToIgnoreCase(property) == 0){
                  propertyExistsInDb=true;
                  break;
              }
          }

          if(propertyExistsInDb)
              throw new BadInputException(30, "property already exists in index");

          // Looks up the property's type information for the class, and the type text below is
          // derived from it.
          ImmutablePropertyInfo propertyInfo = getImmutablePropertyInfo(property, aClassName, aDatabase);

          currentSQL.append(property).append(" ")
                    .append(getColumnTypeForPRPC(propertyInfo,aClassName,property, aDatabase))
                    .append("ADD COLUMN ");
        }/*while*/

    }
    catch( DatabaseException ex )
    {
      // Returns the builder to the factory before rethrowing so the pooled buffer is not left
      // acquired.
      StringBuilderFactory.release( currentSQL ) ;
      throw ex ;
    }

    // Exchanging hands the builder back to the factory, so currentSQL must not be used after this
    // line.
    String SQL = StringBuilderFactory.exchangeForString( currentSQL ) ;

    // Remove the trailing comma and ADD COLUMN
    SQL = StringUtils.concat(0,SQL.substring(0,SQL.length()-12)," ");

    // The last 12 characters dropped above are the length of a comma plus "ADD COLUMN ". For
    // example "ALTER TABLE T ADD COLUMN A X,ADD COLUMN " becomes "ALTER TABLE T ADD COLUMN A X ".
    return SQL;
  }

/**
  Gets the column type for a property.
  @return the column type definition followed by a comma.
 */
  @Override
  public String getColumnType(ImmutablePropertyInfo aPropInfo,String aProperty)
    throws DatabaseException
  {
      // A null aPropInfo never reaches the switch; the initial value is always replaced or the
      // method throws.
      char propertyType = 's';
      if(aPropInfo != null){
          propertyType = aPropInfo.getType();
      }else{
          throw new BadInputException(30,"No type information avaliable for property: " + aProperty);
      }
      // Text-like codes (' ', 'H', 'I', 'T', 'i', 's') delegate sizing to setTextField. The others
      // map to fixed types, and 'P' is always VARCHAR(70). Any code not listed raises
      // BadInputException.
      switch(propertyType){
          case ' ':
              return setTextField(aPropInfo);
          case 'B':
              // Booleans are stored as SMALLINT.
              return " SMALLINT"+",";
          case 'C':
              return " TIMESTAMP"+",";
          case 'D':
              return " TIMESTAMP"+",";
          case 'E':
              //default is 31 precision and 15 scale
              return " DECIMAL(31,15)"+",";
          case 'H':
              return setTextField(aPropInfo);
          case 'I':
              return setTextField(aPropInfo);
          case 'M':
              return " TIMESTAMP"+",";
          case 'N':
              return " DECIMAL(18)"+",";
          case 'P':
              return " VARCHAR(70)"+",";
          case 'R':
              return " DECIMAL(18,9)"+",";
          case 'S':
              return " SMALLINT"+",";
          case 'T':
              return setTextField(aPropInfo);
          case 'i':
              return setTextField(aPropInfo);
          case 's':
              return setTextField(aPropInfo);
          default:
              throw new BadInputException(30,StringUtils.concat(0,"Type Not Supported for property: ",aProperty));
      } // switch
  }

 /**
  Gets the column type for a property type name and precision.
  @return the column type definition followed by a comma.
 */
  @Override
  public String getColumnType(String propertyType, String precision, String aProperty)
    throws DatabaseException
  {
      if(propertyType == null){
          throw new BadInputException(30,StringUtils.concat(0,"No type information avaliable for property: ",aProperty));
      }

      // An absent or empty precision falls back to 31, so "Text" with no precision gives "
      // VARCHAR(31),".
      if(precision == null || precision.length() == 0)
            precision = "31";

      if(propertyType.equals("Text")){
          return " VARCHAR("+precision+")"+",";
      }else if(propertyType.equals("Integer")){
          // Integer precision is inserted as given, without parsing, so a non-numeric string
          // passes through into the SQL text.
          return " DECIMAL("+precision+")"+",";
      }else if(propertyType.equals("Decimal")){
          // Scale is fixed at 9, so precision below 9 is raised by 9 to leave room for the
          // fraction. For example "5" becomes " DECIMAL(14,9)," while "12" stays "
          // DECIMAL(12,9),".
          int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
          if(precision_num < 9){
                precision = Integer.toString(precision_num+9 );
          }
          return " DECIMAL("+precision+",9)"+",";
      }else if(propertyType.equals("Double")){
          int precision_num = StringUtils.parseInt(10, precision, 0, precision.length());
          if(precision_num < 9){
            precision = Integer.toString(precision_num+9 );
          }
          return " DECIMAL("+precision+",9)"+",";
      }else if(propertyType.equals("DateTime")){
          return " TIMESTAMP"+",";
      }else if(propertyType.equals("Date")){
          return " TIMESTAMP"+",";
      }else if(propertyType.equals("TimeOfDay")){
          return " TIMESTAMP"+",";
      }else if(propertyType.equals("TrueFalse")){
          // Booleans are stored as SMALLINT.
          return " SMALLINT"+",";
      }else if(propertyType.equals("Password")){
          return " VARCHAR(70)"+",";
      }else{
          // Type names are compared case-sensitively, so "text" or "Integer " falls through to
          // this exception.
          throw new BadInputException(30,StringUtils.concat(0,"Type Not Supported for property: ",aProperty));
      }
  }

 /**
  * (Used by BI-x only) Gets the column type for a property type name and precision.
  *
  * @return the column type definition followed by a comma.
 */
  @Override
  public String getColumnTypeForBIX(String iPropertyType, String iPrecision, String aProperty)
    throws DatabaseException
  {
      if(iPropertyType == null){
          throw new BadInputException(30,StringUtils.concat(0,"No type information avaliable for property: ",aProperty));
      }

      // Unlike getColumnType, the fallback depends on the type. Integer defaults to 18 and every
      // other type to 32, so an empty "Decimal" becomes " DECIMAL(32,9),".
      String fPrecision = iPrecision;
      if(iPrecision == null || iPrecision.length() == 0){
        if(iPropertyType.equals("Integer"))
            fPrecision = "18";
        else
            fPrecision = "32";
      }

      if(iPropertyType.equals("Text")){
          return " VARCHAR("+fPrecision+")"+",";
      }else if(iPropertyType.equals("Integer")){
          return " DECIMAL("+fPrecision+")"+",";
      }else if(iPropertyType.equals("Decimal")){
          int precision_num = StringUtils.parseInt(10, fPrecision, 0, fPrecision.length());
          if(precision_num < 9){
                fPrecision = Integer.toString(precision_num+9 );
          }
          return " DECIMAL("+fPrecision+",9)"+",";
      }else if(iPropertyType.equals("Double")){
          int precision_num = StringUtils.parseInt(10, fPrecision, 0, fPrecision.length());
          if(precision_num < 9){
            fPrecision = Integer.toString(precision_num+9 );
          }
          return " DECIMAL("+fPrecision+",9)"+",";
      }else if(iPropertyType.equals("DateTime")){
          return " TIMESTAMP"+",";
      }else if(iPropertyType.equals("Date")){
          // For this path a Date is stored as an eight-character string rather than a TIMESTAMP.
          // Identifier and LongText are also accepted here only.
          return " VARCHAR(8)"+",";
      }else if(iPropertyType.equals("TimeOfDay")){
          return " TIMESTAMP"+",";
      }else if(iPropertyType.equals("TrueFalse")){
          // Booleans are stored as SMALLINT.
          return " SMALLINT"+",";
      }else if(iPropertyType.equals("Password")){
          return " VARCHAR(70)"+",";
      }else if(iPropertyType.equals("Identifier")){
          return " VARCHAR("+fPrecision+")"+",";
      }else if(iPropertyType.equals("LongText")){
          return " CLOB"+",";
      }else{
          throw new BadInputException(30,StringUtils.concat(0,"Type Not Supported for property: ",aProperty));
      }
  }


 /**
  * Adds the default columns for a table.
  *
  * @return An SQL statement adding the default columns.
  */
 @Override
 public String addDefaultColumns() {
     // Each of the 19 definitions ends with a comma, including the last NOT NULL key column. The
     // caller must therefore follow the result with more text or trim it.
     String sql = "";

     sql = StringUtils.concat(0,sql,"pxCommitDateTime TIMESTAMP,");
     sql = StringUtils.concat(0,sql,"pxCreateDateTime TIMESTAMP,");
     sql = StringUtils.concat(0,sql,"pxCreateOpName VARCHAR (128),");
     sql = StringUtils.concat(0,sql,"pxCreateOperator VARCHAR (128),");
     sql = StringUtils.concat(0,sql,"pxCreateSystemID VARCHAR (32),");
     sql = StringUtils.concat(0,sql,"pxIndexCount DECIMAL (18),");
     sql = StringUtils.concat(0,sql,"pxIndexPurpose VARCHAR (32),");
     sql = StringUtils.concat(0,sql,"pxInsIndexedClass VARCHAR (96),");
     sql = StringUtils.concat(0,sql,"pxInsIndexedKey VARCHAR (255),");
     sql = StringUtils.concat(0,sql,"pxInsName VARCHAR (128),");
     sql = StringUtils.concat(0,sql,"pxObjClass VARCHAR (96),");
     sql = StringUtils.concat(0,sql,"pxPrivilegeClass VARCHAR (64),");
     sql = StringUtils.concat(0,sql,"pxPrivilegeName VARCHAR (256),");
     sql = StringUtils.concat(0,sql,"pxUpdateDateTime TIMESTAMP,");
     sql = StringUtils.concat(0,sql,"pxUpdateOpName VARCHAR (128),");
     sql = StringUtils.concat(0,sql,"pxUpdateOperator VARCHAR (128),");
     sql = StringUtils.concat(0,sql,"pxUpdateSystemID VARCHAR (32),");
     sql = StringUtils.concat(0,sql,"pyLabel VARCHAR (64),");
     sql = StringUtils.concat(0,sql,"pzInsKey VARCHAR (255) NOT NULL,");

     return sql;
 }

 /**
  * Gets the isolation level SQL
  *
  * @param aLevel - isolation level code
  */
 public String getIsolationLevelSQL(String aLevel){
     // Only the exact string "DirtyRead" adds the uncommitted-read clause. Any other level,
     // including null, yields an empty string, since equals is called on the literal.
     if("DirtyRead".equals(aLevel))
         return " WITH UR ";
     else
         return "";
 }

/**
  Gets the schema name for this database connection.

  @param aConnection
  @return String embedded into the SQL statement that specifies the schema
  @exception SQLException thrown if an error occurs
 */
@Override
public String getSchemaName(DatabaseConnectionImpl aConnection)
    throws SQLException
{
    Statement createStatement = null;
    String schemaName = null;
    // The dummy one-row catalog table lets the special register "current schema" be selected as an
    // ordinary query.
    String schemaSQL = "select current schema from sysibm.sysdummy1";
    ResultSet rs = null;

    try{

        createStatement = createStatement(aConnection);
        rs = createStatement.executeQuery(schemaSQL);
        // Only the first row's first column is read and trimmed of padding. With no row the method
        // returns null.
        if (rs != null && rs.next()){
            schemaName = rs.getString(1).trim();
        }
    }finally{
        // The result set is closed before its statement. Close failures are swallowed so they
        // cannot hide an exception from the query itself.
        if(rs != null){
            try{
                rs.close();
            }catch(SQLException e){
            }finally{
                rs = null;
            }
        }
        if(createStatement != null){
            try{
                createStatement.close();
            }catch(SQLException e){

            }finally{
                createStatement = null;
            }
        }
    }
    return schemaName;
}

 /**
  * Generates SQL statements for the property that has been added and outputs it to the writer
  *
  * @param aPropertiesAddedMap
  * @param aTableName
  * @param aWriter
  */
  @Override
 public void generateAlterSQL(Map aPropertiesAddedMap, String aTableName,
         Writer aWriter)
         throws IOException
 {
     String property;
     String columnType;

     StringBuilder currentSQL;
     String SQL;

     int index;

     // Writes one separate statement per map entry, in the map's iteration order. Each key is a
     // column name and each value is its type text.
     Iterator propertiesAddedIterator = aPropertiesAddedMap.keySet().iterator();
     while(propertiesAddedIterator.hasNext())
     {
         property = (String)propertiesAddedIterator.next();
         columnType = (String)aPropertiesAddedMap.get(property);
         currentSQL = StringBuilderFactory.acquire(64);
         currentSQL.append("ALTER TABLE ");
         currentSQL.append(aTableName).append(" ADD COLUMN ");

         // The type text usually comes from a getColumnType method and starts with a space. For
         // example "Age" with " DECIMAL(18)," gives "ALTER TABLE T ADD COLUMN Age  DECIMAL(18),".
         currentSQL.append(property).append(" ").append(columnType);
         SQL = StringBuilderFactory.exchangeForString(currentSQL);

         // The check ignores trailing whitespace, and then the last comma and everything after it
         // are cut. This turns the comma-terminated type fragment into a complete column
         // definition.
         if(SQL.trim().endsWith(","))
         {
             index = SQL.lastIndexOf(",");
             if(index != -1){
                 SQL = SQL.substring(0,index);
             }
         }

         // Each statement is followed by the dialect's query separator and a newline, so the
         // writer receives a runnable script.
         aWriter.write(SQL+getQuerySeparator()+"\n");
     }
 }

  /**
  Gets the column type for a property using the given size.
  @return the column type definition followed by a comma.
 */
  @Override
  public String getColumnTypeOverride(ImmutablePropertyInfo aPropInfo,String aProperty, int aSize)
                                                        throws DatabaseException
  {
      // Same code-to-type mapping as getColumnType, but the caller's size replaces every length
      // and precision, and aSize is not range-checked.
      char propertyType = 's';
      if(aPropInfo != null){
          propertyType = aPropInfo.getType();
      }else{
          throw new BadInputException(30,"No type information avaliable for property: " + aProperty);
      }

      switch(propertyType){
          case ' ':
              return " VARCHAR("+aSize+")"+",";
          case 'B':
              // Booleans are stored as SMALLINT.
              return " SMALLINT"+",";
          case 'C':
              return " TIMESTAMP"+",";
          case 'D':
              return " TIMESTAMP"+",";
          case 'E':
              // Scale stays fixed at 15 while precision follows the size, so aSize 20 gives "
              // DECIMAL(20,15),".
              return " DECIMAL("+aSize+",15)"+",";
          case 'H':
              return " VARCHAR("+aSize+")"+",";
          case 'I':
              return " VARCHAR("+aSize+")"+",";
          case 'M':
              return " TIMESTAMP"+",";
          case 'N':
              return " DECIMAL("+aSize+")"+",";
          case 'P':
              // Unlike getColumnType, the password code uses the given size instead of a fixed 70.
              return " VARCHAR("+aSize+")"+",";
          case 'R':
              // A size of 20 gives " DECIMAL(20,9),". Sizes below 9 are passed through unchanged
              // here, unlike the type-name mapper.
              return " DECIMAL("+aSize+",9)"+",";
          case 'S':
              return " SMALLINT"+",";
          case 'T':
              return " VARCHAR("+aSize+")"+",";
          case 'i':
              return " VARCHAR("+aSize+")"+",";
          case 's':
              return " VARCHAR("+aSize+")"+",";
          default:
              throw new BadInputException(30,StringUtils.concat(0,"Type Not Supported for property: ",aProperty));
      } // switch
  }


}
