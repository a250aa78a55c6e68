package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.List;

/**
 * This interface contains all the information known DB specifics
  * and is intended to contain strings used for all DatabaseAPI generation.
 */
public interface ClassSQL {
	
  public static final String VERSION = ModuleVersion.register("$Id: ClassSQL.java 106213 2014-09-23 15:24:42Z JulesKerr $");

  public String getClassName();
  /**
   * Statement text is produced for each class. The column lists give the bind order for these
   * statements.
   */
  public String getInsertStatement();
  public String getUpdateStatement();
  public String getDeleteStatement();

  public List getInsertColumnList();
  public List getUpdateColumnList();

  public String getTableName();
  public DatabaseTable getTable ();

  public String getOpenSelectClause();
  public String getOpenFromClause();
  public String getOpenWhereClause();
  public String getOpenWhereForKeysClause();
  public String getOpenStatement();

  /**
   * When true, the generated SQL carries a tenant ID column.
   */
  public boolean usesTenantIDColumn();

  public boolean isHandleUnicode();
  
  public boolean isExternal();

  /**
   * The handle length, which can force key rounding as reported by hasRoundedOffKeys.
   */
  public int getHandleLength();
  /**
   * Get whether this class has any keys rounded off due to DB size limitations. 
   */
  public boolean hasRoundedOffKeys();

  public List<Column> getMergeColumnList();
  
  public List<Column> getColumnsForOpenOrDelete();

  /**
   * Paired with getInsertFromSharedStatement, giving the bind order for that statement.
   */
  public List getInsertFromSharedColumnList();

  public String getMergeStatement();
  public String getInsertFromSharedStatement();

  /**
  *  Returns the any of the KeyColumns is pzInsKey column or not.
  *  Note: checks only for KeyColumns , does not check other columns
  * @return true if any of the KeyColumns is pzInsKey column.
  */
 public boolean supportsPzInsKey();
      
      
}
