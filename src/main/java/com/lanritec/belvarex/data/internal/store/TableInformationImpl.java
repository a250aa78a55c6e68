/*
 * Holds the metadata for one database table or view, built once from its columns, primary key
 * names, table type and foreign key dependencies. The constructor scans the columns once to note
 * the special pzPVStream, pzTenantId and pxCommitDateTime columns, then fills a sorted column map.
 * The primary key list is derived from that map. Afterwards the queries read these fields or ask
 * the owning database information for identifier case and database type. Column lookups pass
 * through that identifier case, so stored and requested names must agree after case formatting.
 */
package com.lanritec.belvarex.data.internal.store;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class TableInformationImpl implements TableInformation, DataStoreTableInformation
{
  private static final String VERSION = ModuleVersion.register("$Id: TableInformationImpl.java 106213 2014-09-23 15:24:42Z SamReed $");
  private static final LogHelper oLog = new LogHelper(TableInformationImpl.class);

  private final DataStoreTableKey mName;
  private final DatabaseInformationImpl mDBInfo;
  private final List<Column> mPrimaryKeys;

  // State
  private final SortedMap<String, Column> mColumnTable = new TreeMap<>();

  private final boolean mHasStream;
  /**
   * Type code of the pzPVStream column, or java.sql.Types.OTHER when the table has none.
   */
  final int mStreamType;

  private final boolean mHasTenantId;

  /**
   * Compared exactly against VIEW and TABLE, so any other value, such as the test constructor's
   * placeholder, makes both isView and isTable false; it must be non-null for those checks.
   */
  final String mTableType;
  private boolean mHasCommitDateTime;
  static final String TABLE_TYPE_VIEW = "VIEW";
  static final String TABLE_TYPE_TABLE = "TABLE";

  // Lower-case names of the tables this table depends on through foreign keys.
  private final Set<String> mForeignKeyDependencies;

  /**
   * Define a new table from its columns and primary key names.
   */
  TableInformationImpl(DataStoreTableKey aName, DatabaseInformationImpl aDBInfo, Collection<String> primaryKeyColumns, Collection aColumns, String aTableType, Set<String> aForeignKeyDependencies)
  {
    super();
    mName = aName;
    mDBInfo = aDBInfo;
    mTableType = aTableType;
    mForeignKeyDependencies = aForeignKeyDependencies;

    boolean hasStream = false;
    boolean hasTenantId = false;
    boolean hasCommitDateTime = false;

    int streamType = java.sql.Types.OTHER;

    // Special columns are matched ignoring case, but the map key is the column name exactly as
    // supplied.
    for (Iterator columnIter = aColumns.iterator(); columnIter.hasNext();)
    {
      final Column column = (Column) columnIter.next();
      if (column.getName().equalsIgnoreCase("pzPVStream"))
      {
        hasStream = true;
        streamType = column.getType();
      }
      else if (column.getName().equalsIgnoreCase("pzTenantId"))
      {
        hasTenantId = true;
      }
      else if (column.getName().equalsIgnoreCase("pxCommitDateTime"))
      {
        hasCommitDateTime = true;
      }
      // A later column with the same name replaces the earlier one in the map, while flags already
      // set stay set.
      mColumnTable.put(column.getName(), column);
    }

    // Runs only after the map is complete, since the primary key names are resolved against it.
    mPrimaryKeys = findPrimaryKeys(mColumnTable, primaryKeyColumns);
    mStreamType = streamType;
    mHasStream = hasStream;
    mHasTenantId = hasTenantId;
    mHasCommitDateTime = hasCommitDateTime;
  }

  /**
   * Constructor for tests; uses a placeholder table type.
   */
  @VisibleForTesting
  public TableInformationImpl(DataStoreTableKey aName, DatabaseInformationImpl aDBInfo, Collection<String> primaryKeyColumns, Collection aColumns, Set<String> aForeignKeyDependencies)
  {
    this(aName, aDBInfo, primaryKeyColumns, aColumns, "aTableType", aForeignKeyDependencies);
  }

  private List<Column> findPrimaryKeys(SortedMap<String, Column> columns, Collection<String> primaryKeyNames)
  {
    List<Column> primaryKeyColumns = new ArrayList<>();

    // transfer primary keys first to preserve their order:
    for (String primayKeyName : primaryKeyNames)
    {
      // Lookup uses the exact name with no case formatting; a name absent from the map adds a null
      // entry.
      primaryKeyColumns.add(columns.get(primayKeyName));
    }

    // add any remaining key columns from the columns metadata
    for (Column column : columns.values())
    {
      // Key-flagged columns not already named are appended in the map's sorted name order. For
      // example, names [B] with key columns A and B give [B, A]; contains uses Column equality, so
      // B is not added twice.
      if (column.isKey() && !primaryKeyColumns.contains(column))
      {
        primaryKeyColumns.add(column);
      }
    }

    return primaryKeyColumns;
  }

  // From TableInformation

  @Override
  public String getTableName()
  {
    return mName.getTableName();
  }

  @Override
  public DatabaseTableKey getName()
  {
    return mName.createLegacyKey();
  }

  // From DataStoreTableInformation
  @Override
  public DataStoreTableKey getKey()
  {
    return mName;
  }

  @Override
  public boolean hasStream()
  {
    return mHasStream;
  }

  @Override
  public boolean hasDeletedColumn()
  {
    return false;
  }

  @Override
  public boolean hasTenantId()
  {
    return mHasTenantId;
  }

  @Override
  public Collection<Column> getColumnList()
  {
    return mColumnTable.values();
  }

  public List<Column> getPrimaryKeys()
  {
    return mPrimaryKeys;
  }

  @Override
  public Column getColumn(String aColumnName)
  {
    // The name is first formatted for the database's identifier case, so a lookup only succeeds
    // when the stored key matches that formatted form.
    return mColumnTable.get(DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(aColumnName, this.mDBInfo.getIdentifierCase()));
  }

  @Override
  public int getStreamType()
  {
    return mStreamType;
  }

  @Override
  public boolean isExternal()
  {
    // A table counts as external when either pzInsKey or pxObjClass cannot be found through
    // getColumn.
    return (getColumn("pzInsKey") == null) || (getColumn("pxObjClass") == null);
  }

  @Override
  public boolean isView()
  {
    return mTableType.equals(TABLE_TYPE_VIEW);
  }

  @Override
  public boolean isTable()
  {
    return mTableType.equals(TABLE_TYPE_TABLE);
  }

  @Override
  public IDatabaseInformation.IdentifierCase getIdentifierCase()
  {
    return mDBInfo.getIdentifierCase();
  }

  public boolean isCasePreserved()
  {
    // Only the MIXED identifier case counts as preserving case.
    return mDBInfo.getIdentifierCase() == IDatabaseInformation.IdentifierCase.MIXED;
  }

  @Override
  public DatabaseInformationImpl.DBType getDBType()
  {
    return mDBInfo.getDatabaseTypeAsEnum();
  }

  @Override
  public boolean hasCommitDateTime()
  {
    return mHasCommitDateTime;
  }

  @Override
  public DatabaseInformationImpl getDBInfo()
  {
    return mDBInfo;
  }

  /**
   * Whether this table depends on the passed table through a foreign key.
   *
   * @param fullyQualifiedTableName The table name on which one might have a dependency.
   * @return True if this table depends on the passed table otherwise False.
   */
  @Override
  public boolean interdependentOn(String fullyQualifiedTableName)
  {
    // The argument is lower-cased before lookup, so a match needs lower-case names in the
    // dependency set; a null argument throws.
    return mForeignKeyDependencies.contains(fullyQualifiedTableName.toLowerCase());
  }

  @Override
  public boolean supportsPzInsKey() {
    return true;
  }
}
