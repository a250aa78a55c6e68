/*
 * Wraps one DDL statement object so that it can also report the hotfix it belongs to. Every getter
 * and setter of the interface passes straight through to the wrapped object, so the wrapper holds
 * no statement state of its own. A setter called on the wrapper changes the wrapped object, and
 * anyone holding that object sees the change. Only getHotfixID is answered here, from the ID given
 * at construction.
 */
package com.lanritec.belvarex.updatemanager.schema;

import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;

import java.util.List;

/**
 * A DDL statement of a hotfix's schema change: the wrapped statement, tagged with the ID of the
 * hotfix that brings it. Everything but the hotfix ID is the wrapped statement's.
 */
public class HotfixDDLExecutionWrapper implements IDDLExecutionWrapper
{
  /**
   * Not checked for null: a null here makes every delegating call below fail with a
   * NullPointerException.
   */
  private final IDDLExecutionWrapper mWrapped;

  /**
   * Stored as given, so a null or empty ID is returned unchanged by getHotfixID.
   */
  private final String mHotfixID;

  public HotfixDDLExecutionWrapper(IDDLExecutionWrapper aWrapped, String aHotfixID)
  {
    mWrapped = aWrapped;
    mHotfixID = aHotfixID;
  }

  /**
   * Answered by the wrapper even if the wrapped statement has a hotfix ID of its own, so the ID
   * given at construction always wins.
   */
  @Override
  public String getHotfixID()
  {
    return mHotfixID;
  }

  @Override
  public String getStatement()
  {
    return mWrapped.getStatement();
  }

  @Override
  public String getStatementWithParameters()
  {
    return mWrapped.getStatementWithParameters();
  }

  @Override
  public List<String> getAffectedClasses()
  {
    return mWrapped.getAffectedClasses();
  }

  @Override
  public String getNewColumnName()
  {
    return mWrapped.getNewColumnName();
  }

  @Override
  public String getColumnName()
  {
    return mWrapped.getColumnName();
  }

  @Override
  public boolean isNewColumn()
  {
    return mWrapped.isNewColumn();
  }

  @Override
  public boolean isTypeChange()
  {
    return mWrapped.isTypeChange();
  }

  @Override
  public boolean exceedsPageSize()
  {
    return mWrapped.exceedsPageSize();
  }

  @Override
  public String getTargetSchemaName()
  {
    return mWrapped.getTargetSchemaName();
  }

  @Override
  public boolean isChangeInAccessibleSchema()
  {
    return mWrapped.isChangeInAccessibleSchema();
  }

  @Override
  public String getMissingDB2DatabaseName()
  {
    return mWrapped.getMissingDB2DatabaseName();
  }

  @Override
  public boolean isRequiredChange()
  {
    return mWrapped.isRequiredChange();
  }

  @Override
  public String getDatabaseName()
  {
    return mWrapped.getDatabaseName();
  }

  @Override
  public String getTableName()
  {
    return mWrapped.getTableName();
  }

  @Override
  public boolean containsNonImportableObjects()
  {
    return mWrapped.containsNonImportableObjects();
  }

  @Override
  public int getSourceDBType()
  {
    return mWrapped.getSourceDBType();
  }

  @Override
  public int getTargetDBType()
  {
    return mWrapped.getTargetDBType();
  }

  @Override
  public boolean wasExportedFromSameDBVendor()
  {
    return mWrapped.wasExportedFromSameDBVendor();
  }

  @Override
  public String getOrigin()
  {
    return mWrapped.getOrigin();
  }

  @Override
  public String getGenerationError()
  {
    return mWrapped.getGenerationError();
  }

  @Override
  public boolean isStatementExecuted()
  {
    return mWrapped.isStatementExecuted();
  }

  /**
   * Execution state lives in the wrapped object: marking the statement executed through the
   * wrapper also marks the original, and the reverse.
   */
  @Override
  public void setStatementExecuted(boolean a0)
  {
    mWrapped.setStatementExecuted(a0);
  }

  @Override
  public boolean isView()
  {
    return mWrapped.isView();
  }

  /**
   * Comments are kept by the wrapped object, so text added here shows in getComments whether it is
   * read through the wrapper or the original.
   */
  @Override
  public void addComments(String a0)
  {
    mWrapped.addComments(a0);
  }

  @Override
  public String getComments()
  {
    return mWrapped.getComments();
  }

  @Override
  public int getExecuteAs()
  {
    return mWrapped.getExecuteAs();
  }

  @Override
  public boolean usePreparedStatement()
  {
    return mWrapped.usePreparedStatement();
  }

  /**
   * The wrapper returns whatever list the wrapped object gives, without making a copy of its own.
   */
  @Override
  public List<Object> getInserts()
  {
    return mWrapped.getInserts();
  }

  @Override
  public void setTypeChange(boolean a0)
  {
    mWrapped.setTypeChange(a0);
  }

  @Override
  public void setExceedsPageSize(boolean a0)
  {
    mWrapped.setExceedsPageSize(a0);
  }

  /**
   * The list is handed to the wrapped object as it is; getAffectedClasses then returns the wrapped
   * object's answer.
   */
  @Override
  public void setAffectedClasses(List<String> a0)
  {
    mWrapped.setAffectedClasses(a0);
  }

  @Override
  public void setNewColumn(boolean a0)
  {
    mWrapped.setNewColumn(a0);
  }

  @Override
  public void setNewColumnName(String a0)
  {
    mWrapped.setNewColumnName(a0);
  }

  /**
   * Execution source, origin and target schema set through the wrapper are stored only in the
   * wrapped object.
   */
  @Override
  public void setExecutionSource(String a0)
  {
    mWrapped.setExecutionSource(a0);
  }

  @Override
  public void setTargetSchemaName(String a0)
  {
    mWrapped.setTargetSchemaName(a0);
  }

  @Override
  public void setChangeInAccessibleSchema(boolean a0)
  {
    mWrapped.setChangeInAccessibleSchema(a0);
  }

  @Override
  public String getOperation()
  {
    return mWrapped.getOperation();
  }

  @Override
  public String getExecutionSource()
  {
    return mWrapped.getExecutionSource();
  }

  @Override
  public String getIndexName()
  {
    return mWrapped.getIndexName();
  }

  @Override
  public List<String> getColumnsForIndex()
  {
    return mWrapped.getColumnsForIndex();
  }

  /**
   * Both the int and the DBPlatform forms are forwarded unchanged; how either one maps onto what
   * getSourceDBType later returns is up to the wrapped object.
   */
  @Override
  public void setSourceDBType(int a0)
  {
    mWrapped.setSourceDBType(a0);
  }

  /**
   * As for the source type, both overloads go to the wrapped object unchanged.
   */
  @Override
  public void setTargetDBType(int a0)
  {
    mWrapped.setTargetDBType(a0);
  }

  @Override
  public void setSourceDBType(DBPlatform a0)
  {
    mWrapped.setSourceDBType(a0);
  }

  @Override
  public void setTargetDBType(DBPlatform a0)
  {
    mWrapped.setTargetDBType(a0);
  }

  @Override
  public boolean isGrantFromOtherDB()
  {
    return mWrapped.isGrantFromOtherDB();
  }

  @Override
  public void setOrigin(String a0)
  {
    mWrapped.setOrigin(a0);
  }
}
