/*
 * Immutable pair of a database name and the Purpose that explains why it was chosen; for name
 * reportdb and ALTERNATE, toString gives "reportdb (ALTERNATE)".
 */
package com.lanritec.belvarex.data.internal.rd;

/**
 * The database a report runs against, with why it was chosen.
 */
public final class DatabaseInfo
{
  /** Why the database was chosen. */
  public enum Purpose
  {
    /** The class's own database. */
    STANDARD,
    /** The class's reporting database, which the report asked for. */
    ALTERNATE,
    /** The reporting database that the data store configuration names for the class's database. */
    DEFAULT_REPORTING
  }

  private final String mName;
  private final Purpose mPurpose;

  public DatabaseInfo(String aName, Purpose aPurpose)
  {
    // Neither value is checked; null is stored as given and prints as "null".
    mName = aName;
    mPurpose = aPurpose;
  }

  public String getName()
  {
    return mName;
  }

  public Purpose getPurpose()
  {
    return mPurpose;
  }

  @Override
  public String toString()
  {
    return mName + " (" + mPurpose + ")";
  }
}
