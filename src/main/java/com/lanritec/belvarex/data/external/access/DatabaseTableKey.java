package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * <p>Container class to hold information about a database table</p>
 */
public class DatabaseTableKey
{
  /**
   * This constant is private and never read; it exists so the revision string is registered when
   * the class loads.
   */
  private static final String VERSION =
    ModuleVersion.register("$Id: DatabaseTableKey.java 107960 2014-10-08 17:06:53Z DevE $"); //$NON-NLS-1$

  /**
   * Every field is final, so a key cannot change after construction and is safe to use as a
   * hash-map key.
   */
  private final String mDBName;
  private final String mCatalogName;
  private final String mSchemaName;
  private final String mTableName;
  private final String mFullyQualifiedTableName;
  private final String mTableType;
  /**
   * The hash is stored rather than computed, so equals and hashCode agree only if the stored hash
   * follows the same field rules as equals.
   */
  private final int mHashCode;

  /**
   * The caller supplies the hash. Two keys that are equal by name but built with different
   * aHashCode values break hash-based collections.
   */
  public DatabaseTableKey( String aDbName, String aCatalogName,
    String aSchemaName, String aTableName, String aFullyQualifiedTableName,
    String aTableType, int aHashCode )
  {
    mDBName = aDbName;
    mCatalogName = aCatalogName;
    mSchemaName = aSchemaName;
    mTableName = aTableName;
    mFullyQualifiedTableName = aFullyQualifiedTableName;
    mTableType = aTableType;
    mHashCode = aHashCode;

    // end of DatabaseTableKey( aDbName, aCatalogName, aSchemaName, aTableName, aFullyQualifiedTableName, aTableType, aHashCode )
  }

  /**
   * The fields are read before formFullyQualifiedTableName and generateHash run, because both
   * helpers depend on them.
   */
  public DatabaseTableKey( EngineDatabaseTable aTable )
    throws DatabaseException
  {
    mDBName = aTable.getDBName();
    mCatalogName = aTable.getCatalogName();
    // The false argument is passed straight to getSchemaNameForTable.
    mSchemaName = aTable.getSchemaNameForTable( false );
    mTableName = aTable.getTableName();
    mFullyQualifiedTableName = formFullyQualifiedTableName();
      
    // Must run after the four name fields are set; an earlier call would hash nulls.
    mHashCode = generateHash();

    // Keys built from a table always have an empty type. The type takes no part in equals or the
    // hash.
    mTableType = "";

    // end of DatabaseTableKey( aTable )
  }

  /**
   * Hashes the concatenated names. A null name is appended as "", so the hash matches the one a
   * key built with "" would get, as equals treats null and "" as the same.
   * The pieces are joined with no separator, so "ab"+"c" hashes the same as "a"+"bc";
   * equals still tells such keys apart.
   */
  private int generateHash()
  {
    final StringBuilder fullInfoString = StringBuilderFactory.acquire(128);

    fullInfoString.append(getDBNameString()).append(getCatalogNameString()).append(getSchemaNameString())
                  .append(getTableNameString());

    // exchangeForString turns the builder acquired above into the string, which is then hashed.
    return StringBuilderFactory.exchangeForString(fullInfoString).hashCode();
  }

  /**
   * A null catalog or schema is left out together with its dot. For example, catalog null, schema
   * "S" and table "T" give "S.T", while "C","S","T" give "C.S.T".
   */
  private String formFullyQualifiedTableName()
  {
    String catalogPrefix = mCatalogName == null ? "" : mCatalogName + ".";
    String schemaPrefix = mSchemaName == null ? "" : mSchemaName + ".";
    
    final StringBuilder name = StringBuilderFactory.acquire(256);
    // A null table name is appended as "null".
    name.append(catalogPrefix).append(schemaPrefix).append(mTableName);

    return StringBuilderFactory.exchangeForString(name);
  }
  
  public String getDBName()
  {
    return mDBName;
  }

  public String getTableName()
  {
    return mTableName;
  }

  public String getCatalogName()
  {
    return mCatalogName;
  }

  public String getSchemaName()
  {
    return mSchemaName;
  }

  public String getFullyQualifiedTableName()
  {
    return mFullyQualifiedTableName;
  }

  public String getTableType()
  {
    return mTableType;
  }
  
  /**
   * The *String accessors turn null into "", so equals can compare the names without null checks.
   */
  public String getTableNameString()
  {
    return mTableName == null ? "" : mTableName;
  }

  public String getCatalogNameString()
  {
    return mCatalogName == null ? "" : mCatalogName;
  }

  public String getDBNameString()
  {
    return mDBName == null ? "" : mDBName;
  }

  public String getSchemaNameString()
  {
    return mSchemaName == null ? "" : mSchemaName;
  }

  public String getTableTypeString()
  {
    return mTableType == null ? "" : mTableType;
  }

  /**
   * This casts without an instanceof check, so passing a non-key object throws ClassCastException
   * and passing null throws NullPointerException. Null and empty names compare as equal, and the
   * table type is ignored.
   */
  @Override
  public boolean equals( Object aCompareObj )
  {
    DatabaseTableKey aCompareKey = (DatabaseTableKey) aCompareObj;

    String compDBName = aCompareKey.getDBNameString();
    String compCataName = aCompareKey.getCatalogNameString();
    String compSchemaName = aCompareKey.getSchemaNameString();
    String compTableName = aCompareKey.getTableNameString();

    String thisDBName = getDBNameString();
    String thisCataName = getCatalogNameString();
    String thisSchemaName = getSchemaNameString();
    String thisTableName = getTableNameString();

    if( thisDBName.equals( compDBName ) && thisCataName.equals( compCataName ) && thisSchemaName.equals( compSchemaName ) && thisTableName.equals( compTableName ) )
    {
      return true;
    }

    return false;

    // end of equals( aCompareObj )
  }

  /**
   * Returns the precomputed value; see generateHash for where it agrees with equals and where it
   * does not.
   */
  @Override
  public int hashCode()
  {
    return mHashCode;

    // end of hashCode()
  }

  /**
   * Returns the fully qualified name, for example "C.S.T", and not the database name.
   */
  @Override
  public String toString()
  {
    return getFullyQualifiedTableName();
  }

  // end of class DatabaseTableKey
}
