package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Types;

/**
 * Provides information about database tables that enables tables to be
 * compared to each other and provides the name of the table
 */
public final class DatabaseTableImpl implements DatabaseTable
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: DatabaseTableImpl.java,v 1.3 2007/03/30 03:32:17 rroe Exp $");

  // instance variables
  private final String mDBName, mTableName;
  /**
   * Catalog and schema are null rather than empty when absent; equals, hashCode and the qualified
   * name all rely on that.
   */
  private final String mCatalogName, mSchemaName;
  private final String mFullyQualifiedTableName;
  private final DatabaseStateToken mBelvaRexStateToken;
  private final String mTableType;
  
  // constructors
  DatabaseTableImpl(ClipboardPage aDBDefPage, DatabaseStateToken aBelvaRexToken)
  {
    mDBName = aDBDefPage.getString("pyDatabaseName");
    ClipboardProperty catalogProperty = aDBDefPage.getIfPresent("pyCatalogName");
    ClipboardProperty schemaProperty = aDBDefPage.getIfPresent("pySchemaName");
    mTableName = aDBDefPage.getString("pyTableName");
    if (catalogProperty == null) {
      mCatalogName = null;
    } else {
      String val = catalogProperty.getStringValue();
      // The catalog value is not trimmed, unlike the schema, so a whitespace-only catalog stays
      // non-null.
      mCatalogName = (val.length() == 0 ? null : val);
    }
    if (schemaProperty == null) {
      mSchemaName = null;
    } else {
      String val = schemaProperty.getStringValue().trim();
      mSchemaName = (val.length() == 0 ? null : val);
    }
    
    // The qualified name is computed once from the final field values, so the names must be set
    // before this call.
    mFullyQualifiedTableName = formFullyQualifiedTableName();
    mBelvaRexStateToken = aBelvaRexToken;
    // An empty table type means unknown, which makes isTable and isView look the type up from
    // table metadata.
    mTableType = "";
  }

  DatabaseTableImpl(String aDBName, String aCatalogName, String aSchemaName, String aTableName, DatabaseStateToken aBelvaRexToken)
  {
    mDBName = aDBName;
    mCatalogName = aCatalogName;
    mSchemaName = aSchemaName;
    mTableName = aTableName;
    mFullyQualifiedTableName = formFullyQualifiedTableName();
    mBelvaRexStateToken = aBelvaRexToken;
    mTableType = "";
  }

  DatabaseTableImpl(String aDBName, String aCatalogName, String aSchemaName, String aTableName, DatabaseStateToken aBelvaRexToken, String aTableType)
  {
    mDBName = aDBName;
    mCatalogName = aCatalogName;
    mSchemaName = aSchemaName;
    mTableName = aTableName;
    mFullyQualifiedTableName = formFullyQualifiedTableName();
    mBelvaRexStateToken = aBelvaRexToken;
    mTableType = aTableType;
  }
  
  /**
   * Return the belvaRexToken with which this instance was associated
   * Useful to determine if the token is the same as the current token
   *
   * @return current belvaRex token (static reference, not changed)
   */
  protected DatabaseStateToken getBelvaRexToken()
  {
    return mBelvaRexStateToken;
  }

  // Create the full table name based on the catalog, schema and table names;
  // the catalog is only used together with a schema
  private String formFullyQualifiedTableName()
  {
	// A catalog without a schema is dropped, for example catalog C, schema null and table T gives
	// "T", while C, S, T gives "C.S.T".
	if(mSchemaName != null){
		if (mCatalogName != null) {
			return StringUtils.concat(0, mCatalogName, ".", mSchemaName, ".", mTableName);
		}
		return StringUtils.concat(0, mSchemaName, ".", mTableName);
	}
     return mTableName;
  }

  /**
  * Do an equals comparison based on the db, catalog, schema and table names.
  *
  * @param aStorage the Object to compare to
  * @return boolean whether the two objects are the same
  */
  public boolean equals(Object aStorage)
  {
    // The state token and table type play no part in equality, so tables read from different
    // sources compare equal when their names match.
    if (!(aStorage instanceof DatabaseTableImpl))
      return false;
    DatabaseTableImpl storage = (DatabaseTableImpl)aStorage;

    if (mDBName.equals(storage.mDBName) &&
        mTableName.equals(storage.mTableName) &&
        (mCatalogName == null && storage.mCatalogName == null ||
         mCatalogName != null && mCatalogName.equals(storage.mCatalogName)) &&
         (mSchemaName == null && storage.mSchemaName == null ||
          mSchemaName != null && mSchemaName.equals(storage.mSchemaName)))
      return true;
    else
      return false;
  }

  /**
  *
  * Get a hashcode based on the db, table, catalog and schema names.
  *
  * @return int the hashcode
  */
  public int hashCode()
  {
    // The names are concatenated without separators, so different name splits can share a hash
    // code; equals still tells them apart.
    return StringUtils.concat(0, mDBName, mTableName, mCatalogName, mSchemaName).hashCode();
  }

  /**
   * Get the logical name of the database in which the table is located
   *
   * @return database name as String
   */
  public String getDBName()
  {
    return mDBName;
  }

  /**
   * Returns the name of the table in its database.
   *
   * @return table name as String
   */
  public String getTableName()
  {
    return mTableName;
  }

  /**
   * Returns the name of the catalog to be used with this table.  If
   * <code>pyCatalogName</code> is not set in the canonical page, the return
   * value will be <code>null</code>.
   *
   * @return catalogue name as String
   */
  public String getCatalogName()
  {
    return mCatalogName;
  }

  /**
   * Returns the name of the schema to be used with this table. If
   * <code>pySchemaName</code> is not set in the canonical page, the return
   * value will be <code>null</code>.
   *
   * @return schema name as String
   */
  public String getSchemaName()
  {
    return mSchemaName;
  }

  /**
   * Returns the fully qualified table name for the table.
   *
   * @return fully qualified table name as String
   */
  public String getFullyQualifiedTableName()
  {
    return mFullyQualifiedTableName;
  }

  /**
   * Returns the type of the table, or an empty string if it is not known.
   *
   * @return table type as String
   */
  public String getTableType()
  {
    return mTableType;
  }
  
  public boolean isTable() throws ConfigurationException, DatabaseException
  {
	// A known type answers without a metadata lookup; any other type, including "VIEW", falls
	// through to the lookup.
	if(mTableType.equals("TABLE"))
	  return true;
	
	// we got no type, so we better look on our own!
	TableInformation ti = TableInformationMap.getDBTableMap().get(this, (DatabaseImpl)ThreadContainer.get().getDatabase());
    // The lookup uses the database of the current thread's container, so it needs a thread
    // context.
    return ti.isTable();
  }
  
  public boolean isView() throws ConfigurationException, DatabaseException
  {
	if(mTableType.equals("VIEW"))
	  return true;
	
	// we got no type, so we better look on our own!
	TableInformation ti = TableInformationMap.getDBTableMap().get(this, (DatabaseImpl)ThreadContainer.get().getDatabase());
    return ti.isView();
  }
  
  
  /**
   * Returns null for any type code not listed here.
   */
  public static String getJavaTypeName(int aType) 
  {
    switch (aType)
    {
      case Types.BIT: return "Bit";
      case Types.TINYINT: return "Tiny Integer";
      case Types.SMALLINT: return "Small Integer";
      case Types.INTEGER: return "Integer";
      case Types.BIGINT: return "Big Int";
      case Types.FLOAT: return "Float";
      case Types.REAL: return "Real";
      case Types.DOUBLE: return "Double";
      case Types.NUMERIC: return "Numeric";
      case Types.DECIMAL: return "Decimal";
      case Types.CHAR: return "Char";
      case Types.VARCHAR: return "Variable Char";
      case Types.LONGVARCHAR: return "Long Variable Char";
      case Types.DATE: return "Date";
      case Types.TIME: return "Time";
      case Types.TIMESTAMP: return "Timestamp";
      case Types.BINARY: return "Binary";
      case Types.VARBINARY: return "Variable Binary";
      case Types.LONGVARBINARY: return "Long Variable Binary";
      case Types.NULL: return "Null";
      case Types.OTHER: return "Other";
      case Types.JAVA_OBJECT: return "Java Object";
      case Types.DISTINCT: return "Distinct";
      case Types.STRUCT: return "Struct";
      case Types.ARRAY: return "Array";
      case Types.BLOB: return "Blob";
      case Types.CLOB: return "Clob";
      case Types.REF: return "Reference";
    }

    return null;
  }
}
