package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.ImportDeprecationHelper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * This interface defines methods on obtaining information and meta data from importables, whether the importables
 * are pega archives, hf packages, or other backups archives.<p>
 * An Importable is closeable so that file handles held by an implementation can be released.
 *
 */
public interface Importable extends Serializable, Closeable
{
  public static final String VERSION = ModuleVersion.register("$Id: Importable.java 0 2019-10-10 14:59:48Z - $");

  public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp.";

  /**
   * @deprecated No longer supported; always throws an UnsupportedOperationException
   * @throws PRException
   */
  @Deprecated
  default void doImport() throws PRException { throw new UnsupportedOperationException("doImport() is no longer supported."); }

  /**
   * @deprecated No longer used by the codebase.
   * @return List of import messages
   */
  @Deprecated
  public default List<ImportableMessage> getMessages() { throw new UnsupportedOperationException("getMessages is no longer supported"); }

  /**
   * Returns the name of the underlying file.
   * @return String representing the filename.
   */
  public String getFileName();

  /**
   * Returns details about the contents
   * @return ImportableInfo instance to interrogate the outer file
   */
  public ImportableInfo getImportableInfo();

  /**
   * Returns the contnets of the file
   * @return ImportableInventory object representing the files inventory
   */
  public ImportableInventory getImportableInventory();

  /**
   * This method is used by an implementer to indicate that the importable is invalid and should not be imported.
   *
   * @deprecated
   * @return boolean flag to indicate the validity of an import
   */
  @Deprecated
  public default boolean isValidImport() { throw new UnsupportedOperationException("isValidImport is no longer supported"); }

  /**
   * @deprecated please use #close()
   * @throws PegaArchiveException PegaArchiveException
   */
  @Deprecated
  default void finish() throws PegaArchiveException {
    // Logs a stack trace so that callers still using the deprecated method can be found.
    ImportDeprecationHelper.logCloseWarningWithTrace();
    try
    {
      this.close();
    }
    catch (IOException e)
    {
      // Wraps the IOException from close to keep this method's older throws signature.
      throw new PegaArchiveException(e);
    }
  }

  /**
   * Set the MgmtLog instance for the Importable
   * @param inLog the MgmtLog instance
   */
  public void setLog(MgmtLog inLog);

   
  /**
   * Indicates whether the Importable handled a detail log.
   * @return true if a detail log is available, else false.
   */
  public boolean isDetailLogEnabled();
  
  /**
   * Sets the detail log to null.
   */
  public void disableDetailLog();
  
  /**
   * Ensures that the detail log is created.
   * @param logName The name to use for the detailed log.
   */
  public void enableDetailLog(String logName);
  
  /**
   * Returns the contents of the log as a string.
   * @return the log contents.
   */
  public String getLogFileContentAsString();
  
  /**
   * Passes an import parameter to the importable.
   * 
   * @param name The name of the parameter.
   * @param value The value of the parameter.
   */
  public void setImportParameter(String name, String value);
  
  /**
   * Sets the map describing the tables to be renamed on import.
   * 
   * This map describes the renames that have occurred on the table and the destination name for the table.
   * @param map the map to set.
   */
  public void setTableRenameMap(Map<String,String> map);

    /**
     * Indicates whether the synchronized flag has been set on the importable.
     * @return true if synchronized flag is set on this importable.
     */
    public boolean isSynchronized();
    
    /**
     * Used to indicate that this importable is part of a synchronized pair.
     * 
     * @param value true if this importable has been file-system copied from the primary nodes.
     */
    public void setSynchronized(boolean value);
    
    /**
     * Used to indicate that the importable is being imported.
     * @param value true if the importable is currently being imported
     */
    public void setImportInProgress(boolean value);
    
    /**
     * Return the length in bytes of the importable file.
     * @return the length of the importable in bytes.
     */
    public long getLength();
}
