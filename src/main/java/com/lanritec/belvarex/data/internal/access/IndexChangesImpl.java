/*
 * Carries one change to a database index: the table, index name, action, the column sets before
 * and after, and a column hash. All of these are fixed at construction except the hash, which
 * setColHash can replace. Table, database and schema names are not stored; each call reads them
 * from the wrapped DatabaseTable.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IIndexChanges;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.Set;

public class IndexChangesImpl implements IIndexChanges
{
  private static final String VERSION = ModuleVersion.register("$Id: IndexChangesImpl.java 69090 2013-09-18 07:32:27Z bjones $");
  private DatabaseTable dbTable = null;
  private String indexName;
  private String action;
  private String mColHash;
  private Set<String> oldColList;
  private Set<String> newColList;

  public IndexChangesImpl(DatabaseTable databaseTable, String aIndexName,
                          String aAction, Set<String> aOldColList,
                          Set<String> aNewColList, String aColHash)
  {
    // The table must be non-null for the name getters to work. The column sets are kept as passed
    // rather than copied, so the caller and this object share them.
    this.dbTable = databaseTable;
    this.indexName = aIndexName;
    this.action = aAction;
    this.oldColList = aOldColList;
    this.newColList = aNewColList;
    this.mColHash = aColHash;
  }

  @Override
  public String getTableName() {
    return dbTable.getTableName();
  }

  @Override
  public String getIndexName() {
    return indexName;
  }

  @Override
  public String getAction() {
    return action;
  }

  @Override
  public Set<String> getOldColList() {
    return oldColList;
  }

  @Override
  public Set<String> getNewColList() {
    return newColList;
  }

  @Override
  public String getColHash() {
    return mColHash;
  }

  public void setColHash(String aColHash ){
    mColHash = aColHash;
  }

  @Override
  public String getDBName() {
    return dbTable.getDBName();
  }

  @Override
  public String getSchemaName()
  {
    // The wrapped table must be a DatabaseTableImpl; for any other implementation this cast throws
    // ClassCastException.
    return ((DatabaseTableImpl)dbTable).getSchemaName(true);
  }
}
