package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Operations on the database that are collected and performed later.
 * 
 */
public interface DeferredOperations
{
  /**
   * Registered with ModuleVersion when the interface is initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: DeferredOperations.java 99841 2014-07-31 16:59:29Z DevG $"); //$NON-NLS-1$

  /**
   * Register an operation to be performed later.
   * 
   * @param operation
   *          the operation to add
   */
  public void
  add( Operation operation );

  /**
   * An <code>Operation</code> is a unit of deferred work.
   * 
   */
  public static interface Operation
  {}

  /**
   * Create an operation that will delete any deltas for an instance.
   * 
   * @param pInstanceKey
   *          key to the instance
   * @return the operation
   * @throws DatabaseException
   */
  public Operation
  ctorDeleteChangesForInstance( String pInstanceKey )
    throws DatabaseException;

  /**
   * Create an operation that will insert change declaration info for a page.
   * 
   * @param pPage
   *          page to insert declaration page
   * @return the operation
   * @throws DatabaseException
   */
  public Operation
       ctorInsertDeclareChange( ClipboardPage pPage )
    throws DatabaseException;

  /**
   * Create an operation that will insert a system pulse message.
   */
  public Operation
  ctorInsertSystemPulseMessage( String pEventTopic, String pData, String pPartition, String pKey, boolean pIgnorePartitionMapping, boolean pPersistentMessage )
    throws DatabaseException;

  /**
   * Return an operation that has been previously registered using the key. If
   * no operation is registered, then null is returned.
   * 
   * @param pKey
   *          the key used to track the operation
   * @return the operation, or null if no such operation exists
   */
  public Operation
  get( String pKey );
}
