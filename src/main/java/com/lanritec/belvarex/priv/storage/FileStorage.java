package com.lanritec.belvarex.priv.storage;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileStorage
{
	String VERSION = ModuleVersion.register("$Id: FileStorage.java 69724 2013-09-24 19:19:02Z DanaPrice $");

	/**
	 * CLOUD overrides every default: it has no illegal characters and allows both colons and
	 * backslashes; DB and LOCAL keep the Windows-based defaults.
	 */
	public static enum   FileStorageType { CLOUD {
         @Override
         public String[] getIllegalCharacters()
         {
             // A new empty array on each call, so callers can change it without affecting later
             // calls.
             return new String[0];
         }

         @Override
         public boolean isColonAllowedInPathElements()
         {
             return true;
         }

         @Override
         public boolean isBackslashAllowedInPathElements()
         {
             return true;
         }
     }, DB, LOCAL; 

	 /**************************************************************************
     * Get the illegal characters specific to the store type. These are defaults and may be
     * overridden by specific storage instances.
     * 
     * @return - an array of illegal characters.
     **************************************************************************/
     public String[] getIllegalCharacters()
     {
         // This is a shared static array, so callers must not change it or they change the default
         // for every store type.
         return StorageUtils.WINDOWS_ILLEGAL_CHARS;
     }

     /**************************************************************************
      * Determines whether a store type has allows colon characters in any directory path elements
      * in addition to the last one. These are defaults and may be overridden by specific storage instances.
      * @return - true if the store type allows colons in earlier path elements
      *************************************************************************/
     public boolean isColonAllowedInPathElements()
     {
         // By default a colon is allowed only in the last path element.
         return false;
     }
     
     /**************************************************************************
      * Determines whether a store type has allows backslash characters in any directory path elements
      * in addition to the last one. These are defaults and may be overridden by specific storage instances.
      * @return - true if the store type allows backslash characters in earlier path elements
      *************************************************************************/
     public boolean isBackslashAllowedInPathElements()
     {
         // By default a backslash is allowed only in the last path element.
         return false;
     }
	}
	
	/**
     * Gets a File from the file storage with the specified path. The returned file may or may not
     * actually exist in the file storage, so the caller must call the 'exists' method on the file
     * object to find out if it has already been saved. If the file object did not previously exist
     * then it will NOT automatically be created by this method.
     * 
     * @param aFileName
     *            - the path of the file
     * 
     * @return a file object (but note NOT an instance of the java File class)
     */
	public IFile getFile(String aFileName);

	/**
     * Reads a file from the file storage and returns a java InputStream.
     * 
     * @param aFileName
     *            - the relative path and name of the file to read
     * 
     * @return a java InputStream
     */
	public InputStream getInputStream(String aFileName) throws IOException;
	
	/**
     * Returns a java OutputStream to write the given file.
     * 
     * @param aFileName
     *            - the relative path and name of the file to write to
     * 
     * @return a java OutputStream
     */
	public OutputStream getOutputStream(String aFileName) throws IOException;

	/**
     * Returns a java OutputStream to write the given file. The second parameter indicated whether the data should be appended to the
     * current contents of the file. If set to true, the new data will be appended to the
     * end of the file. If set to false, the existing data will be deleted first and then the new
     * data will be written.
     * 
     * @param aFileName
     *            - the relative path and name of the file to write to
     * @param aAppend
     *            - boolean, if true the content will be appended to the existing content, if false
     *            the existing content will be deleted
     * 
     * @return a java OutputStream
     */
	public OutputStream getOutputStream(String aFileName, boolean aAppend) throws IOException;
	
    /**
     * Returns the type of file storage
     */
    public String getType();
    
    /**
     * Gets the path of the file storage
     */
    public String getPath();
    
    /**
     * Gets the store type.
     */
    public FileStorageType getStoreType();
    
    /**
     * Called to clear any local state prior to an orderly shutdown.
     */
    default void deregister() {};
}
