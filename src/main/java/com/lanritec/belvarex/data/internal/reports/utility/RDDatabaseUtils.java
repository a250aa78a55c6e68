/*
 * Static helpers for report code: class definitions, property column names and data types,
 * database information, vendor name and major version, property-to-column type mapping and type
 * compatibility. Most lookups come in two overloads. The PRThread overload asks
 * thread.getDatabase() on every call. The Context overload first checks a map held by the Context;
 * on a miss it calls the PRThread overload and stores the answer, so within one Context each key
 * reaches the database once. The vendor helpers chain lookups: class definition, then its database
 * name, then that database's information.
 */
package com.lanritec.belvarex.data.internal.reports.utility;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.data.internal.reports.Context;
import com.lanritec.belvarex.data.internal.reports.constants.DatabaseTypes;
import com.lanritec.belvarex.data.internal.reports.constants.PropertyTypes;
import com.lanritec.belvarex.data.internal.reports.model.Property;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RDDatabaseUtils
{
  private static final String VERSION = ModuleVersion.register( "$Id: RDDatabaseUtils.java 163643 2015-11-17 08:20:01Z devuser $" );

  // database type -> (property type -> column type)
  private static final Map<String, Map<String, String>> propColTypeMap;
  /**
   * Builds one TreeMap per vendor from property type to column type. Each map uses
   * CASE_INSENSITIVE_ORDER, so getDBColumnType finds "datetime" as well as "DateTime"; property
   * types not put here get no entry.
   */
  static
  {
    Map<String, Map<String, String>> typeMaps = new HashMap<String, Map<String, String>>();
    Map<String, String> aPropColTypeMap = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );
    aPropColTypeMap.put( PropertyTypes.TEXT, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.IDENTIFIER, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.PASSWORD, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.TEXTENCRYPTED, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.TRUEFALSE, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.TRUE_FALSE, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.STRING, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.DATETIME, "TIMESTAMP");
    aPropColTypeMap.put( PropertyTypes.DATE_TIME, "TIMESTAMP");
    aPropColTypeMap.put( PropertyTypes.DATE, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.INTEGER, "INTEGER" );
    aPropColTypeMap.put( PropertyTypes.DOUBLE, "DECIMAL");
    aPropColTypeMap.put( PropertyTypes.DECIMAL, "DECIMAL" );
    aPropColTypeMap.put( PropertyTypes.TIMEOFDAY, "VARCHAR" );
    // DB2 and DERBY share this one map instance, so an entry added to it applies to both.
    typeMaps.put( DatabaseTypes.DB2, aPropColTypeMap );
    typeMaps.put( DatabaseTypes.DERBY, aPropColTypeMap );
    
    aPropColTypeMap = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );
    aPropColTypeMap.put( PropertyTypes.TEXT, "VARCHAR2" );
    aPropColTypeMap.put( PropertyTypes.IDENTIFIER, "VARCHAR2" );
    aPropColTypeMap.put( PropertyTypes.PASSWORD, "VARCHAR2" );
    aPropColTypeMap.put( PropertyTypes.TEXTENCRYPTED, "VARCHAR2" );
    aPropColTypeMap.put( PropertyTypes.TRUEFALSE, "VARCHAR2" );
    aPropColTypeMap.put( PropertyTypes.TRUE_FALSE, "VARCHAR2" );
    aPropColTypeMap.put( PropertyTypes.STRING, "VARCHAR2" );
    aPropColTypeMap.put( PropertyTypes.DATETIME, "DATE");
    aPropColTypeMap.put( PropertyTypes.DATE_TIME, "DATE");
    aPropColTypeMap.put( PropertyTypes.DATE, "VARCHAR2" );
    aPropColTypeMap.put( PropertyTypes.INTEGER, "INTEGER");
    aPropColTypeMap.put( PropertyTypes.DOUBLE, "NUMBER" );
    aPropColTypeMap.put( PropertyTypes.DECIMAL, "NUMBER" );
    aPropColTypeMap.put( PropertyTypes.TIMEOFDAY, "VARCHAR2" );
    typeMaps.put( DatabaseTypes.ORACLE, aPropColTypeMap );
    
    aPropColTypeMap = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );
    aPropColTypeMap.put( PropertyTypes.TEXT, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.IDENTIFIER, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.PASSWORD, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.TEXTENCRYPTED, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.TRUEFALSE, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.TRUE_FALSE, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.STRING, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.DATETIME, "DATETIME");
    aPropColTypeMap.put( PropertyTypes.DATE_TIME, "DATETIME");
    aPropColTypeMap.put( PropertyTypes.DATE, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.INTEGER, "INTEGER" );
    aPropColTypeMap.put( PropertyTypes.DOUBLE, "DECIMAL");
    aPropColTypeMap.put( PropertyTypes.DECIMAL, "DECIMAL" );
    aPropColTypeMap.put( PropertyTypes.TIMEOFDAY, "VARCHAR" );
    typeMaps.put( DatabaseTypes.SQLSERVER, aPropColTypeMap );
    
    aPropColTypeMap = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );
    aPropColTypeMap.put( PropertyTypes.TEXT, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.IDENTIFIER, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.PASSWORD, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.TEXTENCRYPTED, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.TRUEFALSE, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.TRUE_FALSE, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.STRING, "VARCHAR" );
    aPropColTypeMap.put( PropertyTypes.DATETIME, "TIMESTAMP");
    aPropColTypeMap.put( PropertyTypes.DATE_TIME, "TIMESTAMP");
    aPropColTypeMap.put( PropertyTypes.DATE, "VARCHAR" );
    // PostgreSQL is the only vendor whose Integer maps to INT4; checkCompatibilityOfColumnTypes
    // counts INT4 as numeric.
    aPropColTypeMap.put( PropertyTypes.INTEGER, "INT4" );
    aPropColTypeMap.put( PropertyTypes.DOUBLE, "DECIMAL");
    aPropColTypeMap.put( PropertyTypes.DECIMAL, "DECIMAL" );
    aPropColTypeMap.put( PropertyTypes.TIMEOFDAY, "VARCHAR" );
    typeMaps.put( DatabaseTypes.POSTGRESQL, aPropColTypeMap );
    // Only the outer map is wrapped; no vendor keys are added after class initialisation, and
    // there are no keys for DB2UDB or DB2ZOS.
    propColTypeMap = Collections.unmodifiableMap( typeMaps );    
  }
  
  
  /**
   * Uncached: each call goes to thread.getDatabase(); the Context overload below wraps this in a
   * per-Context map.
   */
  public static ClassDefinition getClassDefinition( String className, PRThread thread )
  {
    return thread.getDatabase().getClassDef( className );
  }
  
  public static ClassDefinition getClassDefinition( String className, Context context )
  {
    Map<String, ClassDefinition> classDefMap = context.getClassDefMap();
    
    // The hit is decided by containsKey, not a null check, so a null definition is cached too and
    // an unknown class is looked up only once per Context.
    if ( classDefMap.containsKey( className ) )
    {
      return classDefMap.get( className );
    }
    
    ClassDefinition classDef = getClassDefinition( className, context.getThread() );
    
    // Writes into the map the Context returns, so the cache lasts as long as that Context and is
    // shared by every caller given it.
    classDefMap.put( className, classDef );
    
    return classDef;
  }
  
  public static String getColumnForProperty( String className, String propertyName, PRThread thread ) throws DatabaseException
  {
    return thread.getDatabase().getColumnForProperty( className, propertyName );
  }
  
  public static String getColumnForProperty( String className, String propertyName, Context context ) throws DatabaseException
  {    
    Map<Property, String> propToColMap = context.getPropToColMap();
    // A fresh Property is built as the key on each call, so cache hits depend on how Property
    // defines equality over the class and property names.
    Property property = new Property( className, propertyName );
    
    if ( propToColMap.containsKey( property ) )
    {
      return propToColMap.get( property );
    }
    
    String columnName = getColumnForProperty( className, propertyName, context.getThread() );
    // Same rule as for class definitions: whatever the database returns, null included, is stored
    // and reused.
    propToColMap.put( property, columnName );
            
    return columnName;
  }
  
  /**
   * A class counts as a class group when its class group definition carries its own name. For
   * example, a class whose getClassGroup() is itself gives true, while a class grouped under
   * another name gives false.
   */
  private static boolean _isClassGroup(ClassDefinition classDef)
  {
    // 'paranoid' null checks
    
    if ( classDef == null )
    {
      // An unknown class, where the lookup gave null, is reported as not a class group instead of
      // throwing.
      return false;
    }
    
    ClassDefinition classGroupDef = classDef.getClassGroup();
    
    if ( classGroupDef == null )
    {
      return false;
    }
    
    // Names are compared with equals, so names that differ only in case do not match.
    return classDef.getName().equals( classGroupDef.getName() );
  }
  
  public static boolean isClassGroup( String className, PRThread thread )
  {
    ClassDefinition classDef = getClassDefinition( className, thread );
    
    return _isClassGroup(classDef);
  }
  
  public static boolean isClassGroup( String className, Context context )
  {
    ClassDefinition classDef = getClassDefinition( className, context );
    
    return _isClassGroup(classDef);
  }
  
  public static String getColumnDataTypeForProperty( String className, String propertyName, PRThread thread ) throws DatabaseException
  {
    return thread.getDatabase().getColumnDataTypeForProperty( className, propertyName );
  }
  
  public static String getColumnDataTypeForProperty( String className, String propertyName, Context context ) throws DatabaseException
  {    
    Map<Property, String> propToColTypeMap = context.getPropToColTypeMap();
    Property property = new Property( className, propertyName );
    
    if ( propToColTypeMap.containsKey( property ) )
    {
      return propToColTypeMap.get( property );
    }
    
    // On a miss the result goes into the Context's column-type map, which is kept apart from the
    // column-name map used by getColumnForProperty.
    String columnDataType = getColumnDataTypeForProperty( className, propertyName, context.getThread() );
    propToColTypeMap.put( property, columnDataType ); 
            
    return columnDataType;
  }
  
  public static DatabaseInformation getDBInfo( String dbName, PRThread thread ) throws DatabaseException
  {
    return thread.getDatabase().getDBInfo( dbName );
  }
  
  public static DatabaseInformation getDBInfo( String dbName, Context context ) throws DatabaseException
  {
    Map<String, DatabaseInformation> dbInfoMap = context.getDBInfoMap();
    
    // Check if the database info of this dbName is present in the Hashmap or not
    // If yes, return it, otherwise, get it from the Database and store it in the map
    
    if ( dbInfoMap.containsKey( dbName ) )
    {
      return dbInfoMap.get( dbName );
    }
    
    DatabaseInformation dbInfo = getDBInfo( dbName, context.getThread() );
    
    dbInfoMap.put( dbName, dbInfo );
    
    return dbInfo;
  }
  

  private static String _getDBTypeForClass(int dbType)
  {
    // Maps the numeric database type to its name; unknown types give ""
    String databaseType = "";
    
    // For example, a type number of 6 gives POSTGRESQL and 3 gives DB2ZOS. No case returns the
    // plain DB2 constant.
    switch (dbType)
    {
      case 4:
      {
        databaseType = DatabaseTypes.ORACLE;
        break;
      }
      case 2:
      {
        databaseType = DatabaseTypes.DB2UDB;
        break;
        
      }
      case 3:
      {
        databaseType = DatabaseTypes.DB2ZOS;
        break;
      }
      case 1:
      {
        databaseType = DatabaseTypes.SQLSERVER;
        break;
      }
      case 5:
      {
        databaseType = DatabaseTypes.DERBY;
        break;
      }
      case 6:
      {
        databaseType = DatabaseTypes.POSTGRESQL;
        break;
      }
      default:
        break;
    }
    return databaseType;
  }
  
  /**
   * Chains the lookups: class definition, then its database name, then that database's
   * information, whose numeric type is turned into a name. The class must resolve to a definition,
   * since getDatabase is called on it without a null check; an unrecognised type number yields an
   * empty string.
   */
  public static String getDBTypeForClass( String className, PRThread thread ) throws DatabaseException
  {
    ClassDefinition aClassDef = getClassDefinition(className, thread);
    String dbName = aClassDef.getDatabase();
    int dbTypeNum = getDBInfo( dbName, thread).getDatabaseType();
    return _getDBTypeForClass(dbTypeNum);
  }
  
  /**
   * Same chain through the Context caches, so repeat calls for a class make no further database
   * lookups.
   */
  public static String getDBTypeForClass( String className, Context context ) throws DatabaseException
  {
    ClassDefinition aClassDef = getClassDefinition(className, context);
    String dbName = aClassDef.getDatabase();
    int dbTypeNum = getDBInfo( dbName, context).getDatabaseType();
    return _getDBTypeForClass(dbTypeNum);
  }
  
  /**
   * Picks a vendor map by testing dbProductName against the prefixes ORACLE, DB2, SQLSERVER, DERBY
   * and POSTGRESQL in that order, then looks up pegaDataType in it case-insensitively. The prefix
   * test is case-sensitive, and a null dbProductName throws. Examples: ("DB2ZOS", "integer")
   * matches DB2 and gives INTEGER; ("ORACLE", "Double") gives NUMBER.
   */
  public static String getDBColumnType( String dbProductName,String pegaDataType )
  {
    Map<String, String> pcTypeMap = null;
    
    if ( dbProductName.startsWith( DatabaseTypes.ORACLE ) )
    {
      pcTypeMap = propColTypeMap.get( DatabaseTypes.ORACLE );
    }
    else
    {  if ( dbProductName.startsWith( DatabaseTypes.DB2 ) )
      {
        pcTypeMap = propColTypeMap.get( DatabaseTypes.DB2 );
      }
    else
      { 
        if ( dbProductName.startsWith( DatabaseTypes.SQLSERVER ) )
        {
          pcTypeMap = propColTypeMap.get( DatabaseTypes.SQLSERVER );
        }
        else
          { if ( dbProductName.startsWith( DatabaseTypes.DERBY ) )
            {
              pcTypeMap = propColTypeMap.get( DatabaseTypes.DERBY );  
            }
            else
              {
                if ( dbProductName.startsWith( DatabaseTypes.POSTGRESQL ) )
                {
                   pcTypeMap = propColTypeMap.get( DatabaseTypes.POSTGRESQL );
                }
            
              }
      
          }
      }
    }
   
   // No prefix matched, as with "Oracle" in mixed case, so the result is an empty string rather
   // than null.
   if ( pcTypeMap == null )
   {
     return "";
   }
   // An unmapped type such as Amount also gives an empty string. A null pegaDataType throws once a
   // map was found, because the case-insensitive comparator cannot compare null.
   String returnColType = pcTypeMap.get( pegaDataType );
   return (null == returnColType) ? "" : returnColType;
  }
  
  /**
   * Returns the database's major product version as a decimal string, e.g. a major version of 12
   * gives "12". The starting 0 is always overwritten before use, and the class must resolve to a
   * definition.
   */
  public static String getDBProductVersionForClass(String className, PRThread thread) throws DatabaseException
  {
    int dbMajorVersion = 0;
    ClassDefinition aClassDef = getClassDefinition(className, thread);
    String dbName = aClassDef.getDatabase();
    dbMajorVersion = getDBInfo(dbName, thread).getProductMajorVersion();
    return dbMajorVersion + "";
    
  }
  
  /**
   * Same as the PRThread overload, but the class definition and database information come through
   * the Context caches.
   */
  public static String getDBProductVersionForClass(String className, Context context) throws DatabaseException
  {
    int dbMajorVersion = 0;
    ClassDefinition aClassDef = getClassDefinition(className, context);
    String dbName = aClassDef.getDatabase();
    dbMajorVersion = getDBInfo(dbName, context).getProductMajorVersion();
    return dbMajorVersion + "";
    
  }
  
  /**
   * Returns whether the two column types are compatible, treating all numeric
   * types as one and all character types as one.
   */
  public static boolean checkCompatibilityOfColumnTypes( String paramType1 , String paramType2 )
  {
    boolean returnvalue;
    // Both types are upper-cased first so the group tests match any case; a null argument throws
    // here.
    paramType1 = paramType1.toUpperCase();
    paramType2 = paramType2.toUpperCase();
 
    // Numeric names, including NUMBER and INT4 from the vendor maps, collapse to DECIMAL;
    // character names, including CLOB, collapse to VARCHAR.
    if ( paramType1.equals( "INTEGER" )
        || paramType1.equals( "DECIMAL" )
        || paramType1.equals( "DOUBLE" )
        || paramType1.equals( "NUMBER" )
        || paramType1.equals( "INT4" )
        || paramType1.equals( "NUMERIC" ))
    {
      paramType1 = "DECIMAL";
    }
    else if ( paramType1.equals( "VARCHAR" )
        || paramType1.equals( "LONG VARCHAR" )
        || paramType1.equals( "VARCHAR2" )
        || paramType1.equals( "CLOB" ) )
      {
        paramType1 = "VARCHAR";
      }
   
   // Types outside both groups, such as TIMESTAMP or DATE, keep their upper-cased name and match
   // only that same name.
   if ( paramType2.equals( "DECIMAL" )
       || paramType2.equals( "DOUBLE" )
       || paramType2.equals( "INTEGER" )
       || paramType2.equals( "NUMBER" )
       || paramType2.equals( "INT4" )
       || paramType2.equals( "NUMERIC" ))
      {
        paramType2 = "DECIMAL";
      }
  else  if ( paramType2.equals( "VARCHAR" )
       || paramType2.equals( "LONG VARCHAR" )
       || paramType2.equals( "VARCHAR2" )
       || paramType2.equals( "CLOB" ) )
      {
         paramType2 = "VARCHAR";
      }
    
    
    // Example: "int4" and "Number" both become DECIMAL, giving true; "VARCHAR2" and "CLOB" give
    // true; "DATE" and "TIMESTAMP" give false, as do "INTEGER" and "VARCHAR".
    returnvalue = paramType1.equals( paramType2 );    
    
    return returnvalue;
  }

}
