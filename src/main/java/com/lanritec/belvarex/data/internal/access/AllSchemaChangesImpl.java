package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IAllSchemaChanges;
import com.lanritec.belvarex.priv.database.IIndexChanges;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain holder of the schema changes; collections are stored and returned by reference, and unset
 * ones stay null.
 */
public class AllSchemaChangesImpl implements IAllSchemaChanges
{
  
  private static final String VERSION =
  	ModuleVersion.register("$Id: AllSchemaChangesImpl.java 69090 2013-09-18 07:32:27Z DevUserC $");
  
  /**
   * Set of tables which need to be added.
   */  
  Set<DatabaseTable> manuallyAddedTables;
  
  /**
   * Set of tables which need to be dropped.
   */
  Set<DatabaseTable> manuallyDroppedTables;
  
  /**
   * Map of tables and columns which need to be added.
   */
  Map<DatabaseTable, Set<String>> manuallyAddedColumns;
  
  /**
   * Map of tables and columns which need to be dropped.
   */
  Map<DatabaseTable, Set<String>> manuallyDroppedColumns;
  
  /**
   * List of indexes which need to be added/dropped/changed.
   */
  List<IIndexChanges> manualIndexChanges;


  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#getDroppedTables()
   */
  public Set<DatabaseTable> getDroppedTables()
  {
    // May return null if setDroppedTables was never called.
    return manuallyDroppedTables;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#getAddedTables()
   */
  public Set<DatabaseTable> getAddedTables()
  {
    return manuallyAddedTables;
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#getAddedColumns()
   */
  public Map<DatabaseTable, Set<String>> getAddedColumns()
  {
    return manuallyAddedColumns;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#getDroppedColumns()
   */
  public Map<DatabaseTable, Set<String>> getDroppedColumns()
  {
    return manuallyDroppedColumns;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#getIndexChanges()
   */
  public List<IIndexChanges> getIndexChanges()
  {
    return manualIndexChanges;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#setDroppedTables(java.util.Set)
   */
  public void setDroppedTables(Set<DatabaseTable> aManuallyDroppedTables)
  {
    // The given set is kept as is, so later changes by the caller show through this object.
    manuallyDroppedTables = aManuallyDroppedTables;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#setAddedTables(java.util.Set)
   */
  public void setAddedTables(Set<DatabaseTable> aManuallyAddedTables)
  {
    manuallyAddedTables = aManuallyAddedTables;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#setAddedColumns(java.util.Map)
   */
  public void setAddedColumns(Map<DatabaseTable, Set<String>> aManuallyAddedColumns)
  {
    manuallyAddedColumns = aManuallyAddedColumns;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#setDroppedColumns(java.util.Map)
   */
  public void setDroppedColumns(Map<DatabaseTable, Set<String>> aManuallyDroppedColumns)
  {
    manuallyDroppedColumns = aManuallyDroppedColumns;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.database.IAllSchemaChanges#setIndexChanges(java.util.List)
   */
  public void setIndexChanges(List<IIndexChanges> aManualIndexChanges)
  {
    manualIndexChanges = aManualIndexChanges;
  }

}
