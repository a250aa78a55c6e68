package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Set;

/**
 * Concrete implementation of {@link DatabaseInformation}. Instances of this class
 * are stored in {@link DatabaseInformationMap}.
 */
public class DatabaseInformationImpl extends DatabaseInformation
{

  /** Basic copyright statement. */
  public static final String COPYRIGHT
    = "Copyright (c) 2005  Pegasystems Inc.";

  /** CVS source control version info. */
  public static final String VERSION
    = ModuleVersion.register("$Id: DatabaseInformationImpl.java,v 1.4 2006/04/26 21:10:28 devuser Exp $");

  /** The registered name of the database to which this instance refers */
  private final String mName;

  /** Does the database store identifiers in upper case?*/
  private final boolean mUsesUpperCaseIdentifiers;

  /** A set of the names of the stored procedures in the database, or null if
   *  the database does not support stored procedures.
   */
  private final Set mStoredProcedures;

  /**
   * Construct an instance. Intended to be called only from {@link DatabaseInformationMap}.
   *
   * @param  aName The registered name of the database.
   * @param  aUpperCaseIdentifiers         True if this database uses upper case
   *                                       identifiers, false otherwise
   * @param  aStoredProcedures The set of stored procedures in the underlying database
   * @param  aDBProductName the name of the associated database product
   * @param  aProductVersion the version of the associated database product
   * @param  aDriverName the name of the associated JDBC driver
   * @param  aDriverVersion the version of the associated JDBC driver
   * @param  aDriverMajorVersion the major version of the associated JDBC driver
   * @param  aDriverMinorVersion the minor version of the associated JDBC driver
   */
  DatabaseInformationImpl(final String aName,
                          final boolean aUpperCaseIdentifiers,
                          final Set aStoredProcedures,
                          final String aDBProductName,
                          final String aProductVersion,
                          final String aDriverName,
                          final String aDriverVersion,
                          final int aDriverMajorVersion,
                          final int aDriverMinorVersion)
    {
    super(aDBProductName, 
          aProductVersion, 
          aDriverName, 
          aDriverVersion, 
          aDriverMajorVersion, 
          aDriverMinorVersion);

    mName = aName;
    mUsesUpperCaseIdentifiers = aUpperCaseIdentifiers;
    mStoredProcedures = aStoredProcedures;
    }

  /**
   * Does this database store catalog, schema, table names and column names
   * in upper case characters?
   *
   * @return True if upper case, false otherwise.
   */
  boolean storedIdentifiersInUpperCase()
    {
    return mUsesUpperCaseIdentifiers;
    }

  /**
   * Is the given stored procedure registered in this database?
   *
   * @param aStoredProcedure The name of a stored procedure. A version suffix
   * after a semi-colon, as in "SPROC_VR2;1", is ignored.
   * @return True if a given stored procedure is registered in this database,
   * false otherwise.
   */
  boolean hasStoredProcedure(final String aStoredProcedure)
    {
    if (mStoredProcedures == null)
      {
      // A null set means the database does not support stored procedures, so every lookup is
      // false.
      return false;
      }

    String storedProcedure
      = DatabaseInformationMap.stripStoredProcedureVersion(aStoredProcedure);

    // The lookup key must be normalised the same way as the entries in lookupDBInfo: version
    // stripped and upper-cased when identifiers are upper case. Otherwise a name like "sproc;1"
    // would never match.
    return mStoredProcedures
            .contains(mUsesUpperCaseIdentifiers
                      ? StringUtils.toUpperCase(null, storedProcedure)
                      : storedProcedure);
    }

  /**
   * Does this database store support stored procedures?
   *
   * @return True if stored procedures are supported, false otherwise.
   */
  boolean supportsStoredProcedures()
    {
    return mStoredProcedures != null;
    }

  /**
   * Get the Set of names of the stored procedures registered with
   * this database.
   *
   * @return The Set of names of the stored procedures registered with
   * this database, or null if stored procedures are not supported.
   */
  Set getStoredProcedures()
    {
    return mStoredProcedures;
    }
}
