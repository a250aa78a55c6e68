package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A checked exception for storage failures; the logger field is never used.
 */
public class FileStorageException extends Exception
{
   private static final String VERSION = ModuleVersion.register("$Id: FileStorageException.java 2 2009-06-15 21:25:41Z mgray $");

   @SuppressWarnings("unused")
   private static final LogHelper oLog = new LogHelper(FileStorageException.class);

   /**
    * Serialization version identifier
    */
   private static final long serialVersionUID = -6639612186996088019L;

   /**
    * Constructor
    */
   public FileStorageException()
   {
     super();
   }

   /**
    * Constructor
    *
    * @param aMessage
    *           String with the error message
    */
   public FileStorageException(String aMessage)
   {
     super(aMessage);
   }

   /*************************************************************************
    * Alternate constructor, takes a Throwable as well as a String msg
    *
    * @param aMessage
    * @param aThrowable
    *
    */
   public FileStorageException(String aMessage, Throwable aThrowable)
   {
      super(aMessage, aThrowable);
   }
}
