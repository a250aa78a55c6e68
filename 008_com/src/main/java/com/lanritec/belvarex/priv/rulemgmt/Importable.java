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
 * Represents an archive and all of its contents. Each application that needs to support
 * imports will generally need to override this interface.
 * 
 */
public interface Importable extends Serializable, Closeable
{
   /**
    * Implementations must be Serializable and Closeable, and close releases the archive, which
    * finish now calls too.
    */
   String VERSION = ModuleVersion.register("$Id: Importable.java 187492 2016-04-14 05:34:06Z DevHotel $");
   
   /**
    *Sets the log the importer writes to
    *
    * @param pLog MgmtLog object that the importable will log important messages to
    */
   public void setLog( MgmtLog pLog );
   
   /** 
    * @return true, if the detailed logging is enabled for the importer, false otherwise
    */
   public boolean isDetailLogEnabled();
   
   /**
    *@param sDetailedLogCustomFileName : the name of the file to write the detail importer log to and turns enables Detailed Import Logging.
    */
   public void enableDetailLog( String sDetailedLogCustomFileName  );

   /**
    *This method disables the detailed logging of the Import for a particular importer
    *
    */
   public void disableDetailLog();

   /** 
    *@return Returns the string contents of the detailed log file for the Importer.
    */
   public String getLogFileContentAsString();
  
   
   /**
    * USE THIS METHOD WITH CAUTION
    * better use log, enableDetailedLog, disableDetailedLog, getLogFileContentAsString beter suite the purpose of Verbose Mode Logging for Importer.
    * 
    * This method lets us set any named parameter to the Importer that might be needed to perform the Import operation properly 
    */
   public void setImportParameter( String sParameter, String sValue );
   
   
   
   
   /** 
    * Gets the size of the archive 
    * @return Length of the data stream
    */
   public abstract long getLength();

   /** 
    * Gets the import inventory containing a list of ImportableInstance objects but also contains all of the information for the pega.xml file.
    * @return the importable inventory
    */
   public abstract ImportableInventory getImportableInventory(); 

   /** 
    * Get the information about the archive found in pega.jar.
    * @return ImportablePEGAInfo containing all information from pega.xml.
    */
   public abstract ImportableInfo getImportableInfo();

   /** 
    * Gets the filename of the archive the object was constructed from
    * @return String containing the filename.
    */
   public abstract String getFileName();
   
   /**
    * Performs the import of the object. 
      * @throws PRException 
      */
   @Deprecated
   public default void doImport() throws PRException
   {
      // This deprecated default throws whenever it is called, so only implementations that
      // override it still work.
      throw new UnsupportedOperationException("doImport() is no longer supported.");
   }

   /** 
    * Get importer message logs, if any. Called to determine if we have any alert conditions.
    * @return A vector of messages
    */
   @Deprecated
   public default List<ImportableMessage> getMessages()
   {
      throw new UnsupportedOperationException("getMessages is no longer supported"); 
   }

   /** 
    * Is this in a valid importable state?
    */
   @Deprecated
   public default boolean isValidImport()
   {
      throw new UnsupportedOperationException("isValidImport is no longer supported");
   }

   /**
    * Deprecated: Please use close() method
    * 
    * Called by importer when work is complete
    * 
    * @throws PegaArchiveException
    */
   @Deprecated
   public default void finish() throws PegaArchiveException
   {
      // A warning with a stack trace is logged first, so that callers still using finish can be
      // found, and then close is called.
      ImportDeprecationHelper.logCloseWarningWithTrace();
      
      try
      {
         close();
      }
      catch ( IOException oIO )
      {
         // The IOException from close is wrapped so that the declared PegaArchiveException
         // signature stays the same.
         throw new PegaArchiveException(oIO);
      }
   }
   
   /**
    * Sets the Map of new table names for use when user selects the tables for rename option during product installation.
    */
   public void setTableRenameMap( Map<String, String> renameMap );

   /**
    *  Indicates if the Upgrade Database Schema is synchronized. (Only used in ProductMigration currently)
    */
   public boolean isSynchronized();
   
   /**
    *  Sets the isSynchronized flag. (Only used in ProductMigration currently) 
    */
   public void setSynchronized( boolean isSynchronized );
   
   /**
    *  Sets the ImportInProgress flag, this flag indicates whether importer.execute is currently in progress or finished.
    */   
   public void setImportInProgress( boolean isImportInProgress );
   
}
