package com.lanritec.belvarex.priv.recordmanagement;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Interface for record operations. A common parameter page (pgParameters) is passed to all methods.
 */
public interface RecordManagement 
{
  public static final String COPYRIGHT = "Copyright (c) 2008  Example Software Ltd.";
  public static final String VERSION         = ModuleVersion.
        register("$Id: RecordManagement.java 0 2019-10-10 14:59:48Z - $");

  /**
   * Opens a record.
   * @param aTools            API used for the operation
   * @param pgRecord          a clipboard page containing the record to open
   * @param pgParameters      a page containing the parameters for this operation
   */
   public abstract void open(PegaAPI aTools, ClipboardPage pgRecord, ParameterPage pgParameters);

   /**
   * Saves a record.
   * @param aTools            API used for the operation
   * @param pgRecord          a clipboard page containing the record to save
   * @param pgParameters      a page containing the parameters for this operation
   * @return true if the record was saved
   */
   public abstract boolean save(PegaAPI aTools, ClipboardPage pgRecord, ParameterPage pgParameters);

   /**
   * Saves a record as a new record.
   * @param aTools            API used for the operation
   * @param pgRecord          a clipboard page containing the record to save as
   * @param pgParameters      a page containing the parameters for this operation
   * @throws DatabaseException  on a database error.
   * @return true if the record was saved
   */
   public abstract boolean saveAs(PegaAPI aTools, ClipboardPage pgRecord, ParameterPage pgParameters)
    throws DatabaseException;

   /**
   * Checks in a record.
   * @param aTools            API used for the operation
   * @param pgRecord          a clipboard page containing the record to check in
   * @param pgParameters      a page containing the parameters for this operation
   * @throws DatabaseException  on a database error.
   * @return true if the record was checked in
   */
   public abstract boolean checkIn(PegaAPI aTools, ClipboardPage pgRecord, ParameterPage pgParameters)
    throws DatabaseException;

   /**
   * Checks out a record.
   * @param aTools            API used for the operation
   * @param pgRecord          a clipboard page containing the record to check out
   * @param pgParameters      a page containing the parameters for this operation
   * @throws DatabaseException  on a database error.
   * @return true if the record was checked out
   */
   public abstract boolean checkOut(PegaAPI aTools, ClipboardPage pgRecord, ParameterPage pgParameters)
    throws DatabaseException;

   /**
   * Deletes a record.
   * @param aTools            API used for the operation
   * @param pgRecord          a clipboard page containing the record to delete
   * @param pgParameters      a page containing the parameters for this operation
   * @return true if the record was deleted
   */
   public abstract boolean delete(PegaAPI aTools, ClipboardPage pgRecord, ParameterPage pgParameters);

}
