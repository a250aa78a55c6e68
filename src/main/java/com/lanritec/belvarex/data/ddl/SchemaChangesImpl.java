/*
 * A fixed holder behind the SchemaChanges interface: the constructor takes all three values and
 * the getters hand them back unchanged, with no checks or defaults.
 */
package com.lanritec.belvarex.data.ddl;

import java.util.List;

class SchemaChangesImpl implements SchemaChanges
{
  private final DDLChangeType mChangeType;
  private final List<String> mUpdates;
  private final boolean mRunInTransaction;

  SchemaChangesImpl(DDLChangeType aChangeType, List<String> aUpdates, boolean aRunInTransaction)
  {
    mChangeType = aChangeType;
    // The list is stored as the caller passed it, so later changes to it show through getUpdates.
    mUpdates = aUpdates;
    mRunInTransaction = aRunInTransaction;
  }

  public DDLChangeType getChangeType()
  {
    return mChangeType;
  }

  public List<String> getUpdates()
  {
    return mUpdates;
  }

  public boolean runInTransaction()
  {
    return mRunInTransaction;
  }
}
