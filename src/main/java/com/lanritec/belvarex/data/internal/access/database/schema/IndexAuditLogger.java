/*
 * Records the stages of an index create or drop in the change log for one table and index.
 * recordStart belongs before the index change, and recordFinished or a recordFailed variant after
 * it. Each call builds "<stage> for <index name>" and passes it with the table, columns and change
 * source to IChangeLog. A null stage means nothing is logged, which is how a drop skips its start
 * entry.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.ddl.schema.jaxb.IndexColumn;
import com.lanritec.belvarex.data.internal.access.ChangeLogImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IChangeLog;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;

import java.util.List;

/**
 * This class provides utility methods to help log 
 * the Create / Drop index operations. 
 * 
 * This class uses the IChangeLog interface internally to 
 * log the operation to Metadata tables.
 * 
 * @see IChangeLog
 *
 */
public class IndexAuditLogger 
{

  private static final String VERSION = ModuleVersion.register("$Id: IndexAuditLogger.java 158989 2015-10-16 08:54:30Z AlexSample $");
  
  private String aTableName;  
  /**
   * Looked up by database name in the public constructor, or injected by the test constructor.
   */
  private IChangeLog metadataLogger;
  private String aIndexName;
  /**
   * The caller's list object itself is kept, so columns added by setIndexColumns also appear in
   * the caller's list.
   */
  private List<String> indexColumns;
  private ChangeTypeOperations aOperation;
  private String aDBName;
  /**
   * Always the schema designer change source; neither constructor takes it as an argument.
   */
  private String aChangeSource;

  interface IndexLoggerOperations
  {      
    /**
     * This method returns the operation string used to
     * store the operation to metadata tables. 
     * The value returned by this method corresponds to the 
     * operation being recorded immediately before the actual 
     * index create / drop operation is started
     * @return
     */
    public String getStartOperation();
    
    /**
     * This method returns the operation string used to
     * store the operation to metadata tables. 
     * The value returned by this method corresponds to the 
     * operation being recorded immediately after the actual 
     * index create / drop operation was successful. 
     * @return
     */
    public String getFinishedOperation();
    
    
    /**
     * This method returns the operation string used to
     * store the operation to metadata tables. 
     * The value returned by this method corresponds to the 
     * operation being recorded immediately after the actual 
     * index create / drop operation failed. 
     * @return
     */
    public String getFailedOperation();
  }
  
  /**
   * Each constant supplies its stage texts from ChangeLogConstants: CREATE_INDEX has all three
   * stages, while DROP_INDEX has no start stage.
   */
  enum ChangeTypeOperations implements IndexLoggerOperations
  {
    CREATE_INDEX 
    {

      @Override
      public String getStartOperation() 
      {        
        return ChangeLogConstants.operationType.CREATE_INDEX_STARTED.toString();
      }

      @Override
      public String getFinishedOperation() 
      {        
        return ChangeLogConstants.operationType.CREATE_INDEX_FINISHED.toString();
      }

      @Override
      public String getFailedOperation() 
      {        
        return ChangeLogConstants.operationType.CREATE_INDEX_FAILED.toString();
      }
      
    },
    DROP_INDEX
    {
      @Override
      public String getStartOperation() 
      {        
        // Null makes recordStart log nothing, so a drop records only its finished or failed stage.
        return null;
      }

      @Override
      public String getFinishedOperation() 
      {        
        return ChangeLogConstants.operationType.DROP_INDEX_FINISHED.toString();
      }

      @Override
      public String getFailedOperation() 
      {
        return ChangeLogConstants.operationType.DROP_INDEX_FAILED.toString();
      }
      
    };   
  }
  
  // public constructor
  public IndexAuditLogger(String aDBName, String aTableName, String aIndexName, List<String> aColumns, 
      ChangeTypeOperations aOperation)        
  {
    this.aDBName = aDBName;
    this.aTableName = aTableName;
    this.aIndexName = aIndexName;
    this.aOperation = aOperation;
    this.metadataLogger = ChangeLogImpl.getInstance(aDBName);
    this.aChangeSource = ChangeLogConstants.changeSource.PEGA_SCHEMA_DESIGNER.getValue();
    this.indexColumns = aColumns;
  }
  
  /**
   * Lets tests supply their own IChangeLog instead of the one looked up by database name.
   */
  @VisibleForTesting
  public IndexAuditLogger(String aDBName, String aTableName, String aIndexName, ChangeTypeOperations aOperation,
      IChangeLog metadataLogger, List<String> aColumns)        
  {
    this.aDBName = aDBName;
    this.aTableName = aTableName;
    this.aIndexName = aIndexName;
    this.aOperation = aOperation;
    this.metadataLogger = metadataLogger;
    this.aChangeSource = ChangeLogConstants.changeSource.PEGA_SCHEMA_DESIGNER.getValue();
    this.indexColumns = aColumns;
  }

  /**
   * Appends " for " and the index name only when a start stage exists; otherwise null is passed
   * and nothing is logged.
   */
  public void recordStart() throws DatabaseException
  {    
    String startOperation = aOperation.getStartOperation();
    recordIndexChangeOperation(startOperation == null ? null : startOperation+" for "+aIndexName);    
  }
  
  public void recordFinished() throws DatabaseException
  {
    // The finished stage is non-null for both constants, so this always logs; for an index IDX1
    // the text is "<finished stage> for IDX1".
    recordIndexChangeOperation(aOperation.getFinishedOperation()+" for "+aIndexName);
  }
  
  public void recordFailed() throws DatabaseException
  {
    recordIndexChangeOperation(aOperation.getFailedOperation()+" for "+aIndexName);        
  }
  
  /**
   * Same as recordFailed(), but also passes errorMsg to the change log.
   */
  public void recordFailed(String errorMsg) throws DatabaseException
  {
    recordIndexChangeOperation(aOperation.getFailedOperation()+" for "+aIndexName, errorMsg);        
  }
  
  private void recordIndexChangeOperation(String aOperationType) throws DatabaseException
  {
    if (aOperationType != null)
      metadataLogger.logIndexChangeOperation(this.aTableName, this.indexColumns, this.aIndexName, aOperationType, this.aChangeSource);
  }
  
  private void recordIndexChangeOperation(String aOperationType, String errorMsg) throws DatabaseException
  {
    if (aOperationType != null)
      metadataLogger.logIndexChangeOperation(this.aTableName, this.indexColumns, this.aIndexName, aOperationType, this.aChangeSource,errorMsg);
  }
  
  /**
   * Fills the stored column list only if that list exists and is still empty and the argument has
   * entries, so the first non-empty call wins. Example: stored [] plus columns A and B gives [A,
   * B]; a later call with C leaves [A, B].
   */
  public void setIndexColumns(List<IndexColumn> indexColumn)
  {
    if(indexColumns != null && indexColumns.size() == 0 && indexColumn != null && indexColumn.size() > 0 ) {
      for (IndexColumn current : indexColumn )
      {
        indexColumns.add(current.getName());
      }
    }
  }
  
}
